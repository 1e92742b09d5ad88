package io.emma.android.controllers;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

import io.emma.android.activities.EMMAInternalPushActivity;
import io.emma.android.activities.EMMAWebViewActivity;
import io.emma.android.appbehavior.EMMAActivityLifecycleCallbacks;
import io.emma.android.exceptions.NoReferrerFoundException;
import io.emma.android.interfaces.EMMADeviceInfoUpdated;
import io.emma.android.interfaces.EMMASessionStartListener;
import io.emma.android.model.EMMACampaign;
import io.emma.android.model.internal.EMMADevice;
import io.emma.android.net.EMMAOperationQueue;
import io.emma.android.utils.EMMALog;
import io.emma.android.utils.EMMAUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This class is responsable of handling the objects that are needed.
 *
 * @hide
 */
public class EMMAController implements EMMADeviceInfoUpdated {

    /**
     * Activities that belong to the SDK itself
     */
    private final List<Class> systemActivities = new ArrayList<Class>() {
        {
            // These classes are the SDK's own screens, listed so callers can tell them apart from
            // the host app's activities through getSystemActivities.
            add(EMMAWebViewActivity.class);
            add(EMMAInternalPushActivity.class);
            add(EMMALinkController.class);

        }
    };
    private Context appContext;
    private EMMAUserController userController;
    private EMMADataController dataController;
    private EMMAAppController appController;
    private EMMADeviceController deviceController;
    private EMMASessionController sessionController;
    private EMMACampaignController campaignController;
    private EMMAPermissionsController permissionsController;
    private EMMAOrderController orderController;
    private EMMAWebServiceController webServiceController;
    // The one registered set, shared so that a later session's controller replaces it.
    private static EMMAActivityLifecycleCallbacks activityLifecycleCallbacks;
    private EMMAPushController pushController;
    private EMMAEventController eventController;
    private EMMAAttributionController attributionController;
    private EMMAInstallReferrerController referrerController;
    private EMMAInAppPluginController inAppPluginController;
    private EMMAOperationQueue emmaOperationQueue;
    private EMMASessionStartListener sessionStartListener;
    /**
     * True only while a session started with startSessionBackground is running; it stops
     * onObtainedDeviceId from firing the start listener and the install event.
     */
    private boolean backgroundSession = false;

    @Override
    public void onDeviceInfoUpdated() {
        // The device controller is updated before the queue is flushed, so the operations sent by
        // the flush go out with the refreshed device info.
        deviceController.onDeviceInfoUpdated();
        emmaOperationQueue.flushOperationsCache();
    }

    /**
     * @param appContext
     */
    public EMMAController(Context appContext) {
        this.appContext = appContext;

        // The controllers are built before the queue because the queue is handed
        // campaignController as its rule handler; if the order were swapped, setRuleHandler would
        // receive null.
        initControllers();

        emmaOperationQueue = new EMMAOperationQueue(this);

        emmaOperationQueue.setRuleHandler(campaignController);
    }

    /**
     * Instance the controllers
     */
    private void initControllers() {
        // Each controller is given this instance while the constructor is still running, so a
        // controller constructor must not use the queue or call a getter for a controller created
        // after it. The data controller comes first because later controllers may read stored
        // values.
        dataController = new EMMADataController(this);
        appController = new EMMAAppController(this);
        sessionController = new EMMASessionController(this);
        deviceController = new EMMADeviceController(this);
        campaignController = new EMMACampaignController(this);
        permissionsController = new EMMAPermissionsController(this);
        orderController = new EMMAOrderController(this);
        userController = new EMMAUserController(this);
        webServiceController = new EMMAWebServiceController(this);
        pushController = new EMMAPushController(this);
        eventController = new EMMAEventController(this);
        attributionController = new EMMAAttributionController(this);
        referrerController = new EMMAInstallReferrerController(this);
        // This is the only controller created without a reference back to this class.
        inAppPluginController = new EMMAInAppPluginController();
    }

    private boolean isFirstSession() {
        // A session counts as the first one when no install date is stored. Once
        // sendInstallAutoEvent has stored a date, the install event is not sent again.
        return dataController.installDate() == null;
    }

    /**
     * Registering Activity Life Cycle Callback to manage the life cycle of activities.
     */
    private void registerActivityLifecycleCallbacks() {
        // Lifecycle callbacks can only be registered on an Application. If another kind of context
        // is passed in, tracking of the current activity is skipped and only logged.
        if (getApplicationContext() instanceof Application) {
            ((Application) getApplicationContext()).unregisterActivityLifecycleCallbacks(activityLifecycleCallbacks);
            activityLifecycleCallbacks = new EMMAActivityLifecycleCallbacks(this);
            ((Application) getApplicationContext()).registerActivityLifecycleCallbacks(activityLifecycleCallbacks);
        } else {
            EMMALog.i("Context is not an Application");
        }
    }

    /**
     * Once we got id_device and parameters, we send auto_install event
     *
     * @param date Auto_install event date
     */
    private synchronized void sendInstallAutoEvent(Date date) {
        // The date is stored before the event is tracked, so a second call does not see a first
        // session and send a duplicate install event.
        String installDate = EMMAUtils.dateToString(date);
        dataController.applyInstallDate(EMMAUtils.dateToString(date));
        Map<String, String> params = new HashMap<>();
        params.put("e_install_date", installDate);
        params.put("e_auto_event_type", "e_install_event");
        try {
            // Referrer parameters are optional. If there are none, or they fail to parse, the
            // event is still sent with just the install date and type. A referrer key named like
            // one of the two fixed keys replaces that fixed value.
            Map<String, String> referrerParams = referrerController.getCurrentReferrerParams();
            if (referrerParams != null) {
                for (Map.Entry<String, String> entry : referrerParams.entrySet()) {
                    params.put(entry.getKey(), entry.getValue());
                }
            }
        } catch (NoReferrerFoundException e) {
            EMMALog.v("No referrer in this session");
        } catch (Exception e) {
            EMMALog.e("Error parsing referrer parameters");
        }
        getEventController().trackEvent("emma_auto_event", params, false);
    }

    /**
     * check delegate methods for initialising the process of calling them
     */
    public void checkDelegateMethods() {
        // Each of these calls passes stored information to the current activity, if that activity
        // implements the matching callback interface.
        getDeviceController().getUserInfo();
        getDataController().getUserID();
        getPushController().getNotificationInfo();
        getPushController().getPushToken();
    }

    /**
     * app controller
     *
     * @return
     */
    public EMMAAppController getAppController() {
        return appController;
    }

    /**
     * application context
     *
     * @return
     */
    public Context getApplicationContext() {
        return appContext;
    }

    /**
     * attribution controller
     *
     * @return
     */
    public EMMAAttributionController getAttributionController() {
        return attributionController;
    }

    /**
     * campaign controller
     *
     * @return
     */
    public EMMACampaignController getCampaignController() {
        return campaignController;
    }

    /**
     * coupons
     *
     * @return coupons controller
     */
    public EMMACouponsController getCouponsController() {
        return campaignController.getCouponsController();
    }

    /**
     * current activity
     *
     * @return
     */
    public Activity getCurrentActivity() {
        // This may be null before any activity has been set.
        return currentActivity;
    }

    /**
     * data controller
     *
     * @return
     */
    public EMMADataController getDataController() {
        return dataController;
    }

    /**
     * returns EMMADevice from deviceController
     *
     * @return EMMADevice
     */
    public EMMADevice getDevice() {
        return getDeviceController().getCurrentDevice();
    }

    /**
     * device controller
     *
     * @return
     */
    public EMMADeviceController getDeviceController() {
        return deviceController;
    }

    /**
     * internal event controller
     *
     * @return
     */
    public EMMAEventController getEventController() {
        return eventController;
    }

    public EMMAInAppPluginController getInAppPluginController() {
        return inAppPluginController;
    }

    /**
     * queue operations controller
     *
     * @return
     */
    public EMMAOperationQueue getOperationQueue() {
        return emmaOperationQueue;
    }

    /**
     * order controller
     *
     * @return
     */
    public EMMAOrderController getOrderController() {
        return orderController;
    }

    /**
     * permission controller
     *
     * @return
     */
    public EMMAPermissionsController getPermissionsController() {
        return permissionsController;
    }

    /**
     * gets app push notifications properties
     *
     * @return EMMAPushController
     */
    public EMMAPushController getPushController() {
        return pushController;
    }

    /**
     * Install Referrer controller
     *
     * @return
     */
    public EMMAInstallReferrerController getReferrerController() {
        return referrerController;
    }

    /**
     * session controller
     *
     * @return
     */
    public EMMASessionController getSessionController() {
        return sessionController;
    }

    public List<Class> getSystemActivities() {
        return systemActivities;
    }

    /**
     * user controller
     *
     * @return
     */
    public EMMAUserController getUserController() {
        return userController;
    }

    /**
     * web service controller
     *
     * @return
     */
    public EMMAWebServiceController getWebServiceController() {
        return webServiceController;
    }

    /**
     * Called when the device id is obtained
     * Once we got id_device and parameters, we send the update user info call and send auto_install event
     */
    public void onObtainedDeviceId() {
        // The device info is refreshed and queued operations are flushed first, so the user update
        // and install event below go out with the new device id.
        onDeviceInfoUpdated();

        userController.updateUser(true);
        // A background session still updates the user, but it never reports a session start and
        // never sends the install event.
        if (!backgroundSession) {
            if (null != sessionStartListener) {
                EMMALog.d("Executed session started listener");
                sessionStartListener.onSessionStarted();
            }

            if (isFirstSession()) {
                sendInstallAutoEvent(new Date());
            }
        }
    }

    /**
     * This is set from outside through setCurrentActivity, for example by the lifecycle callbacks
     * registered in startSession.
     */
    private Activity currentActivity;

    /**
     * Sets the current activity
     *
     * @param currentActivity
     */
    public void setCurrentActivity(Activity currentActivity) {
        this.currentActivity = currentActivity;
    }

    /**
     * Sets the {@link EMMASessionStartListener} executed when a session starts
     *
     * @param sessionStartListener Session Start Listener
     */
    public void setSessionStartListener(EMMASessionStartListener sessionStartListener) {
        this.sessionStartListener = sessionStartListener;
    }

    /**
     * Shows the campaign if it is not null
     *
     * @param campaign
     */
    public void showCampaign(EMMACampaign campaign) {
        // A null campaign is ignored. Any failure while showing a campaign is logged and never
        // reaches the caller.
        if (campaign != null) {
            try {
                campaignController.show(campaign);
            } catch (Exception e) {
                EMMALog.e("Error on campaign show " + campaign.getCampaignID() + " " + campaign.getType(), e);
            }
        }
    }

    /**
     * Starts the session and registers the activity lifecycle callbacks
     */
    public void startSession() {
        // The flag is reset before the id is requested, because onObtainedDeviceId reads it when
        // the id arrives.
        backgroundSession = false;
        EMMALog.d("Starting EMMA session:" + EMMAConfig.getInstance(appContext).getSessionKey());
        //Comienza la sesión que mantendrá la ejecución de la aplicación con la plataforma
        getDeviceController().obtainDeviceId();
        // Callbacks registered by an earlier call, here or on an earlier controller, are replaced,
        // so a second call adds no duplicate.
        registerActivityLifecycleCallbacks();
    }

    public void startSessionBackground() {
        // A background session does not register lifecycle callbacks, so the current activity is
        // not tracked.
        backgroundSession = true;

        EMMALog.d("Starting EMMA session:" + EMMAConfig.getInstance(appContext).getSessionKey() + "in background");
        //Comienza la sesión que mantendrá la ejecución de la aplicación con la plataforma
        getDeviceController().obtainDeviceId();
    }


}
