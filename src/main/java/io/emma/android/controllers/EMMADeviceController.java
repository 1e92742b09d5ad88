package io.emma.android.controllers;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import io.emma.android.interfaces.EMMAUserInfoInterface;
import io.emma.android.model.internal.EMMAConnectionInfo;
import io.emma.android.model.internal.EMMADevice;
import io.emma.android.model.internal.EMMAFirmwareInfo;
import io.emma.android.model.internal.EMMALocationPrecision;
import io.emma.android.model.internal.EMMAUserLocationInfo;
import io.emma.android.utils.EMMALog;

import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the one device object that every request describes, and gives the device its id.
 */
public class EMMADeviceController extends EMMABaseController {

    /**
     * Stored with the id as its type, to tell a random UUID from an advertising id.
     */
    private static final String UDID_TYPE = "uuid";
    private static final String UDID_TYPE_ADVERTISING_ID = "gaid";

    private final EMMADevice device = new EMMADevice();
    private EMMALocationController locationController;

    public EMMADeviceController(EMMAController mainController) {
        super(mainController);
        // Starts with the stored id and type; obtainDeviceId replaces them later.
        device.setUUID(mainController.getDataController().getUDID());
        device.setUidType(mainController.getDataController().getUdidType());
        fillDevice();
    }

    /**
     * Always the same object; its fields are updated in place.
     */
    public EMMADevice getCurrentDevice() {
        return device;
    }

    public String getUDID() {
        return getMainController().getDataController().getUDID();
    }

    /**
     * Gives the device its stored id, or else a new one that is stored for the next sessions: the
     * Google advertising id when the families-policy treatment is off, Play services give one and
     * ad tracking is not limited, a random UUID otherwise. The id is read off the main thread and
     * the main controller is told on the main thread.
     */
    public void obtainDeviceId() {
        final EMMADataController dataController = getMainController().getDataController();
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        // A separate thread because the advertising id lookup must not run on the main thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                String udid = dataController.getUDID();
                // An empty stored id means none is stored yet; getUDID must not return null here.
                if (udid.isEmpty()) {
                    String advertisingId = EMMAConfig.getInstance(getMainController().getApplicationContext())
                            .isFamiliesPolicyTreatmentActive() ? null : readAdvertisingId();
                    udid = advertisingId != null ? advertisingId : UUID.randomUUID().toString();
                    // Stored so later sessions reuse this id instead of making a new one.
                    dataController.applyStringValueToKey("eMMa_GoogleAID", udid);
                    dataController.applyStringValueToKey("EMMAUdidType", advertisingId != null ? UDID_TYPE_ADVERTISING_ID : UDID_TYPE);
                }
                final String id = udid;
                // The device and the main controller are only touched on the main thread.
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        device.setUUID(id);
                        // Read back from storage, so an id from an earlier session keeps the type
                        // stored with it.
                        device.setUidType(dataController.getUdidType());
                        getMainController().onObtainedDeviceId();
                    }
                });
            }
        }).start();
    }

    /**
     * The Google advertising id, or null when ad tracking is limited or Play services can't give it.
     */
    private String readAdvertisingId() {
        try {
            AdvertisingIdClient.Info info = AdvertisingIdClient.getAdvertisingIdInfo(getMainController().getApplicationContext());
            // Limited ad tracking gives null, and the caller then makes a random UUID.
            return info.isLimitAdTrackingEnabled() ? null : info.getId();
        } catch (Exception e) {
            // Any failure, such as missing Play services, also falls back to a random UUID.
            EMMALog.d("No advertising id: " + e);
            return null;
        }
    }

    public void onDeviceInfoUpdated() {
        fillDevice();
    }

    private void fillDevice() {
        Context context = getMainController().getApplicationContext();
        device.setModel(Build.MODEL);
        device.setSoftwareInfo(getMainController().getDataController().getSoftwareInfo());
        device.setFirmwareInfo(new EMMAFirmwareInfo(Build.VERSION.RELEASE, Build.ID));
        // ANDROID_ID is sent as the device id, apart from the UDID.
        device.setDeviceId(Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));

        TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String carrier = telephony != null ? telephony.getNetworkOperatorName() : null;
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the connection type is null.
        NetworkInfo network = connectivity != null ? connectivity.getActiveNetworkInfo() : null;
        // An empty operator name is sent as null.
        device.setConnectionInfo(new EMMAConnectionInfo(carrier == null || carrier.isEmpty() ? null : carrier,
                network != null ? network.getTypeName() : null));
    }

    /**
     * Hands the user info the server sent to the current activity, if it implements
     * EMMAUserInfoInterface.
     */
    public void getUserInfo() {
        Activity activity = getMainController().getCurrentActivity();
        String info = getMainController().getDataController().getInternalUserInfo();
        // Nothing is handed over when no user info is stored or the activity does not implement
        // the interface.
        if (activity instanceof EMMAUserInfoInterface && info != null && !info.isEmpty()) {
            try {
                ((EMMAUserInfoInterface) activity).OnGetUserInfo(new JSONObject(info));
            } catch (JSONException e) {
                // Stored info that is not valid JSON is logged and not delivered.
                EMMALog.e(e);
            }
        }
    }

    /**
     * Adds the device's location, when known, to a request.
     */
    public void addDeviceInfoKeys(Map<String, Object> keys) {
        EMMAUserLocationInfo location = device.getLocationInfo();
        // Without a known position no location keys are added; city, state and country are added
        // only when known.
        if (location == null || location.getLocation() == null) {
            return;
        }
        keys.put(EMMAKeysController.get(EMMAKeysController.ServerKey.LATITUDE), location.getLocation().getLatitude());
        keys.put(EMMAKeysController.get(EMMAKeysController.ServerKey.LONGITUDE), location.getLocation().getLongitude());
        putIfKnown(keys, EMMAKeysController.ServerKey.CITY, location.getCity());
        putIfKnown(keys, EMMAKeysController.ServerKey.STATE, location.getState());
        putIfKnown(keys, EMMAKeysController.ServerKey.COUNTRY, location.getCountry());
    }

    private static void putIfKnown(Map<String, Object> keys, EMMAKeysController.ServerKey key, String value) {
        if (value != null) {
            keys.put(EMMAKeysController.get(key), value);
        }
    }

    /**
     * Adds the device's geolocation, when known, to a user update as one JSON value.
     */
    public void addDataToUserInfo(Map<String, Object> userInfo) throws JSONException {
        EMMAUserLocationInfo location = device.getLocationInfo();
        if (location != null && location.getLocation() != null) {
            JSONObject geolocation = new JSONObject()
                    .put("latitude", location.getLocation().getLatitude())
                    .put("longitude", location.getLocation().getLongitude());
            // A JSON string, e.g. {"latitude":40.4,"longitude":-3.7}, under one key.
            userInfo.put(EMMAKeysController.get(EMMAKeysController.ServerKey.GEOLOCATION), geolocation.toString());
        }
    }

    /**
     * Keeps the user info that the server sent with a user update.
     */
    public void processUpdateUserInfoData(JSONObject info) {
        getMainController().getDataController().saveInternalData(info);
    }

    /**
     * The location controller that trackLocation drives.
     */
    public EMMALocationController getLocationController() {
        // Made on first use, not in the constructor.
        if (locationController == null) {
            locationController = new EMMALocationController(getMainController());
        }
        return locationController;
    }

    public void trackLocation(EMMALocationPrecision precision) {
        getLocationController().startTrackingLocation(precision);
    }
}
