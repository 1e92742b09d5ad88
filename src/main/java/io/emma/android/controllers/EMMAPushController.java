package io.emma.android.controllers;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.text.TextUtils;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.google.firebase.messaging.FirebaseMessaging;
import com.huawei.agconnect.config.AGConnectServicesConfig;
import com.huawei.hms.aaid.HmsInstanceId;

import io.emma.android.enums.EMMAPushType;
import io.emma.android.interfaces.EMMANotificationInterface;
import io.emma.android.interfaces.EMMAPermissionInterface;
import io.emma.android.interfaces.EMMAPushTokenInterface;
import io.emma.android.model.EMMAPushActionButton;
import io.emma.android.model.EMMAPushCampaign;
import io.emma.android.model.EMMAPushOptions;
import io.emma.android.model.internal.EMMANotification;
import io.emma.android.utils.EMMALog;
import io.emma.android.utils.EMMAUrlUtils;
import io.emma.android.utils.EMMAUtils;
import io.emma.android.utils.ManifestInfo;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * EMMA push manager.
 * Obtains the push token from FCM or HMS and handles the opened notifications.
 */
public class EMMAPushController extends EMMABaseController {
    // Weak, so a registered Activity that is destroyed is not kept alive.
    private static WeakReference<EMMAPushTokenInterface> pushTokenInterface = null;
    /**
     * Resolved by name in startFirebasePush; if the class is absent, the Throwable catch there
     * skips FCM token retrieval entirely.
     */
    private static final String FCM_EMMA_CLASS_NAME = "io.emma.android.push.EMMAFcmMessagingService";
    private static final String FCM_CLASS_NAME = "com.google.firebase.messaging.FirebaseMessagingService";
    private static final String HMS_CLASS_NAME = "com.huawei.hms.push.HmsMessaging";
    private static final String FCM_INSTALLATION_ID = "com.google.firebase.messaging.FirebaseMessaging";

    /**
     * Static, so the value is shared by all controller instances for the life of the process.
     */
    @Nullable
    private static String currentNotificationId = null;

    EMMAPushController(EMMAController controller) {
        super(controller);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void cookieInjection(final String url, final String uuid, final String lastPushIdSaved) {
        final CookieManager cookieManager = CookieManager.getInstance();
        // Session cookies are cleared first and the EMMA cookies are set in the callback, so the
        // asynchronous clear cannot remove them; flush then persists them.
        cookieManager.removeSessionCookies(new ValueCallback<Boolean>() {
            @Override
            public void onReceiveValue(Boolean value) {
                cookieManager.setCookie(url, "emma_udid=" + uuid);
                // An empty saved id means no push was marked viewed since the last sync, so no
                // push_id cookie is set.
                if (!lastPushIdSaved.equals("")) {
                    cookieManager.setCookie(url, "push_id=" + lastPushIdSaved);
                }
                cookieManager.flush();
                EMMALog.d("EMMA cookie sync: " + value + " - " + uuid + " - " + lastPushIdSaved);
            }
        });
    }

    /**
     * Returns the id of the last notification marked as seen.
     *
     * @return The last notification id
     */
    @Nullable
    public static String getCurrentNotificationId() {
        return currentNotificationId;
    }

    /**
     * Get the information from {@link EMMADataController#getNotificationData()} and {@link EMMADataController#getIntValueFromKey} to build a new object with the campaign data {@link EMMAPushCampaign}. Returns null if there is no notification with a valid id.
     *
     * @return campaign data
     */
    @Nullable
    private EMMAPushCampaign getCurrentPushCampaign() {
        EMMADataController dataController = getMainController().getDataController();
        EMMANotification notificationInField = dataController.getNotificationData();
        // -1 when no action index was stored.
        int index = dataController.getIntValueFromKey("EMMAPushOpenFromAction", -1);
        // Only ids that parse to a positive integer build a campaign; a non-numeric id throws
        // NumberFormatException to the caller.
        if (notificationInField != null && notificationInField.getId() != null && !notificationInField.getId().isEmpty() && Integer.parseInt(notificationInField.getId()) > 0) {
            EMMAPushCampaign result = new EMMAPushCampaign(Integer.parseInt(notificationInField.getId()));
            result.setMessage(notificationInField.getMessage());
            result.setTag(notificationInField.getProductId());
            String action = notificationInField.getUrl();
            // A button found at the stored index replaces the notification url with its own
            // action.
            EMMAPushActionButton pushActionButton = notificationInField.getActionButtonAtIndex(index);
            if (pushActionButton != null) {
                action = pushActionButton.getAction();
            }
            // A null or empty action leaves the campaign url unset, so checkForRichPushUrl opens
            // nothing.
            if (action != null && !action.isEmpty()) {
                result.setCampaignUrl(action);
            }
            result.setParams(notificationInField.getParams());
            result.setOpenedFromAction(pushActionButton);
            return result;
        }
        return null;
    }

    /**
     * Check the version of firebase against the library if the version is greater or equals to 20.3.0.
     *
     * @return true if the version of firebase is &gt;=20.3.0, false otherwise
     */
    private boolean isFirebaseMessaging20orLater() {
        // Reflection and a Throwable catch turn a missing field, class or method into false
        // instead of a linkage error at runtime.
        try {
            // Resolving this field throws if the library does not have it
            String instanceIdScope = FirebaseMessaging.INSTANCE_ID_SCOPE;
            Method getInstance = FirebaseMessaging.class.getMethod("getInstance");
            Object o = getInstance.invoke(null);
            Method getToken = o.getClass().getMethod("getToken");
            if (getToken != null) {
                return true;
            }
        } catch (Throwable e) {
            EMMALog.v("Using firebase-messaging < 20.3.0", e);
        }
        return false;
    }

    private void legacyCookieInjection(String url, String uuid, String lastPushIdSaved) {
        CookieManager.getInstance().setCookie(url, "emma_udid=" + uuid);
        if (!lastPushIdSaved.equals("")) {
            CookieManager.getInstance().setCookie(url, "push_id=" + lastPushIdSaved);
        }
        EMMALog.d("EMMA cookie manager sync: " + uuid + " pushId: " + lastPushIdSaved);
    }

    /**
     * The in-memory id is set before the request is built, so getCurrentNotificationId returns it
     * even if reporting fails.
     */
    public static void markPushAsSeen(Context context, String pushId, @Nullable String actionId) {
        EMMAPushController.setCurrentNotificationId(pushId);
        EMMAPushController.setPushViewed(context, pushId, actionId);
    }

    /**
     * Open the rich push url in a webview.
     *
     * @param campaign is the campaign to get the url and display in the webview
     */
    private void openRichPush(@NonNull EMMAPushCampaign campaign) {
        EMMALog.d("Rich push url " + campaign.getCampaignUrl());
        // Non-web urls go to the link controller and no rich push webview is shown.
        if (richPushUrlWithSchemeNotWebView(campaign.getCampaignUrl())) {
            return;
        }
        campaign.setCanClose(true);
        getMainController().getCampaignController().getWebViewController().showRichPushWebView(campaign);
    }

    /**
     * Remove the stored notification data and the action it was opened from.
     */
    private void resetPush() {
        SharedPreferences.Editor pushData = getMainController().getDataController().getSharedPreferences().edit();
        pushData.remove("EMMANotification");
        pushData.remove("EMMAPushOpenFromAction");
        pushData.apply();
    }

    /**
     * Create a new {@link EMMALinkController} if the url is not a web address. After close the webview.
     *
     * @param url is a link to open with your favorite browser
     * @return true if the url was treated and false if the url is a web address
     */
    private boolean richPushUrlWithSchemeNotWebView(String url) {
        if (!EMMAUrlUtils.isWebAddress(url)) {
            EMMALinkController linkController = new EMMALinkController(getMainController().getApplicationContext());
            linkController.execute(url);
            // Any open webview is closed after the link is handed off.
            getMainController().getCampaignController().getWebViewController().closeWebView();
            return true;
        }
        return false;
    }

    /**
     * Set the id of the current notification.
     *
     * @param currentNotificationId id of the current notification
     */
    public static void setCurrentNotificationId(String currentNotificationId) {
        EMMAPushController.currentNotificationId = currentNotificationId;
    }

    /**
     * Mark the notification as opened in the CMS. To do this, it is necessary to get the id of the notification and the id of the user.
     *
     * @param context        {@link Context}
     * @param notificationId id of the notification to mark
     */
    private static void setPushViewed(Context context, String notificationId, @Nullable String notificationActionId) {
        // Static so it can run without a controller instance; it builds its own EMMAController
        // from the context. Any exception is logged and swallowed, so callers never see a failure.
        try {
            EMMAController emmaController = new EMMAController(context);
            EMMADataController dataController = emmaController.getDataController();
            Map<String, Object> mapParam = emmaController.getWebServiceController().getBaseRequestMap();
            mapParam.put(EMMAKeysController.getInstance().getKey(EMMAKeysController.ServerKey.PUSHID), notificationId);
            // The SDK user id is sent only when an internal id could be loaded.
            if (dataController.loadInternalID()) {
                mapParam.put(EMMAKeysController.getInstance().getKey(EMMAKeysController.ServerKey.SDKUSERID), dataController.getInternalID());
            }
            // A null or empty action id is left out of the request.
            if (notificationActionId != null && !notificationActionId.isEmpty()) {
                mapParam.put(EMMAKeysController.getInstance().getKey(EMMAKeysController.ServerKey.PUSH_ACTION_ID), notificationActionId);
            }
            JSONObject request = new JSONObject(mapParam);

            final Map<String, String> getParameters = new HashMap<>();
            getParameters.put("apiUser", EMMAConfig.getInstance(context).getApiUser());
            getParameters.put("apiKey", EMMAConfig.getInstance(context).getApiKey());
            getParameters.put("operation", EMMAKeysController.getInstance().getKey(EMMAKeysController.ServerKey.SETVIEWED));
            getParameters.put("json", request.toString());
            // The same number is passed as the last argument to callURL below; keep both in step.
            EMMALog.d("Setting push viewed (ID=" + 11 + ") withParam:" + mapParam.toString());
            new EMMAController(context).getWebServiceController().callURL(context, getParameters, 1, null, 11);
            // Read by syncWithSDKWeb for the push_id cookie and reset to empty there. Reached only
            // when nothing above threw.
            dataController.saveLastPushId(notificationId);
        } catch (Exception e) {
            EMMALog.e(e);
        }
    }

    /**
     * Enable push mechanism with FCM.
     */
    private void startFirebasePush() {
        try {
            Class<?> messagingServiceClass = Class.forName(FCM_EMMA_CLASS_NAME);
            // A missing manifest entry only logs a warning; the token is still requested.
            if (!ManifestInfo.checkIfServiceInManifest(getMainController().getApplicationContext(), messagingServiceClass))
                EMMALog.w(ManifestInfo.getFcmPushMisconfigured());
            // Raw types because the two branches produce tasks with different result types.
            Task token;
            OnCompleteListener listener;
            if (isFirebaseMessaging20orLater()) {
                token = FirebaseMessaging.getInstance().getToken();
                listener = new OnCompleteListener<String>() {
                    @Override
                    public void onComplete(@NonNull Task<String> task) {
                        // A failed task is dropped; nothing here retries.
                        if (!task.isSuccessful()) {
                            return;
                        }
                        // Get new Instance ID token
                        String mToken = task.getResult();
                        if (mToken != null) {
                            EMMALog.d("Obtained FCM push token");
                            sendTokenToServer(mToken, EMMAPushType.FCM);
                        }
                    }
                };
            } else {
                // Path for firebase-messaging before 20.3.0, where the token comes from the
                // instance id result.
                token = FirebaseInstanceId.getInstance().getInstanceId();
                listener = new OnCompleteListener<InstanceIdResult>() {
                    @Override
                    public void onComplete(@NonNull Task<InstanceIdResult> task) {
                        if (!task.isSuccessful()) {
                            return;
                        }
                        // Get new Instance ID token
                        InstanceIdResult t = task.getResult();
                        if (t != null) {
                            EMMALog.d("Obtained FCM push token");
                            sendTokenToServer(t.getToken(), EMMAPushType.FCM);
                        }
                    }
                };
            }
            token.addOnCompleteListener(listener);
        } catch (Throwable t) {
            EMMALog.w("Error obtaining push token FCM", t);
        }
    }

    /**
     * Enable push mechanism with HMS.
     */
    private void startHmsPushSystem() {
        try {
            Class<?> messagingServiceClass = Class.forName("io.emma.android.push.EMMAHmsMessagingService");
            if (!ManifestInfo.checkIfServiceInManifest(getMainController().getApplicationContext(), messagingServiceClass))
                EMMALog.w(ManifestInfo.getHmsPushMisconfigured());
        } catch (ClassNotFoundException e) {
            EMMALog.e(e);
        }
        // HmsInstanceId.getToken blocks, so it runs on a new thread; sendTokenToServer is then
        // called from that thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    AGConnectServicesConfig config = AGConnectServicesConfig.fromContext(getMainController().getApplicationContext());
                    String appId = config.getString("client/app_id");
                    String token = HmsInstanceId.getInstance(getMainController().getApplicationContext()).getToken(appId, "HCM");

                    // An empty token sends nothing from here.
                    if (!TextUtils.isEmpty(token)) {
                        EMMALog.d("Obtained HMS push token");
                        sendTokenToServer(token, EMMAPushType.HMS);
                    }
                } catch (Throwable t) {
                    EMMALog.w("Error obtaining push token HMS", t);
                }
            }
        }).start();
    }

    /**
     * EMMA action dispatcher to treat the rich push. The push is only treated while the pending push flag is true. The method contains a call to {@link EMMASecurityController#getInstance()} which validates the domains. If the url is allowed this performs the {@link EMMAPushController#openRichPush(EMMAPushCampaign)}.
     */
    public void checkForRichPushUrl() {
        EMMADataController dataController = getMainController().getDataController();
        if (dataController.getBooleanValueFromKey("EMMAPushPending", false)) {
            EMMAPushCampaign campaign = getCurrentPushCampaign();
            // A null campaign returns before the pending flag is cleared, so the flag stays set.
            if (campaign == null)
                return;
            String url = campaign.getCampaignUrl();
            if (url != null && !url.equals("")) {
                // A url outside the whitelist is only logged; the push is still consumed below.
                if (!EMMASecurityController.getInstance().urlInWhitelist(url)) {
                    EMMALog.d("URL in push is not whitelisted: " + url);
                } else {
                    openRichPush(campaign);
                }
            }
            // Cleared whether the url was opened, rejected or empty, so each pending push is
            // handled once.
            dataController.applyBooleanValueToKey("EMMAPushPending", false);
        }
    }

    public void checkPushNotificationPermission(@Nullable final EMMAPermissionInterface callback) {
        // Without a callback, the permission result is only logged.
        if (callback == null) {
            getMainController().getPermissionsController().checkPermission(Manifest.permission.POST_NOTIFICATIONS, new EMMAPermissionInterface() {
                @Override
                public void onPermissionDenied(String requestedPermission) {
                    EMMALog.i("Notification permission denied");
                }

                @Override
                public void onPermissionGranted(String requestedPermission, boolean firstTime) {
                    EMMALog.i("Notification permission granted isFirstTime: " + firstTime);
                }

                @Override
                public void onPermissionShouldShowRequestPermissionRationale(String requestedPermission) {
                    EMMALog.i("Notification permission should show request rationale");
                }

                @Override
                public void onPermissionWaitingForAction(String requestedPermission) {
                    EMMALog.i("Notification permission waiting for user action");
                }
            });
        } else {
            getMainController().getPermissionsController().checkPermission(Manifest.permission.POST_NOTIFICATIONS, callback);
        }
    }

    /**
     * If the current Activity implements the {@link EMMANotificationInterface}, calls its {@link EMMANotificationInterface#onPushOpen(EMMAPushCampaign)} with the current push campaign.
     */
    public void getNotificationInfo() {
        EMMADataController dataController = getMainController().getDataController();
        // Set to true once onPushOpen has run; while true this method does nothing, so the
        // delegate is not called twice for the same flag.
        boolean interfacePending = dataController.getBooleanValueFromKey("kEMMAPushOpenInterfacePending");
        if (!interfacePending) {
            EMMAPushCampaign pushCampaign = getCurrentPushCampaign();
            if (pushCampaign != null) {
                if (getMainController().getCurrentActivity() instanceof EMMANotificationInterface) {
                    EMMANotificationInterface delegate = (EMMANotificationInterface) getMainController().getCurrentActivity();
                    if (delegate != null) {
                        delegate.onPushOpen(pushCampaign);
                        // Set only after onPushOpen returns, so an exception there leaves the flag
                        // false and the delegate eligible again.
                        dataController.applyBooleanValueToKey("kEMMAPushOpenInterfacePending", true);
                    }
                } else {
                    EMMALog.w("getNotificationInfo: context is not an EMMANotificationInterface!");
                }
            }
        }
    }

    /**
     * Registers the current Activity, if it implements the {@link EMMAPushTokenInterface}, to receive the token through {@link EMMAPushTokenInterface#onReceived(String)}.
     */
    public void getPushToken() {
        // Only records a weak reference; the token reaches it on the next sendTokenToServer call,
        // not from here.
        if (getMainController().getCurrentActivity() != null) {
            if (getMainController().getCurrentActivity() instanceof EMMAPushTokenInterface) {
                pushTokenInterface = new WeakReference<>((EMMAPushTokenInterface) getMainController().getCurrentActivity());
            } else {
                EMMALog.d("getGcmInfo: context is not an EMMAGCMRegistrationInterface!");
            }
        }
    }

    /**
     * EMMA push dispatcher to define the type of push supported in the device.
     *
     * @return if the FCM and its libraries exists in the context returns the type of fcm. Otherwise if the HMS and its libraries exists in the device returns the type of hms. By default returns the type of fcm.
     */
    public EMMAPushType getPushType() {
        // FCM wins when both services are available and is also the fallback when neither is;
        // startPushSystem rechecks the classes.
        if (EMMAUtils.checkGooglePlayServices(getMainController().getApplicationContext()) && EMMAUtils.existClass(FCM_CLASS_NAME)) {
            return EMMAPushType.FCM;
        } else if (EMMAUtils.checkHuaweiPlayServices(getMainController().getApplicationContext()) && EMMAUtils.existClass(HMS_CLASS_NAME)) {
            return EMMAPushType.HMS;
        } else {
            return EMMAPushType.FCM;
        }
    }

    /**
     * Treat a pending push when a new notification is received.
     *
     * @param intent       an intent with the rich push
     * @param openInternal if is true, calls {@link #checkForRichPushUrl()} before checking the delegate methods
     */
    public void onNewNotification(Intent intent, boolean openInternal) {
        EMMADataController dataController = getMainController().getDataController();
        if (dataController.getBooleanValueFromKey("EMMAPushPending", false)) {
            if (openInternal) {
                checkForRichPushUrl();
            }
            getMainController().checkDelegateMethods();
            // Also clears the flag when openInternal is false; otherwise checkForRichPushUrl has
            // normally cleared it already.
            dataController.applyBooleanValueToKey("EMMAPushPending", false);
        }
    }

    /**
     * Notifies the registered {@link EMMAPushTokenInterface}, stores the push token when it is not empty and sends it and its type to the server.
     *
     * @param token the push token
     */
    public void sendTokenToServer(String token, EMMAPushType pushType) {
        // The listener gets the token even when it is null or empty; only a non-empty token is
        // stored, but the server update always runs.
        EMMAPushTokenInterface tokenInterface = pushTokenInterface != null ? pushTokenInterface.get() : null;
        if (tokenInterface != null) {
            tokenInterface.onReceived(token);
        }
        if (!TextUtils.isEmpty(token)) {
            getMainController().getDataController().savePushToken(token);
        }
        Map<String, Object> param = new HashMap<>();
        param.put(EMMAKeysController.getInstance().getKey(EMMAKeysController.ServerKey.OS), '1');
        param.put(EMMAKeysController.getInstance().getKey(EMMAKeysController.ServerKey.TOKEN), token);
        param.put(EMMAKeysController.getInstance().getKey(EMMAKeysController.ServerKey.TOKEN_TYPE), String.valueOf(pushType.get()));
        getMainController().getUserController().updateUserWithExtras(param, false);
    }

    public void startPushSystem(EMMAPushOptions pushOptions) {
        EMMALog.d("Enabling push");
        // Options are saved before the type check, so they persist even when push stays disabled.
        getMainController().getDataController().savePushOptions(pushOptions);
        EMMAPushType pushType = getPushType();
        // Rechecked because getPushType returns FCM even without the Firebase class on the
        // classpath.
        if (EMMAPushType.FCM == pushType && EMMAUtils.existClass(FCM_CLASS_NAME)) {
            startFirebasePush();
        } else if (EMMAPushType.HMS == pushType && EMMAUtils.existClass(HMS_CLASS_NAME)) {
            startHmsPushSystem();
        } else {
            EMMALog.d("Push disabled. Push systems does not meet the conditions");
        }
    }

    /**
     * Perform the cookie injection to synchronize the EMMA SDK with the web SDK and reset the last push id.
     *
     * @param url is the url for the cookie injection
     */
    public void syncWithSDKWeb(String url) {
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        String uuid = getMainController().getDeviceController().getUDID();
        String lastPushIdSaved = getMainController().getDataController().getLastPushId();

        cookieInjection(url, uuid, lastPushIdSaved);

        // The injection already received the saved id as an argument, so clearing it here does not
        // affect the cookie; later syncs send no push_id until another push is marked viewed.
        getMainController().getDataController().saveLastPushId("");
    }

    /**
     * Send to the CMS the push token to remove and unregister the Token in the CMS.
     *
     * @param context {@link Context}
     */
    public void unregisterPush(Context context) {
        // Nothing is sent without a stored token, and the stored token is not removed here.
        String pushToken = getMainController().getDataController().getPushToken();
        if (pushToken != null && !pushToken.isEmpty()) {
            Map<String, Object> mapParam = new HashMap<>();
            mapParam.put(EMMAKeysController.getInstance().getKey(EMMAKeysController.ServerKey.TOKEN), getMainController().getDataController().getPushToken());
            if (getMainController().getDataController().loadInternalID()) {
                mapParam.put(EMMAKeysController.getInstance().getKey(EMMAKeysController.ServerKey.SDKUSERID), getMainController().getDataController().getInternalID());
            }
            JSONObject request = new JSONObject(mapParam);

            final Map<String, String> getParameters = new HashMap<>();
            getParameters.put("apiUser", EMMAConfig.getInstance(getMainController().getApplicationContext()).getApiUser());
            getParameters.put("apiKey", EMMAConfig.getInstance(getMainController().getApplicationContext()).getApiKey());
            getParameters.put("operation", EMMAKeysController.getInstance().getKey(EMMAKeysController.ServerKey.DELETETOKEN));
            getParameters.put("json", request.toString());
            EMMALog.d("Deleting push token (ID=" + 13 + ") withParam:" + mapParam.toString());
            getMainController().getWebServiceController().callURL(context, getParameters, 1, null, 13);
        }
    }
}
