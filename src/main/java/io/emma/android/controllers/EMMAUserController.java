/*
 * Runs user identity and install attribution for the SDK, keeping stored values in the data
 * controller, reading device details from the device controller and sending work through the web
 * service controller or the operation queue. Login and register save the customer id and email to
 * SharedPreferences, post a JSON payload, and then send any extra properties in a separate
 * update-user call. Update-user requests ask the server for user info while no internal id is
 * stored, and parseUpdateUserResponse saves the id the server returns. For attribution,
 * getInstallAttributionInfo registers a listener and answers from a saved campaign or queues a
 * request, parseInstallAttributionInfo saves campaign results and notifies that listener, and
 * sendAttribution queues referrer params after a delay.
 */
package io.emma.android.controllers;

import android.content.SharedPreferences;
import android.os.Build;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import io.emma.android.interfaces.EMMAInstallAttributionInterface;
import io.emma.android.model.EMMAInstallAttribution;
import io.emma.android.model.internal.EMMADevice;
import io.emma.android.model.internal.EMMAInternalAttrInfoRequest;
import io.emma.android.model.internal.EMMAInternalResetUser;
import io.emma.android.model.internal.EMMAReferrerAttrRequest;
import io.emma.android.model.internal.EMMAUser;
import io.emma.android.utils.EMMALog;
import io.emma.android.utils.EMMAUtils;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class EMMAUserController extends EMMABaseController {

    /**
     * Set by getInstallAttributionInfo and read by parseInstallAttributionInfo; it stays null
     * until the first call, and each call replaces the previous listener, so only the latest one
     * is notified.
     */
    private EMMAInstallAttributionInterface mAttributionInfoInterface;

    public EMMAUserController(EMMAController mainController) {
        super(mainController);
    }

    /**
     * Returns the UDID stored for this device.
     *
     * @return stored device UDID
     */
    public String getUserUDID() {
        return getMainController().getDataController().getUDID();
    }

    /**
     * Returns the user ID provided during account login or user registration.
     *
     * @return userID user identifier
     */
    public String getCustomerId() {
        return getMainController().getDataController().getCustomerId();
    }

    /**
     * Returns the mail from user registration
     *
     * @return userMail user email
     */
    public String getEmail() {
        return getMainController().getDataController().getEmail();
    }

    /**
     * Returns the userId
     *
     * @return userId internal eMMa user id
     */
    public int getUserId() {
        return getMainController().getDataController().getInternalID();
    }

    /**
     * Builds a fresh snapshot from the stored id, email and customer id on each call; resetUser
     * and getInstallAttributionInfo attach it to their queued requests.
     */
    public EMMAUser getUser() {
        int userId = getUserId();
        String customerId = getCustomerId();
        String email = getEmail();
        return new EMMAUser(userId, email, customerId);
    }

    /**
     * Send login request with customer ID and email:
     *
     * @param userId   unique customer identifier
     * @param userMail user email
     * @param params   set of user properties to identify users with specific
     *                 details
     */
    public void loginUser(String userId, String userMail, Map<String, String> params) {
        loginRegister(userId, userMail, params, true);
    }

    /**
     * Send register request with customer ID and email:
     *
     * @param userId   unique customer identifier
     * @param userMail user email
     * @param params   set of user properties to identify users with specific
     *                 details
     */
    public void registerUser(String userId, String userMail, Map<String, String> params) {
        loginRegister(userId, userMail, params, false);
    }

    /**
     * Shared body of loginUser and registerUser; isLogin picks both the server operation key and
     * the numeric code passed to callURL.
     */
    private void loginRegister(String userId, String userMail, Map<String, String> params, boolean isLogin) {
        try {
            String udid;
            String deviceType;

            // The UDID here comes from the device controller, while getUserUDID reads the one held
            // by the data controller.
            udid = getMainController().getDeviceController().getUDID();
            deviceType = Build.MODEL;

            // Build.MODEL can be null, so a fixed placeholder keeps the device key present in the
            // payload.
            if (deviceType == null) {
                deviceType = "Undefined";
            }

            Map<String, Object> pairs = new HashMap<String, Object>();

            // A null userId stops here: nothing is saved and no request is sent, only a debug log
            // is written.
            if (userId != null) {

                SharedPreferences.Editor editor = getMainController().getDataController().getSharedPreferences().edit();

                // setCustomerId writes the same preference key, so both paths overwrite one stored
                // customer id.
                editor.putString("eMMa_UserID", userId);
                pairs.put(EMMAKeysController.getInstance().getKey(EMMAKeysController.ServerKey.CUSTOMER_ID), userId);

                // A null email is neither sent nor saved, so any email stored earlier stays in
                // place.
                if (userMail != null) {
                    pairs.put(EMMAKeysController.getInstance().getKey(EMMAKeysController.ServerKey.EMAIL), userMail);
                    editor.putString("eMMa_User_Mail", userMail);
                }

                // apply() writes to disk in the background; the pairs map is filled at the same
                // time, so the request does not wait for the write.
                editor.apply();
            } else {
                EMMALog.d("userId cannot be null");
                return;
            }

            pairs.put(EMMAKeysController.getInstance().getKey(EMMAKeysController.ServerKey.UDID), udid);
            pairs.put(EMMAKeysController.getInstance().getKey(EMMAKeysController.ServerKey.DEVICE), deviceType);
            pairs.put(EMMAKeysController.getInstance().getKey(EMMAKeysController.ServerKey.TIMESTAMP), EMMAUtils.getTimeStamp());
            pairs.put(EMMAKeysController.getInstance().getKey(EMMAKeysController.ServerKey.TIMEZONE), EMMAUtils.getTimeZone());

            EMMADevice device = getMainController().getDeviceController().getCurrentDevice();

            // OS version, OS build and Android id are added only when device and firmware info
            // exist; the build and Android id are also skipped when null.
            if (device != null && device.getFirmwareInfo() != null) {
                pairs.put(EMMAKeysController.getInstance().getKey(EMMAKeysController.ServerKey.OS_VERSION), device.getFirmwareInfo().getOsVersion());

                if (device.getFirmwareInfo().getOsBuild() != null) {
                    pairs.put(EMMAKeysController.getInstance().getKey(EMMAKeysController.ServerKey.OS_BUILD), device.getFirmwareInfo().getOsBuild());
                }

                if (device.getAndroidId() != null) {
                    pairs.put(EMMAKeysController.getInstance().getKey(EMMAKeysController.ServerKey.DEVICE_ID), device.getAndroidId());
                }
            }

            // add campaign params if eMMa has them.
            getMainController().getAttributionController().addAttributionCampaignIfNeeded(pairs);

            getMainController().getDeviceController().addDeviceInfoKeys(pairs);

            // The internal SDK user id is included only when loadInternalID reports one is stored,
            // as in updateUserWithExtras.
            if (getMainController().getDataController().loadInternalID()) {
                pairs.put(EMMAKeysController.getInstance().getKey(EMMAKeysController.ServerKey.SDKUSERID), getMainController().getDataController().getInternalID());
            }

            // Login uses code 3 and register uses code 2; updateUserWithExtras passes 4 in the
            // same callURL position.
            int BACKUP_OPERATION;

            String operation;
            if (isLogin) {
                BACKUP_OPERATION = 3;
                operation = EMMAKeysController.getInstance().getKey(EMMAKeysController.ServerKey.FIRSTLOGIN);
            } else {
                BACKUP_OPERATION = 2;
                operation = EMMAKeysController.getInstance().getKey(EMMAKeysController.ServerKey.NEWREGISTER);
            }

            // The payload is serialized once and sent as a single string under the "json"
            // parameter, next to the API credentials and operation name.
            JSONObject json = new JSONObject(pairs);

            Map<String, String> paramMap = new HashMap<String, String>();
            paramMap.put("apiUser", EMMAConfig.getInstance(getMainController().getApplicationContext()).getApiUser());
            paramMap.put("apiKey", EMMAConfig.getInstance(getMainController().getApplicationContext()).getApiKey());
            paramMap.put("operation", operation);
            paramMap.put("json", json.toString());

            // The service mode is fixed at 1 here, while updateUserWithExtras switches to 0 when
            // it asks for user info.
            getMainController().getWebServiceController().callURL(getMainController().getApplicationContext(), paramMap,
                    1, null, BACKUP_OPERATION);

            // add extra params if any
            if (params != null) {
                // Wraps the String map as a read-only Map<String, Object> view so it fits
                // updateUserWithExtras; unlike trackExtraUserInfo, reserved keys are not checked
                // on this path.
                Map<String, Object> extraParams = Collections.unmodifiableMap(params);
                getMainController().getUserController().updateUserWithExtras(extraParams, false);
            }
        } catch (Exception e) {
            // Any failure in building or sending the request is caught and logged, so callers
            // never see an exception.
            EMMALog.d("Error login/register user " + e.getMessage());
        }
    }

    /**
     * Update user and track extra parameters provided in the HashMap.
     *
     * @param params set of parameters that we want to register
     */
    public void trackExtraUserInfo(Map<String, String> params) {
        try {
            // Not allow reserved keys
            if (params != null) {

                // A single reserved key rejects the whole map, so none of its entries are sent.
                for (String key : params.keySet()) {
                    if (EMMAKeysController.getInstance().isReservedKey(key)) {
                        EMMALog.d("Tag " + key + " invalid. Use another key name not reserved by eMMa");
                        return;
                    }
                }
            }

            EMMALog.d("Tracking extra info");


            // With null params the log above is still written, but no update request is made.
            if (params != null) {

                // Copies into a Map<String, Object> because updateUserWithExtras takes Object
                // values.
                Map<String, Object> extraInfo = new HashMap<>();

                for (Map.Entry<String, String> entry : params.entrySet()) {
                    extraInfo.put(entry.getKey(), entry.getValue());
                }
                updateUserWithExtras(extraInfo, false);
            }
        } catch (Exception ex) {
            EMMALog.e(ex);
        }
    }

    /**
     * Sends an update with no extra properties; forceRetrieveInfo makes the server return user
     * info even when an internal id is already stored.
     */
    public void updateUser(boolean forceRetrieveInfo) {
        updateUserWithExtras(null, forceRetrieveInfo);
    }

    public void updateUserWithExtras(Map<String, Object> params, boolean forceRetrieveInfo) {
        try {
            // Starts from the web service controller's base request map, then adds device keys and
            // the internal id when one is stored.
            Map<String, Object> pairs = getMainController().getWebServiceController().getBaseRequestMap();

            getMainController().getDeviceController().addDeviceInfoKeys(pairs);

            if (getMainController().getDataController().loadInternalID()) {
                pairs.put(EMMAKeysController.getInstance().getKey(EMMAKeysController.ServerKey.SDKUSERID), getMainController().getDataController().getInternalID());
            }

            if (params != null) {
                // add extra params if they are not empty
                for (Map.Entry<String, Object> entry : params.entrySet()) {

                    String key = entry.getKey();
                    String value = entry.getValue() != null ? entry.getValue().toString() : null;

                    // Values are turned into text with toString, and null or empty ones are
                    // dropped with a log; for example {"age": 30, "nick": ""} sends age as "30"
                    // and drops nick. Extra keys are put after the base keys, so a matching name
                    // replaces the base value.
                    if (value != null && value.length() > 0) {
                        pairs.put(key, value);
                    } else {
                        EMMALog.d("Tag " + key + " has an invalid value.");
                    }
                }
            }

            EMMALog.d("Updating user (ID=4) withParam:" + pairs.toString());

            try {
                // A JSONException from adding user info is only logged; the request is still sent
                // without that data.
                getMainController().getDeviceController().addDataToUserInfo(pairs);
            } catch (JSONException e) {
                EMMALog.e(e);
            }

            int serviceMode = 1;

            // Ask user info if not yet retrieved, or it's forced
            if (!getMainController().getDataController().loadInternalID() || forceRetrieveInfo) {
                pairs.put(EMMAKeysController.getInstance().getKey(EMMAKeysController.ServerKey.RETRIEVE_USER_INFO), "yes");
                serviceMode = 0;
            }

            JSONObject json = new JSONObject(pairs);

            Map<String, String> passParams = new HashMap<String, String>();
            passParams.put("apiUser", EMMAConfig.getInstance(getMainController().getApplicationContext()).getApiUser());
            passParams.put("apiKey", EMMAConfig.getInstance(getMainController().getApplicationContext()).getApiKey());
            passParams.put("operation", EMMAKeysController.getInstance().getKey(EMMAKeysController.ServerKey.UPDATEUSER));
            passParams.put("json", json.toString());

            // The unfiltered params map is handed to callURL along with code 4, so dropped empty
            // values are still present in that argument.
            getMainController().getWebServiceController().callURL(getMainController().getApplicationContext(), passParams, serviceMode, params, 4);
        } catch (Exception e) {
            EMMALog.e(e);
        }
    }

    /**
     * Reset unique user identifier and account-level properties
     */
    public void resetUser() {
        // Reset is not sent at once; it is queued with the current user snapshot and device.
        EMMAInternalResetUser resetUser = new EMMAInternalResetUser(getUser(), getMainController().getDevice());
        getMainController().getOperationQueue().addObjectToQueue(resetUser);
    }

    /**
     * Sends the stored referrer params after a short delay.
     * If no referrer is found, no action will occur.
     */
    public void sendAttribution() {

        JsonObject referrerParams = EMMAInstallReferrerController.getReferrerParamsToRequest(getMainController().getApplicationContext());
        // A null result means no referrer params are stored, so no timer is created.
        if (referrerParams == null) {
            return;
        }
        // Each call creates its own Timer, and the referrer params read now are sent 4000 ms later
        // through the operation queue; the Timer's thread then ends.
        final Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                timer.cancel();
                sendAttributionAsync(referrerParams);
            }
        }, 4000);
    }

    /**
     * Stores the given customer id and updates the user.
     */
    public void setCustomerId(String customerId) {
        // A null id is ignored; otherwise the id is stored and a normal update is sent without
        // forcing a user-info fetch.
        if (customerId != null) {
            getMainController().getDataController().applyStringValueToKey("eMMa_UserID", customerId);
            updateUser(false);
        }
    }

    /**
     * Call the install attribution info endpoint
     *
     * @param interfaceAttr listener notified with the attribution
     */
    public void getInstallAttributionInfo(EMMAInstallAttributionInterface interfaceAttr) {
        mAttributionInfoInterface = interfaceAttr;

        // The request object is built before the saved campaign is checked, but it is queued only
        // when nothing is saved.
        EMMAInternalAttrInfoRequest attributionInfoRequest = new EMMAInternalAttrInfoRequest(getUser(), getMainController().getDevice());
        EMMAInstallAttribution persistedAttribution = getMainController().getDataController().getInstallAttrCampaign();

        // A saved campaign is returned at once on the caller's thread, without network work. The
        // listener was still stored above, so a later parseInstallAttributionInfo call also
        // notifies it.
        if (persistedAttribution != null) {
            interfaceAttr.onAttributionReceived(persistedAttribution);
        } else {
            getMainController().getOperationQueue().addObjectToQueue(attributionInfoRequest);
        }
    }

    /**
     * Process updateUser response data
     *
     * @param jo updateUser response
     * @return false if the response reports an error, true otherwise
     * @throws JSONException
     */
    public boolean parseUpdateUserResponse(JSONObject jo) throws JSONException {

        // If either "status" or "response" is missing, nothing is saved and the method returns
        // true.
        if (jo.has("status") && jo.has("response")) {
            // getString throws JSONException when "error" is absent, and that exception reaches
            // the caller; only the string "0" counts as success.
            String error = jo.getString("error");
            if (error != null && error.equals("0")) {
                JSONObject response = jo.getJSONObject("response");
                // The internal id is saved only when "info" is present, and getInt throws if
                // "ideMMaUser" is missing. A failure inside processUpdateUserInfoData is logged,
                // and the method still returns true.
                if (response.has("info")) {
                    int userId = response.getInt("ideMMaUser");
                    getMainController().getDataController().saveInternalID(userId);

                    try {
                        getMainController().getDeviceController().processUpdateUserInfoData(response.getJSONObject("info"));
                    } catch (Exception e) {
                        EMMALog.e(e);
                    }
                }

            } else {
                return false;
            }
        }

        return true;
    }

    public void parseInstallAttributionInfo(JsonObject response) {
        Gson gson = new Gson();

        // Gson maps the response fields onto EMMAInstallAttribution; the saved copy is the raw
        // JsonObject, not this parsed object.
        EMMAInstallAttribution installAttribution = gson.fromJson(response, EMMAInstallAttribution.class);

        if (installAttribution != null) {

            if (installAttribution.getStatus() != null) {
                // Only the status "campaign" is saved, and that saved copy lets
                // getInstallAttributionInfo answer later calls without a request.
                if (installAttribution.getStatus().equals("campaign")) {
                    getMainController().getDataController().saveInstallAttrCampaign(response);
                }
            }

            // The listener is notified for any status, including ones that are not saved.
            if (mAttributionInfoInterface != null) {
                mAttributionInfoInterface.onAttributionReceived(installAttribution);
            }
        }
    }

    private void sendAttributionAsync(JsonObject referrerParams) {

        // Runs on the Timer thread started by sendAttribution and only queues the request, which
        // is built with the current device and the referrer params read before the delay.
        EMMAReferrerAttrRequest referrerRequest = new EMMAReferrerAttrRequest(getMainController().getDevice(), referrerParams);
        getMainController().getOperationQueue().addObjectToQueue(referrerRequest);
    }
}
