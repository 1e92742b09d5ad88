/*
 * Sends form-encoded POST requests to the configured API URL on background tasks, judges each
 * reply, and queues failed requests for timed retries. callURL hands parameters to processCall,
 * which drops the call when tracking is disabled, numbers it, and then either runs a RequestTask
 * or queues it when no UDID is known yet. RequestTask turns network exceptions into replies that
 * begin with "TIME_OUT"; those go to onRemoteCallFailed, and all other replies go to
 * onRemoteCallComplete, which parses JSON or a status code and decides needToRepeat. Failed
 * requests wait in a static temporal list, and a Timer runs while any are queued; each round moves
 * them to the failed list and resends each one up to three times before reporting the error as an
 * idws 8 call. All queues, the timer and the counters are static, so every instance of the
 * controller shares them.
 */
package io.emma.android.controllers;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Process;

import io.emma.android.controllers.EMMAKeysController.ServerKey;
import io.emma.android.model.internal.EMMADevice;
import io.emma.android.net.EMMACustomRequest;
import io.emma.android.net.EMMAPendingRequest;
import io.emma.android.net.EMMARequestDetails;
import io.emma.android.utils.EMMALog;
import io.emma.android.utils.EMMAUtils;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import javax.net.ssl.SSLHandshakeException;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class EMMAWebServiceController extends EMMABaseController {

    /**
     * Milliseconds of the last error report; 0 means it has not yet been read, and sendErrorForWS
     * then loads the stored value from the data controller.
     */
    private static long lastTimeError = 0;

    /**
     * Loaded lazily from pending.plist by getPendingRequests, written back by savePending and
     * nulled by removePendingRequests.
     */
    private static EMMAPendingRequest pendingRequests;
    /**
     * Set by initTimer and cleared by checkTimerStatus once both failure lists are empty.
     */
    private static Timer timer;
    /**
     * Requests that failed since the last retry round; addFailRequest appends here, and
     * restartFailed moves them into failedRequests.
     */
    private static List<EMMACustomRequest> temporalFailedRequests;
    /**
     * Requests taken up by the current retry round; restartFailed clears it before resending each
     * one.
     */
    private static List<EMMACustomRequest> failedRequests;
    /**
     * Last number handed out by getNewIdRequest, persisted under eMMa_idRequest and restored by
     * loadPendingRequests.
     */
    private static int idRequest;

    public EMMAWebServiceController(EMMAController mainController) {
        super(mainController);
    }

    /**
     * Serialises the pending-request object to the private file pending.plist, loading it first if
     * needed; every error is swallowed, and only missing-file and IO errors are logged.
     */
    protected void savePending(Context context) {
        try (FileOutputStream fos = context.openFileOutput("pending.plist", Context.MODE_PRIVATE);
             ObjectOutputStream oos = new ObjectOutputStream(fos)) {
            oos.writeObject(this.getPendingRequests(context));
        } catch (FileNotFoundException e) {
            EMMALog.e(e);
        } catch (IOException e) {
            EMMALog.e(e);
        } catch (Exception ignored) {
        }
    }

    /**
     * Entry point for a web-service call: responseType 0 expects a JSON reply and 1 a status code,
     * and idws selects the service-specific handling below. dataCache travels with the request as
     * its user info, and exceptions raised while setting up the call are logged, not thrown.
     */
    public void callURL(final Context context, Map<String, String> requestBody, int responseType, Map<String, Object> dataCache, int idws) {
        try {
            processCall(context, requestBody, responseType, dataCache, idws);
        } catch (Exception e) {
            EMMALog.e("Error processing call: " + e.getLocalizedMessage());
        }
    }

    /**
     * Returns true when the status means failure: 0, which an unparseable status reply becomes, or
     * anything outside 200–299. For example, 204 gives false, while 404 and 0 give true.
     */
    private static boolean checkStatus(int status) {
        if (status == 0) {
            return true;
        } else if (status < 200 || status >= 300) {
            return true;
        }
        return false;
    }

    /**
     * Keeps the retry timer in step with the queues: with no failed requests a running timer is
     * cancelled and dropped, and with some but no timer a new one is started. It is synchronized
     * so two threads cannot both see a null timer and start two.
     */
    protected synchronized void checkTimerStatus(Context context) {
        try {
            int totalOfFailedRequests = getFailedRequests().size() + getTemporalFailedRequests().size();
            if (totalOfFailedRequests == 0 && timer != null) {
                timer.cancel();
                timer.purge();
                timer = null;
            } else if (totalOfFailedRequests > 0 && timer == null) {
                initTimer(context);
            }
        } catch (Exception exc) {
            EMMALog.e(exc);
        }
    }

    /**
     * Builds the parameters shared by requests (device identifiers, model, timestamp, app and OS
     * versions, language and timezone) under keys named by EMMAKeysController. Optional values
     * such as customer ID, OS build, Android ID, carrier and connection type are added only when
     * present, so callers must not expect every key.
     */
    public Map<String, Object> getBaseRequestMap() {
        EMMADevice dev = this.getMainController().getDevice();

        Map<String, Object> args = new HashMap<>();

        args.put(EMMAKeysController.getInstance().getKey(ServerKey.UDID), dev.getUUID());
        args.put(EMMAKeysController.getInstance().getKey(ServerKey.UDID_TYPE), dev.getUdidType());
        args.put(EMMAKeysController.getInstance().getKey(ServerKey.DEVICE), dev.getModel());
        args.put(EMMAKeysController.getInstance().getKey(ServerKey.TIMESTAMP), EMMAUtils.getTimeStamp());

        String[] userInfo = this.getMainController().getDataController().getUserMailAndID();
        String customerId = "";

        // userInfo[1] holds the customer ID; the literal "Undefined" marks it as unset, and the
        // key is then left out.
        if (!userInfo[1].equals("Undefined")) {
            customerId = userInfo[1];
            args.put(EMMAKeysController.getInstance().getKey(ServerKey.CUSTOMER_ID), customerId);
        }

        args.put(EMMAKeysController.getInstance().getKey(ServerKey.APP_VERSION), dev.getSoftwareInfo().getAppVersion());
        args.put(EMMAKeysController.getInstance().getKey(ServerKey.SDKBUILD), dev.getSoftwareInfo().getSdkBuild());
        args.put(EMMAKeysController.getInstance().getKey(ServerKey.LANGUAGE), dev.getSoftwareInfo().getLanguage());
        args.put(EMMAKeysController.getInstance().getKey(ServerKey.OS_VERSION), dev.getFirmwareInfo().getOsVersion());

        String timeZone = EMMAUtils.getTimeZone();
        args.put(EMMAKeysController.getInstance().getKey(ServerKey.TIMEZONE), timeZone);

        // Extra device keys are optional; if this step fails, a warning is logged and the map is
        // returned without them.
        try {
            this.getMainController().getDeviceController().addDeviceInfoKeys(args);
        } catch (Exception e) {
            EMMALog.w("Cannot obtain device location data");
        }

        if (dev.getFirmwareInfo().getOsBuild() != null) {
            args.put(EMMAKeysController.getInstance().getKey(ServerKey.OS_BUILD), dev.getFirmwareInfo().getOsBuild());
        }

        if (dev.getAndroidId() != null) {
            args.put(EMMAKeysController.getInstance().getKey(ServerKey.DEVICE_ID), dev.getAndroidId());
        }

        if (dev.getConnectionInfo().getCarrier() != null) {
            args.put(EMMAKeysController.getInstance().getKey(ServerKey.CARRIER), dev.getConnectionInfo().getCarrier());
        }

        if (dev.getConnectionInfo().getConnectionType() != null) {
            args.put(EMMAKeysController.getInstance().getKey(ServerKey.CONNECTION), dev.getConnectionInfo().getConnectionType());
        }

        return args;
    }

    /**
     * Queues a request for retry unless it is itself an error report (idws 8), so a failed report
     * never produces more reports. A request already in the failed list is not added again, but
     * the timer is still checked.
     */
    private void addFailRequest(Context context, EMMACustomRequest request) {

        if (request.getDetails().idws != 8) {
            if (!this.getFailedRequests().contains(request)) {
                this.getTemporalFailedRequests().add(request);
            }
            this.checkTimerStatus(context);
            EMMALog.d("Request failed added id: " + request.getDetails().idws + " with count " + this.getFailedRequests().size() + this.getTemporalFailedRequests().size());
        }
    }

    /**
     * Lazily creates the synchronized list; removePendingRequests nulls it, so the next use
     * recreates it empty.
     */
    private List<EMMACustomRequest> getFailedRequests() {
        if (failedRequests == null) {
            failedRequests = Collections.synchronizedList(new ArrayList<EMMACustomRequest>());
        }
        return failedRequests;
    }

    /**
     * Increments the static counter and stores it with apply, which writes asynchronously; when
     * pending.plist loads after a restart the stored value is read back, so a stored 41 makes the
     * next number 42.
     */
    private int getNewIdRequest() {
        idRequest = idRequest + 1;

        SharedPreferences sharedPreferences = this.getMainController().getDataController().getSharedPreferences();
        SharedPreferences.Editor editor = sharedPreferences.edit();

        editor.putInt("eMMa_idRequest", idRequest);
        editor.apply();
        return idRequest;
    }

    private List<EMMACustomRequest> getTemporalFailedRequests() {
        if (temporalFailedRequests == null) {
            temporalFailedRequests = Collections.synchronizedList(new ArrayList<EMMACustomRequest>());
        }
        return temporalFailedRequests;
    }

    /**
     * Loads once from disk, then returns the cached object until removePendingRequests clears it.
     */
    public EMMAPendingRequest getPendingRequests(Context context) {
        if (pendingRequests == null) {
            pendingRequests = this.loadPendingRequests(context);
        }

        return pendingRequests;
    }

    /**
     * Runs restartFailed through TimerClass first after five minutes (300000 ms) and then every
     * minute (60000 ms); checkTimerStatus calls it only while the timer field is null.
     */
    public void initTimer(Context context) {
        timer = new Timer();
        timer.schedule(new TimerClass(context), 60000 * 5, 60000);
    }

    /**
     * Reads pending.plist and restores idRequest from preferences. Any failure, such as a missing
     * file or an object of another class, goes through removePendingRequests, which also empties
     * the static failure lists, and starts over with an empty object and counter 0; a loaded
     * object whose requests or keys are null is replaced the same way.
     */
    private synchronized EMMAPendingRequest loadPendingRequests(Context context) {
        EMMAPendingRequest pr;
        try (FileInputStream fis = context.openFileInput("pending.plist");
             ObjectInputStream ois = new ObjectInputStream(fis)) {
            pr = (EMMAPendingRequest) ois.readObject();

            SharedPreferences sharedPreferences = this.getMainController().getDataController().getSharedPreferences();
            idRequest = sharedPreferences.getInt("eMMa_idRequest", 0);
        } catch (Throwable t) {
            removePendingRequests(context);
            idRequest = 0;
            pr = new EMMAPendingRequest();
        }

        if (pr == null || pr.requests() == null || pr.keys() == null) {
            idRequest = 0;
            pr = new EMMAPendingRequest();
        }

        return pr;
    }

    /**
     * Judges a reply that reached the server and sets needToRepeat. For JSON replies, a parse
     * failure or an error_eMMa key means errorType 1 and a retry, otherwise treatDataResponse
     * decides; for status replies, a failing status repeats the call except for idws 6 and 13.
     * Retries are queued with the application context.
     */
    private void onRemoteCallComplete(Context context, EMMACustomRequest request) {
        boolean isErrorParsing = false;
        // set when an unparseable "666" reply to a push/user call is accepted without retry
        boolean isDiscarded = false;
        int typeResp = request.getDetails().responseType;

        switch (typeResp) {
            case 0: {
                EMMALog.d("JSON response:" + request.getDetails().response + " forID:" + request.getDetails().idws);
                JSONObject jsonObject = null;

                try {
                    jsonObject = new JSONObject(request.getDetails().response);
                } catch (JSONException e) {
                    // Only idws 1 and 4, with exactly the body "666", avoid the parse-error path
                    // here.
                    if (((request.getDetails().idws != 1) && (request.getDetails().idws != 4)) || !"666".equals(request.getDetails().response)) {
                        isErrorParsing = true;
                    } else {
                        request.getDetails().needToRepeat = false;
                        isDiscarded = true;
                    }
                }

                // A reply that parses but carries error_eMMa is handled exactly like one that does
                // not parse.
                isErrorParsing = isErrorParsing || jsonObject == null || jsonObject.has("error_eMMa");

                if (!isErrorParsing) {
                    try {
                        // If treatDataResponse throws, needToRepeat keeps whatever value the
                        // details already held.
                        boolean requestSuccess = this.treatDataResponse(jsonObject, request.getDetails().idws, request.getUserInfo());

                        if(requestSuccess) {
                            request.getDetails().needToRepeat = false;
                        } else {
                            request.getDetails().needToRepeat = true;
                        }
                    } catch (JSONException exc) {
                        EMMALog.e(exc);
                    }
                } else if (!isDiscarded) {
                    request.getDetails().needToRepeat = true;
                    request.getDetails().errorType = 1;
                }
                break;
            }
            case 1: {
                EMMALog.d("Status response:" + request.getDetails().response + " forID:" + request.getDetails().idws);
                // Trimmed so surrounding whitespace does not break parseInt; a non-numeric body
                // becomes status 0, which checkStatus treats as a failure.
                request.getDetails().response = request.getDetails().response.trim();

                int statusCode;
                try {
                    statusCode = Integer.parseInt(request.getDetails().response);
                } catch (Exception e) {
                    statusCode = 0;
                    EMMALog.d("value error " + request.getDetails().response);
                }

                // A successful status leaves needToRepeat as it already was on the details.
                if (checkStatus(statusCode)) {

                    switch (request.getDetails().idws) {
                        case 6: {
                            EMMALog.d("WARNING: Currency Code not accepted. The Order has been tracked with EUR currency code instead.");
                            request.getDetails().needToRepeat = false;
                            break;
                        }
                        // A failure on idws 13 clears the stored registration ID and is not
                        // retried.
                        case 13: {
                            this.getMainController().getDataController().clearRegistrationId();
                            request.getDetails().needToRepeat = false;
                            break;
                        }
                        default: {
                            request.getDetails().needToRepeat = true;
                            // The failing code, for example 500, is kept as errorType for a later
                            // error report.
                            request.getDetails().errorType = statusCode;
                        }
                    }
                }
                break;
            }
        }

        // A discarded reply gets no completion log line.
        if (request.getDetails().needToRepeat) {
            this.addFailRequest(this.getMainController().getApplicationContext(), request);
            EMMALog.d("Request finished with ID:" + request.getDetails().idws + " and FAIL flag");
        } else if(!isDiscarded) {
            EMMALog.d("Request finished with ID:" + request.getDetails().idws);
        }
    }

    /**
     * Handles transport failures marked by the TIME_OUT prefix: errorType becomes 2 and the
     * request is queued for retry, except after an SSL handshake failure ("TIME_OUT SSL"), which
     * is given up at once.
     */
    private void onRemoteCallFailed(EMMACustomRequest request) {
        request.getDetails().needToRepeat = !(request.getDetails().response != null && request.getDetails().response.equals("TIME_OUT SSL"));
        request.getDetails().errorType = 2;

        if (request.getDetails().needToRepeat) {
            this.addFailRequest(this.getMainController().getApplicationContext(), request);
        }

        EMMALog.d("Request failed with ID:" + request.getDetails().idws);
    }

    /**
     * Each call gets a fresh number from getNewIdRequest and runs at background thread priority.
     * With no UDID yet, the request is queued as a failure instead, and later retry rounds send it
     * once a UDID exists, counting toward its three resends.
     */
    private void processCall(final Context context, final Map<String, String> params, final int responseType, final Map<String, Object> userInfo, int idws) {
        if (EMMAConfig.getInstance(context).isUserTrackingDisabled()) {
            EMMALog.d("Discarded request because user opted out tracking");
            return;
        }

        EMMARequestDetails details = new EMMARequestDetails(params, responseType, idws, this.getNewIdRequest());
        EMMACustomRequest request = new EMMACustomRequest(details, userInfo, Process.THREAD_PRIORITY_BACKGROUND);

        if (!this.getMainController().getDataController().getUDID().equals("")) {
            new RequestTask(request).execute();
        } else {
            this.addFailRequest(context, request);
        }
    }

    /**
     * Drops the cached pending object, deletes its file and forgets both failure lists, so queued
     * retries are lost; the timer keeps running until checkTimerStatus next sees the empty lists.
     */
    public void removePendingRequests(Context context) {
        pendingRequests = null;
        context.deleteFile("pending.plist");
        failedRequests = null;
        temporalFailedRequests = null;
    }

    /**
     * Resends a failed request while numError is below 3, so numError goes 1, 2, 3 over three
     * resends; on the fourth visit the request is reported through sendErrorForWS instead. Before
     * each resend, the current UDID is written into the parameters, either as a plain key or
     * inside the "json" parameter.
     */
    private void repeatRequest(Context context, EMMACustomRequest pendingRequest) {
        if (pendingRequest.getDetails().numError < 3) {
            pendingRequest.getDetails().numError++;
            EMMALog.d("Restarting request failed (" + pendingRequest.getDetails().numError + ")");
            if (!this.getMainController().getDataController().getUDID().equals("")) {
                // The UDID may have been empty when the request was built, so it is refreshed from
                // the data controller.
                if (pendingRequest.getDetails().parameters.containsKey(EMMAKeysController.getInstance().getKey(EMMAKeysController.ServerKey.UDID))) {

                    pendingRequest.getDetails().parameters.put(EMMAKeysController.getInstance().getKey(EMMAKeysController.ServerKey.UDID), this.getMainController().getDataController().getUDID());
                } else if (pendingRequest.getDetails().parameters.containsKey("json")) {

                    String json = pendingRequest.getDetails().parameters.get("json");

                    JSONObject jsonObject = null;
                    try {
                        jsonObject = new JSONObject(json);
                        jsonObject.put(EMMAKeysController.getInstance().getKey(EMMAKeysController.ServerKey.UDID), this.getMainController().getDataController().getUDID());
                        pendingRequest.getDetails().parameters.put("json", jsonObject.toString());
                    } catch (JSONException e) {
                        EMMALog.e(e);
                    }
                }

                // The new wrapper reuses the same details, so numError and the request number
                // carry over, and it runs at the lowest thread priority.
                EMMACustomRequest request = new EMMACustomRequest(pendingRequest.getDetails(), pendingRequest.getUserInfo(), Process.THREAD_PRIORITY_LOWEST);
                new RequestTask(request).execute();
            } else {
                // Without a UDID the request goes back on the queue; numError has already been
                // incremented for this attempt.
                this.addFailRequest(context, pendingRequest);
            }
        } else {
            if (pendingRequest.getDetails().errorType != 0) {
                EMMALog.d("Request failed with error:" + pendingRequest.getDetails().errorType);

                // A known error is only reported while the device is online, where the report can
                // be sent. An unspecified error (errorType 0) is always reported.
                if (EMMAUtils.isOnline(context)) {
                    this.sendErrorForWS(context, pendingRequest.getDetails().idws, pendingRequest.getDetails().errorType);
                }

            } else {
                EMMALog.d("Request failed with unspecified error");
                this.sendErrorForWS(context, pendingRequest.getDetails().idws, pendingRequest.getDetails().errorType);
            }
        }
    }

    /**
     * Reports a given-up request at most once an hour: the last report time is read on first use,
     * and a report goes out when none is recorded or more than 3600000 ms have passed. The report
     * is itself a status call with idws 8, whose value joins idws, errorType and the current date
     * with "|", followed by the API key and user, so idws 4 with error 500 begins "4|500|".
     * Failures of idws 8 itself are never reported.
     */
    private void sendErrorForWS(Context context, int idws, int errorType) {
        if (lastTimeError == 0) {
            lastTimeError = this.getMainController().getDataController().getLastTimeError();
        }

        if (((lastTimeError != 0 && new Date().getTime() - lastTimeError > 3600000) || lastTimeError == 0) && idws != 8) {

            String param = idws + "|" + errorType + "|" + new Date() + "|" + EMMAConfig.getInstance(context).getApiKey() + EMMAConfig.getInstance(context).getApiUser();
            Map<String, String> requestBody = new HashMap<>();
            requestBody.put("error", param);
            EMMALog.d("Sending error (ID=8) withParam:" + requestBody);
            this.callURL(context, requestBody, 1, null, 8);

            SharedPreferences sharedPreferences = this.getMainController().getDataController().getSharedPreferences();
            SharedPreferences.Editor editor = sharedPreferences.edit();

            // The stored time and the static lastTimeError are both updated, so the next report
            // waits an hour from this one.
            lastTimeError = new Date().getTime();
            editor.putLong("eMMa_LastTime_Key", lastTimeError);
            editor.apply();
        }
    }

    /**
     * Runs one retry round for TimerClass: queued failures are moved into failedRequests, copied,
     * and each one is passed to repeatRequest; the timer check at the end stops the timer when
     * nothing was requeued. Being synchronized, two rounds cannot overlap.
     */
    public synchronized void restartFailed(Context context) {
        //restart failed requests with less than 3 errors
        // Held while moving, so a request that fails on another thread meanwhile is not cleared.
        synchronized (this.getTemporalFailedRequests()) {
            this.getFailedRequests().addAll(this.getTemporalFailedRequests());
            this.getTemporalFailedRequests().clear();
        }

        EMMALog.d("Restarting failed:" + this.getFailedRequests().toString());
        List<EMMACustomRequest> restarting = new ArrayList<>(this.getFailedRequests());
        // Cleared before the loop: each request either runs again, is re-added to the temporal
        // list (which it could not be while still in this one), or is given up.
        this.getFailedRequests().clear();
        for (EMMACustomRequest pendingRequest : restarting) {
            this.repeatRequest(context, pendingRequest);
        }

        this.checkTimerStatus(context);
    }

    /**
     * Only idws 4 has its own handling: the user controller's parser result decides whether to
     * retry. Every other service treats any valid JSON reply without error_eMMa as success, and
     * dataCache is not read.
     */
    private boolean treatDataResponse(JSONObject jsonObject, int idws, Map<String, Object> dataCache) throws JSONException {
        switch (idws) {
            case 4:
                return this.getMainController().getUserController().parseUpdateUserResponse(jsonObject);
            default:
                return true;
        }
    }


    /**
     * Runs a retry round on the timer thread and logs any exception, since an exception escaping a
     * TimerTask would end the Timer's thread.
     */
    private class TimerClass extends TimerTask {

        private Context context;

        TimerClass(Context context) {
            this.context = context;
        }

        @Override
        public void run() {
            if (this.context != null) {
                try {
                    EMMAWebServiceController.this.restartFailed(this.context);
                } catch (Exception e) {
                    EMMALog.e("Error sending pending request: " + e.getMessage());
                }
            }
        }
    }


    /**
     * Performs one POST off the main thread; AsyncTask then calls onPostExecute on the main thread
     * with the body or a TIME_OUT marker.
     */
    private class RequestTask extends AsyncTask<Void, Void, String> {

        private EMMACustomRequest customRequest;

        RequestTask(EMMACustomRequest request) {
            this.customRequest = request;
        }

        @Override
        protected String doInBackground(Void... voids) {
            // Priority comes from the request: background for new calls, lowest for retries.
            Process.setThreadPriority(this.customRequest.getPriorityThread());

            String url = EMMAConfig.getInstance(getMainController().getApplicationContext()).getAPIUrl();

            OkHttpClient client = new OkHttpClient();
            // The "operation" parameter is appended to the API URL as its path and left out of the
            // form body; parameters with null values are skipped as well.
            if (this.customRequest.getDetails().parameters.containsKey("operation")) {
                url+=this.customRequest.getDetails().parameters.get("operation");
            }
            FormBody.Builder builder = new FormBody.Builder();
            // Every parameter, including its value, is collected for one debug log line.
            String paramsToLog = "APICall: " + this.customRequest.getDetails().parameters.get("operation") + " - ";
            try {
                for (Map.Entry<String, String> entry : this.customRequest.getDetails().parameters.entrySet()) {
                    paramsToLog += (entry.getKey() + ": " + entry.getValue() + "; ");
                    try {
                        if (!entry.getKey().equals("operation") && entry.getValue() != null) {
                            builder.add(entry.getKey(), entry.getValue());
                        }
                    } catch (Exception exc) {
                        EMMALog.d("Error sending parameter:" + entry.getKey() + " value:" + entry.getValue() + " to method " + this.customRequest.getDetails().parameters.get("operation"));
                    }
                }
            } catch (Exception exc) {
                EMMALog.d("Error preparing parametres to call method: " + this.customRequest.getDetails().parameters.get("operation"));
            }

            EMMALog.d(paramsToLog);

            String response;
            try {
                RequestBody formBody = builder.build();
                Request request = new Request.Builder().url(url).post(formBody).build();
                Response _response = client.newCall(request).execute();
                // Any body is returned, including one sent with an error HTTP status, for the
                // handlers to judge.
                response = _response.body().string();
            } catch (UnknownHostException exc) {
                EMMALog.d("UnknownHostException " + exc.getMessage());
                response = "TIME_OUT UHE";
            } catch (SocketTimeoutException exc) {
                EMMALog.d("SocketTimeoutException " + exc.getMessage());
                response = "TIME_OUT STE";
            } catch (SocketException exc) {
                EMMALog.d("SocketException " + exc.getMessage());
                response = "TIME_OUT SE";
            } catch (javax.net.ssl.SSLHandshakeException exc) {
                EMMALog.d("SSLHandshakeException " + exc.getMessage());
                response = "TIME_OUT SSL";
            } catch (IOException exc) {
                EMMALog.d("IOException " + exc.getMessage());
                response = "TIME_OUT IOE";
            } catch (Exception exc) {
                EMMALog.e(exc.getMessage());
                response = "TIME_OUT EX";
            }

            return response;
        }

        @Override
        protected void onPostExecute(String response) {
            this.customRequest.getDetails().response = response;

            // The TIME_OUT prefix alone separates transport failures from server replies, so a
            // server body starting with it would also count as a failure.
            if (response.startsWith("TIME_OUT")) {
                onRemoteCallFailed(this.customRequest);
            } else {
                onRemoteCallComplete(getMainController().getApplicationContext(), this.customRequest);
            }
        }
    }
}
