package io.emma.android.controllers;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.RemoteException;

import com.google.gson.JsonObject;

import io.emma.android.enums.EMMAReferrerType;
import io.emma.android.exceptions.NoReferrerFoundException;
import io.emma.android.interfaces.InstallReferrerStateListenerWrapper;
import io.emma.android.model.internal.InstallReferrerClientWrapper;
import io.emma.android.model.internal.ReferrerDetailsWrapper;
import io.emma.android.utils.EMMALog;
import io.emma.android.utils.EMMAUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.UnsupportedCharsetException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class EMMAInstallReferrerController extends EMMABaseController
        implements InstallReferrerStateListenerWrapper {

    private static final List<String> EXPECTED_PARAMETERS = Arrays.asList(
            "utm_source", "utm_medium", "utm_term", "utm_content", "utm_campaign"
    );
    private final int INSTALL_REFERRER_CONNECTION_ERROR = 100;
    private final int INSTALL_REFERRER_PROCESS_RESPONSE_ERRORS = 101;
    private ReferrerDetailsWrapper currentReferrerDetails; // Referrer details parameters storage instance
    private EMMAReferrerType type;
    private InstallReferrerClientWrapper installReferrerClient; // Referrer client instance.


    /**
     * Thread for managing startConnection request.
     */
    private Thread referrerClientThread = new Thread() {
        /**
         * Starts the install referrer client connection.
         */
        @Override
        public void run() {
            try {
                installReferrerClient.startConnection(EMMAInstallReferrerController.this);
            } catch (Exception ex) {
                EMMALog.e("Install referrer start connection error", ex);
                // A failure to start the connection ends the process with code 100, and no
                // attribution is sent.
                installReferrerResponseError(INSTALL_REFERRER_CONNECTION_ERROR);
            }
        }
    };

    /**
     * Instantiates a new Install Referrer controller.
     *
     * @param mainController the main controller
     */
    EMMAInstallReferrerController(EMMAController mainController) {
        super(mainController);
        // The type is fixed at construction, and the client is created for that type even when it
        // is NONE.
        type = obtainReferrerType();
        installReferrerClient = new InstallReferrerClientWrapper(getMainController().getApplicationContext(), type);
    }

    // Check that referral parameters exists to allow make the call start connection.
    private boolean existsValidReferrerParams() {
        // Only utm_medium is checked; stored values that have a source or campaign but no medium
        // do not count as an existing referrer.
        return (getReferrerMedium(getMainController().getApplicationContext()) != null);
    }

    // Retrieve the stored value referrer click.
    private static long getClickTimestemap(Context context) {
        return context
                .getSharedPreferences("kEMMAFilesName", Context.MODE_PRIVATE)
                .getLong("referrer_click_timestamp_seconds", 0);
    }

    // Retrieve the stored value install begin.
    private static long getInstallBeginTimestamp(Context context) {
        return context
                .getSharedPreferences("kEMMAFilesName", Context.MODE_PRIVATE)
                .getLong("install_begin_timestamp_seconds", 0);
    }

    /**
     * Loads campaign from attribution.
     *
     * @param context the context
     * @return campaign from attribution
     */
    private static String getReferrerCampaign(Context context) {
        return context
                .getSharedPreferences("kEMMAFilesName", Context.MODE_PRIVATE)
                .getString("utm_campaign", null);
    }

    /**
     * Loads content from attribution.
     *
     * @param context the context
     * @return content from attribution
     */
    private static String getReferrerContent(Context context) {
        return context
                .getSharedPreferences("kEMMAFilesName", Context.MODE_PRIVATE)
                .getString("utm_content", null);
    }

    /**
     * Loads medium from attribution.
     *
     * @param context the context
     * @return medium from attribution
     */
    private static String getReferrerMedium(Context context) {
        return context
                .getSharedPreferences("kEMMAFilesName", Context.MODE_PRIVATE)
                .getString("utm_medium", null);
    }

    // Constructs the params of referrer to send.
    public static JsonObject getReferrerParamsToRequest(Context context) {
        JsonObject params = new JsonObject();

        // An organic medium returns null rather than an empty result, so organic installs send no
        // referrer parameters at all.
        if (isOrganic(context)) {
            return null;
        }

        // If the link is from the marketing and campaign exists add as referrer_id
        if (isCampaignFromEmma(context)) {
            String campaignId = getReferrerCampaign(context);

            // For an "emma" medium, a missing campaign or the value "-1" drops all parameters, not
            // just the referrer id.
            if (campaignId == null || campaignId.equals("-1")) {
                return null;
            }

            params.addProperty(EMMAKeysController.getInstance().getKey(EMMAKeysController.ServerKey.REFERER_ID), campaignId);
        }

        // Only non-null term, content and source are added to the params
        String referrerTerm = getReferrerTerm(context);
        String referrerContent = getReferrerContent(context);
        String referrerSource = getReferrerSource(context);

        // Load the stored click and install begin values
        Long referrerClickTimestampSeconds = getClickTimestemap(context);
        Long installBeginTimestampSeconds = getInstallBeginTimestamp(context);

        if (referrerTerm != null) {
            params.addProperty(EMMAKeysController.getInstance().getKey(EMMAKeysController.ServerKey.UTM_TERM), referrerTerm);
        }

        if (referrerContent != null) {
            params.addProperty(EMMAKeysController.getInstance().getKey(EMMAKeysController.ServerKey.UTM_CONTENT), referrerContent);
        }

        if (referrerSource != null) {
            params.addProperty(EMMAKeysController.getInstance().getKey(EMMAKeysController.ServerKey.UTM_SOURCE), referrerSource);
        }

        // Set the parameters click and install begin payload
        params.addProperty(EMMAKeysController.getInstance().getKey(EMMAKeysController.ServerKey.INSTALL_CLICK_TIMESTAMP), referrerClickTimestampSeconds);
        params.addProperty(EMMAKeysController.getInstance().getKey(EMMAKeysController.ServerKey.INSTALL_BEGIN_TIMESTAMP), installBeginTimestampSeconds);

        return params;
    }

    // Loads source from attribution.
    private static String getReferrerSource(Context context) {
        return context
                .getSharedPreferences("kEMMAFilesName", Context.MODE_PRIVATE)
                .getString("utm_source", null);
    }

    /**
     * Loads term from attribution.
     *
     * @param context the context
     * @return term from attribution
     */
    private static String getReferrerTerm(Context context) {
        return context
                .getSharedPreferences("kEMMAFilesName", Context.MODE_PRIVATE)
                .getString("utm_term", null);
    }


    /**
     * Called when the install referrer process ends, whether or not it provided data;
     * sends the attribution to the server when a referrer was recovered.
     *
     * @param attributionSent If it has been possible to recover a referrer or not.
     */
    private void installReferrerNotifyFinish(boolean attributionSent) {
        // When no referrer was recovered nothing is sent, and the attribution is not marked as
        // sent here.
        if (attributionSent) {
            getMainController().getUserController().sendAttribution();
        }
    }


    /**
     * Method that processes the case of an error in the referral of the campaign that can not be regained for some reason.
     *
     * @param errorCode Error number
     */
    private void installReferrerResponseError(int errorCode) {
        EMMALog.d("Install referrer response error with code " + errorCode);
        installReferrerNotifyFinish(false);
    }

    /**
     * Method that processes the case of correctly retrieving the attribution information,
     * obtaining the URL that contains the parameters of the campaign.
     */
    private void installReferrerSuccessResponse() {
        EMMALog.d("Install referrer success response");
        boolean attibutionSent = false;
        try {
            ReferrerDetailsWrapper referrerDetails = installReferrerClient.getInstallReferrer();
            if (referrerDetails != null) {
                // The details are cached before the referrer string is checked, so
                // getCurrentReferrerParams can see details whose referrer is null.
                setCurrentReferrerOnCache(referrerDetails);
                // Get install referrer and correct timestamps
                String referrer = referrerDetails.getInstallReferrer();
                if (referrer != null) {
                    EMMALog.d("Install referrer: " + referrer);
                    long installBeginTimestampSeconds = referrerDetails.getInstallBeginTimestampSeconds();
                    long referrerClickTimestampSeconds = referrerDetails.getReferrerClickTimestampSeconds();

                    EMMALog.d("Install referrer timestamps: [" + referrerClickTimestampSeconds + ","
                            + installBeginTimestampSeconds + "]");

                    storeReferrerClientParams(getMainController().getApplicationContext(), type, referrer, referrerClickTimestampSeconds, installBeginTimestampSeconds);

                    // This is set only after the values are stored, so sendAttribution runs only
                    // when a non-null referrer string was saved.
                    attibutionSent = true;
                }
            }

            installReferrerNotifyFinish(attibutionSent);

        } catch (RemoteException e) {
            EMMALog.w("Install referrer error process response: " + e.getMessage());
            installReferrerResponseError(INSTALL_REFERRER_PROCESS_RESPONSE_ERRORS);

        } catch (Exception e) {
            EMMALog.e("Install referrer error process response ", e);
            installReferrerResponseError(INSTALL_REFERRER_PROCESS_RESPONSE_ERRORS);

        } finally {
            // The connection is ended on every path, including success and both error branches,
            // after the finish or error callback has run.
            installReferrerClient.endConnection();
        }
    }

    /**
     * Checks if the referrer medium has the value of emma type.
     *
     * @param context the context
     * @return <code>true</code>, in case it is from emma;
     * <code>false</code>, otherwise
     */
    private static boolean isCampaignFromEmma(Context context) {
        String referrerMedium = getReferrerMedium(context);
        return "emma".equals(referrerMedium);
    }

    /**
     * Is an install attribution sent.
     *
     * @return true, if successful
     */
    private boolean isInstallAttributionSent() {
        return getMainController().getDataController().isInstallAttributionSent();
    }

    /**
     * Checks if the referrer medium has the value of organic type.
     *
     * @param context the context
     * @return <code>true</code>, in case it is organic;
     * <code>false</code>, otherwise
     */
    private static boolean isOrganic(Context context) {
        String referrerMedium = getReferrerMedium(context);
        return "organic".equals(referrerMedium);
    }

    /**
     * Checks if a compatible version of the Google Play Services or Huawei App Services play service is
     * installed with the device.
     *
     * @return The type of compatible referrer.
     */
    private EMMAReferrerType obtainReferrerType() {
        Context context = getMainController().getApplicationContext();
        // Google is checked first, so a device that has both services uses the Google referrer.
        // The class check makes sure the referrer library is present in the app.
        if (EMMAUtils.checkGooglePlayServices(context) && EMMAUtils.existClass("com.android.installreferrer.api.InstallReferrerClient")) {
            return EMMAReferrerType.GOOGLE;
        } else if (EMMAUtils.checkHuaweiPlayServices(context) && EMMAUtils.existClass("com.huawei.hms.ads.installreferrer.api.InstallReferrerClient")) {
            return EMMAReferrerType.HUAWEI;
        } else {
            return EMMAReferrerType.NONE;
        }
    }

    /**
     * Parse referrer query parameters from an url-encoded string.
     *
     * @param referrerQuery Url-encoded string.
     * @return Map <String, String> with the parameters of the referrer
     * or null if the params cannot be parsed.
     */
    private static HashMap<String, String> parseReferrerQueryParameters(String referrerQuery) {
        try {
            HashMap<String, String> result = new HashMap<String, String>();
            // The whole query is decoded before it is split, so an encoded "&" or "=" inside a
            // value also acts as a separator here.
            String[] keyValues = URLDecoder.decode(referrerQuery, "UTF-8").split("&");
            for (String keyValue : keyValues) {
                // Splitting on every "=" keeps only the text before the second "=" as the value,
                // so "a=b=c" is stored as key "a" with value "b".
                String[] keyValueArray = keyValue.split("=");
                String key = keyValueArray[0];
                // A pair with no "=", such as "flag", or an empty referrer has no value and is
                // skipped, as storeReferrerParams does.
                String value = keyValueArray.length > 1 ? keyValueArray[1] : null;
                if (value != null) {
                    result.put(key, value);
                }
            }
            return result;
        } catch (UnsupportedEncodingException e) {
            EMMALog.d("Referrer unsupported encoding exception.");
        } catch (UnsupportedCharsetException e) {
            EMMALog.d("Referrer unsupported charset exception.");
        }
        return null;
    }

    /**
     * Removes all local store referral information.
     *
     * @param editor the sharedPreferences editor
     */
    public static void removePreviousReferrerParams(SharedPreferences.Editor editor) {
        for (String parameter : EXPECTED_PARAMETERS) {
            // Putting a null string removes the key from SharedPreferences, so later reads fall
            // back to their null default.
            editor.putString(parameter, null);
        }

        // Zero is the same default the timestamp getters return when nothing is stored, so a
        // cleared value reads the same as one that was never set.
        editor.putLong("referrer_click_timestamp_seconds", 0);
        editor.putLong("install_begin_timestamp_seconds", 0);
    }

    // Save the values clicks and install to the local storage.
    private static void saveTimestamps(Context context, long referrerClickTimestampSeconds, long installBeginTimestampSeconds) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("kEMMAFilesName", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();

        editor.putLong("referrer_click_timestamp_seconds", referrerClickTimestampSeconds);
        editor.putLong("install_begin_timestamp_seconds", installBeginTimestampSeconds);

        editor.apply();
    }

    /**
     * Store referral params with values from the install referrer client callback.
     *
     * @param context               the context
     * @param type                  the referrer type
     * @param referrer              the referrer
     * @param referrerClickTime     the referrer click time
     * @param installBeginTimestamp the install begin timestamp
     */
    public static void storeReferrerClientParams(Context context, EMMAReferrerType type, String referrer,
                                                 long referrerClickTime, long installBeginTimestamp) {

        // Any type other than GOOGLE is labeled "hms_api", including NONE.
        String referrerSource = EMMAReferrerType.GOOGLE == type ? "google_play_api" : "hms_api";
        storeReferrerParams(context, referrer, referrerSource);
        // The timestamps are written in a separate apply after the referrer keys, so there can be
        // a moment when the new utm values are stored but the timestamps are still the old ones.
        saveTimestamps(context, referrerClickTime, installBeginTimestamp);
    }

    /**
     * Stores referration data on external referrers.
     *
     * @param context         the context
     * @param url             origin of the referral
     * @param referrerSource the type of referral that has played
     */
    public static void storeReferrerParams(Context context, String url, String referrerSource) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("kEMMAFilesName", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();

        String decodedUrl = null;
        try {
            decodedUrl = URLDecoder.decode(url, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            EMMALog.d("Referrer unsupported encoding exception.");
        } catch (UnsupportedCharsetException e) {
            EMMALog.d("Referrer unsupported charset exception.");
        }

        // If decoding fails, nothing is written and the earlier referrer values stay as they were.
        if (decodedUrl == null) {
            return;
        }

        // Clean previous referrer before store new values
        EMMAInstallReferrerController.removePreviousReferrerParams(editor);

        // The URL was already decoded once above, and each value is decoded again below, so a
        // value encoded twice, such as "%2520", ends up as a plain space.
        String[] keyValues = decodedUrl.split("&");
        for (String keyValue : keyValues) {
            String[] keyValueArray = keyValue.split("=");
            String key = keyValueArray[0];
            // A pair with no "=", such as "utm_term", gets a null value and is skipped, so that
            // key stays cleared rather than being stored as empty.
            String value = keyValueArray.length > 1 ? keyValueArray[1] : null;

            try {
                // Only the five utm keys in EXPECTED_PARAMETERS are kept; any other key in the
                // referrer is dropped.
                if (EXPECTED_PARAMETERS.contains(key) && value != null) {
                    editor.putString(key, URLDecoder.decode(value));
                }
            } catch (Exception e) {
                EMMALog.d("Referrer unsupported format.");
            }
        }

        editor.putString("referrer_source", referrerSource);
        editor.apply();
    }


    /**
     * Updates the control variable for the sending of the attributions, marking it as sent.
     */
    public void applyInstallAttributionAsSent() {
        getMainController().getDataController().applyInstallAttributionAsSent();
    }

    // Retrieve the delegate for the request to the server
    public synchronized Map<String, String> getCurrentReferrerParams() throws NoReferrerFoundException {
        // Throws until a referrer has been received in this process, because the cache is kept
        // only in memory and is not loaded back from SharedPreferences.
        if (currentReferrerDetails == null || currentReferrerDetails.getInstallReferrer() == null) {
            throw new NoReferrerFoundException();
        }

        // Uses the raw referrer stored in the cache, not the filtered utm values in
        // SharedPreferences, so keys outside EXPECTED_PARAMETERS also come back here.
        HashMap<String, String> result = parseReferrerQueryParameters(currentReferrerDetails.getInstallReferrer());
        if (result == null) {
            throw new NoReferrerFoundException();
        }

        // Add install click and start timestamps in seconds
        result.put(EMMAKeysController.get(EMMAKeysController.ServerKey.INSTALL_CLICK_TIMESTAMP), String.valueOf(currentReferrerDetails.getReferrerClickTimestampSeconds()));
        result.put(EMMAKeysController.get(EMMAKeysController.ServerKey.INSTALL_BEGIN_TIMESTAMP), String.valueOf(currentReferrerDetails.getInstallBeginTimestampSeconds()));
        return result;
    }

    /**
     * Service disconnected callback notification
     */
    @Override
    public void onInstallReferrerServiceDisconnected() {
        EMMALog.d("Install referrer service disconnected");
        // A disconnect is handled as an error with the client's disconnected code, so no
        // attribution is sent.
        installReferrerResponseError(installReferrerClient.getDisconnectedCode());
    }

    /**
     * Service connected callback notification
     */
    @Override
    public void onInstallReferrerSetupFinished(int i) {
        EMMALog.d("Install referrer setup finished with code " + i);
        // Any setup code other than the client's success code is passed on as the error code.
        if (i == installReferrerClient.getSuccessCode()) {
            installReferrerSuccessResponse();
        } else {
            installReferrerResponseError(i);
        }
    }

    //Updates internal variable that stores the campaign data.
    public synchronized void setCurrentReferrerOnCache(ReferrerDetailsWrapper referrerDetails) {
        this.currentReferrerDetails = referrerDetails;
    }

    /**
     * Initiates the process of referrer that will possibly recover the referral parameters of the campaign.
     */
    public void startInstallReferrerConnection() {
        // The checks run in order: an attribution already sent stops everything, and then stored
        // referrer values are sent without opening a connection.
        if (isInstallAttributionSent()) {
            return;
        }

        if (existsValidReferrerParams()) {
            getMainController().getUserController().sendAttribution();
            return;
        }

        // NONE means neither supported referrer library and service was found, so no client
        // connection is attempted.
        if (type == EMMAReferrerType.NONE) {
            EMMALog.w("There is no compatible install referrer for this device. Check dependencies.");
            return;
        }

        // The connection is opened on its own thread, and its callbacks run the rest of the
        // process.
        referrerClientThread.start();
    }

    // method to fake a referral test
    public void testReferrer(final String referrer) {
        final Timer timer = new Timer();
        // Runs once, 2000 ms after the call, on the Timer's own thread, which then ends.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                timer.cancel();
                EMMALog.d("Processing test referrer " + referrer);
                // Default timestamp close to actual time, in seconds as the client gives them
                long referrerClickTimestamp = System.currentTimeMillis() / 1000;
                // with 15 seconds more than the referrer click
                long installBeginTimestamp = referrerClickTimestamp + 15;
                setCurrentReferrerOnCache(new ReferrerDetailsWrapper(referrer, referrerClickTimestamp, installBeginTimestamp));
                EMMAInstallReferrerController.storeReferrerClientParams(getMainController().getApplicationContext(),
                        type,
                        referrer,
                        referrerClickTimestamp,
                        installBeginTimestamp);
                // This sends the attribution directly, without the sent checks in
                // startInstallReferrerConnection.
                getMainController().getUserController().sendAttribution();
            }
        }, 2000);
    }
}
