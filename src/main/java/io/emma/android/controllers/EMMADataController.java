package io.emma.android.controllers;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import com.google.gson.Gson;
import com.google.gson.JsonElement;

import io.emma.android.data.EMMADataStoreController;
import io.emma.android.data.EMMANoBackupDataStoreController;
import io.emma.android.interfaces.EMMAUserInfoInterface;
import io.emma.android.model.AttributionCampaign;
import io.emma.android.model.EMMAInstallAttribution;
import io.emma.android.model.EMMAPushOptions;
import io.emma.android.model.internal.EMMANotification;
import io.emma.android.model.internal.EMMASoftwareInfo;
import io.emma.android.utils.EMMALog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

/**
 * @hide
 */
public class EMMADataController extends EMMABaseController {
    private String ATTRIBUTION_FILE = "attributionCampaign";
    private String ATTRIBUTION_CAMPAIGNS_FILE = "attribution_campaigns_file";
    private String INSTALL_REFERRER_DATE = "install_referrer_date";

    private EMMADataStoreController dataStoreController;

    private EMMANoBackupDataStoreController noBackupDataStoreController;

    /**
     * This constructor leaves no main controller set, so methods that call getMainController, such
     * as getEmail and getSoftwareInfo, cannot be used with an instance built this way.
     */
    public EMMADataController(Context mContext) {
        dataStoreController = new EMMADataStoreController(mContext);
        // The install date and the attribution-sent flag are kept in the no-backup store, while
        // every other value uses the regular store.
        noBackupDataStoreController = new EMMANoBackupDataStoreController(mContext);
    }

    /**
     * @param emmaController
     */
    public EMMADataController(EMMAController emmaController) {
        super(emmaController);

        dataStoreController = new EMMADataStoreController(emmaController.getApplicationContext());
        noBackupDataStoreController = new EMMANoBackupDataStoreController(emmaController.getApplicationContext());
    }


    /**
     * Stores the boolean value for the key in the shared preferences
     *
     * @param key
     * @param value
     */
    public void applyBooleanValueToKey(String key, boolean value) {
        dataStoreController.applyBooleanValueToKey(key, value);
    }

    /**
     * Stores that the install attribution has been sent
     */
    public void applyInstallAttributionAsSent() {
        noBackupDataStoreController.applyInstallAttributionAsSent();
    }

    /**
     * Stores the install date
     *
     * @param date
     */
    public void applyInstallDate(String date) {
        noBackupDataStoreController.applyInstallDate(date);
    }

    /**
     * The data is stored with shared preferences
     *
     * @param key   The key for saving the data
     * @param value The value to apply
     */
    public void applyIntValueToKey(String key, int value) {
        dataStoreController.applyIntValueToKey(key, value);
    }

    /**
     * The data is stored with shared preferences
     *
     * @param key   The key for saving the data
     * @param value The value to apply
     */
    public void applyLongValueToKey(String key, Long value) {
        dataStoreController.applyLongValueToKey(key, value);
    }

    /**
     * @param key   The key for saving the data
     * @param value The value to apply
     */
    public void applyStringValueToKey(String key, String value) {
        dataStoreController.applyStringValueToKey(key, value);
    }

    /**
     * Clears the stored push token
     */
    public void clearRegistrationId() {
        // The stored token is cleared by writing an empty string, not by removing the key, so
        // existKey still reports the key as present afterwards.
        applyStringValueToKey("dm_registration", "");
    }

    /**
     * Checks if the key is stored in the preferences
     *
     * @param key The key of the preference
     * @return whether the key exists
     */
    public boolean existKey(String key) {
        return dataStoreController.existKey(key);
    }

    /**
     * Loads the attribution campaigns
     *
     * @return A map containing attribution campaigns
     */
    @SuppressWarnings("unchecked")
    public HashMap<String, AttributionCampaign> getAttributionCampaigns() {
        // This cast is unchecked. If the file holds an object of another type, the
        // ClassCastException only appears when an element is read. If nothing is stored, a new
        // empty map is returned, which callers may change and save.
        HashMap<String, AttributionCampaign> campaignHashMap = (HashMap<String, AttributionCampaign>) dataStoreController.loadObject(ATTRIBUTION_CAMPAIGNS_FILE);
        if (campaignHashMap == null)
            return new HashMap<>();
        return campaignHashMap;
    }

    public float getAverageSessionTime() {
        return dataStoreController.getFloatValueFromKey("kAverageSessionTime_1", 0f);
    }

    /**
     * Returns the boolean value associated with the key passed as a parameter
     *
     * @param key Key of the preference to check
     * @return A boolean
     */
    public boolean getBooleanValueFromKey(String key) {
        // A null default is passed on, so what happens when the key is missing depends on the
        // store; when unboxed to boolean, a null value throws an exception.
        return getBooleanValueFromKey(key, null);
    }

    /**
     * Returns the boolean value associated with the key passed as a parameter
     *
     * @param key          Key of the preference to check
     * @param defaultValue -
     * @return A boolean
     */
    public boolean getBooleanValueFromKey(String key, Boolean defaultValue) {
        return dataStoreController.getBooleanValueFromKey(key, defaultValue);
    }

    /**
     * Get customer id
     *
     * @return the customer id, or null if undefined
     */
    public String getCustomerId() {
        String[] userMailAndID = getMainController().getDataController().getUserMailAndID();
        if (!userMailAndID[1].equals("Undefined"))
            return userMailAndID[1];
        return null;
    }

    /**
     * get the email saved as user data
     *
     * @return the user's email
     */
    public String getEmail() {
        String[] userMailAndID = getMainController().getDataController().getUserMailAndID();
        if (!userMailAndID[0].equals("Undefined"))
            return userMailAndID[0];
        return null;
    }

    /**
     * This method retrieves the stored install attribution
     *
     * @return
     */
    public EMMAInstallAttribution getInstallAttrCampaign() {
        String json = dataStoreController.getInstallAttrCampaign();
        if (json == null) {
            return null;
        }
        Gson converter = new Gson();
        // Gson builds this value straight from the stored JSON; it is stored by
        // saveInstallAttrCampaign.
        return converter.fromJson(json, EMMAInstallAttribution.class);
    }

    /**
     * Returns the int value associated with the key passed as a parameter
     *
     * @param key          Key of the preference to check
     * @param defaultValue
     * @return An int
     */
    public int getIntValueFromKey(String key, Integer defaultValue) {
        return dataStoreController.getIntValueFromKey(key, defaultValue);
    }

    /**
     * method to get the internal id of the user
     *
     * @return the id that identifies this installation
     */
    public int getInternalID() {
        return dataStoreController.getInternalID();
    }

    /**
     * Get internal user info
     *
     * @return
     */
    public String getInternalUserInfo() {
        return dataStoreController.getInternalUserInfo();
    }

    /**
     * @return The last push id stored
     */
    public String getLastPushId() {
        return dataStoreController.getStringValueFromKey("kEMMALastPushId");
    }

    /**
     * Returns the lastSentErrorTime retreived from shared preferences
     *
     * @return last sent error time
     */
    public Long getLastTimeError() {
        return dataStoreController.getLongValueFromKey("eMMa_LastTime_Key", 0L);
    }

    /**
     * Returns the long value associated with the key passed as a parameter
     *
     * @param key          Key of the preference to check
     * @param defaultValue
     * @return A long
     */
    public Long getLongValueFromKey(String key, Long defaultValue) {
        return dataStoreController.getLongValueFromKey(key, defaultValue);
    }

    public EMMANotification getNotificationData() {
        return dataStoreController.getNotificationData();
    }

    public int getNumSessions() {
        return dataStoreController.getIntValueFromKey("kNumSessions_1", 0);
    }

    /**
     * @return EMMAPushOptions data
     */
    public EMMAPushOptions getPushOptions() {
        return dataStoreController.getPushOptions();
    }

    /**
     * Gets the push token stored
     *
     * @return the stored push token
     */
    public String getPushToken() {
        return dataStoreController.getStringValueFromKey("dm_registration");
    }

    /**
     * Gets the shared preferences object that contains the data stored by the SDK
     *
     * @return a SharedPreferences instance
     */
    public SharedPreferences getSharedPreferences() {
        return dataStoreController.getSharedPreferences();
    }

    /**
     * Creates the corresponding software info for installation data
     *
     * @return SoftwareInfo object
     */
    public EMMASoftwareInfo getSoftwareInfo() {
        EMMASoftwareInfo softwareInfo = new EMMASoftwareInfo();
        String versionName;
        try {
            // If the package cannot be found, the version is reported as "Undefined" instead of
            // making the whole info object fail.
            versionName = getMainController().getApplicationContext().getPackageManager().getPackageInfo(getMainController().getApplicationContext().getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            EMMALog.e(e);
            versionName = "Undefined";
        }
        softwareInfo.setAppVersion(versionName);
        softwareInfo.setSdkBuild(String.valueOf(EMMAConfig.getInstance(getMainController().getApplicationContext()).getSDKBuild()));
        softwareInfo.setLanguage(Locale.getDefault().toString());
        return softwareInfo;
    }

    /**
     * Returns the String value associated with the key passed as a parameter
     *
     * @param key Key of the preference to check
     * @return A string
     */
    public String getStringValueFromKey(String key) {
        return getStringValueFromKey(key, null);
    }

    /**
     * Returns the String value associated with the key passed as a parameter
     *
     * @param key          Key of the preference to check
     * @param defaultValue
     * @return A string
     */
    public String getStringValueFromKey(String key, String defaultValue) {
        return dataStoreController.getStringValueFromKey(key, defaultValue);
    }

    /**
     * @return Ad id value stored in preferences
     */
    public String getUDID() {
        // If no ad id is stored, an empty string is returned rather than null.
        return getStringValueFromKey("eMMa_GoogleAID", "");
    }

    /**
     * @return Get ad id type
     */
    public String getUdidType() {
        return getStringValueFromKey("EMMAUdidType", "");
    }

    /**
     * Sends the internal id to the current activity if it implements EMMAUserInfoInterface
     */
    public void getUserID() {
        if (getMainController().getCurrentActivity() instanceof EMMAUserInfoInterface){
            ((EMMAUserInfoInterface) getMainController().getCurrentActivity()).OnGetUserID(dataStoreController.getInternalID());
        } else {
            EMMALog.d("getUserId: Activity doesn't type EMMAUserInfoInterface");
        }

    }

    /**
     * This method is used to get the user's data
     *
     * @return user information (e-mail and user ID associated).
     */
    public String[] getUserMailAndID() {
        // Missing values come back as "Undefined", so the array always has two non-null elements:
        // mail at index 0 and id at index 1.
        String mail = getStringValueFromKey("eMMa_User_Mail", "Undefined");
        String userId = getStringValueFromKey("eMMa_UserID", "Undefined");
        return new String[]{mail, userId};
    }

    public ArrayList<String> getUserPushId() {
        return dataStoreController.getUserPushId();
    }

    /**
     * this gets the install date
     *
     * @return the install date as a date stored on the preferences file
     */
    public String installDate() {
        return noBackupDataStoreController.installDate();
    }

    public boolean isInstallAttributionSent() {
        return noBackupDataStoreController.isInstallAttributionSent();
    }


    /**
     * method used to load the internalID
     */
    public boolean loadInternalID() {
        return dataStoreController.loadInternalID();
    }

    /**
     * LocalObject store management method
     *
     * @param name Object name
     * @return Loaded object
     */
    public Object loadObject(String name) {
        return dataStoreController.loadObject(name);
    }

    /**
     * Method to remove the AttributionCampaign element.
     *
     * @param campaignId Attribution campaign key
     */
    public void removeAttributionCampaign(String campaignId) {
        // This reads the stored map, changes it, and writes it back, with no lock. Two calls
        // running at the same time can overwrite each other's changes.
        Map<String, AttributionCampaign> attributionCampaigns = getAttributionCampaigns();
        attributionCampaigns.remove(campaignId);
        saveAttributionCampaigns(attributionCampaigns);
    }

    public void reset() {
        dataStoreController.reset();
    }

    public void saveAttributionCampaigns(AttributionCampaign campaign) {
        HashMap<String, AttributionCampaign> campaigns = getAttributionCampaigns();
        // Campaigns are keyed by their hash source, so saving a campaign with the same source
        // replaces the earlier one.
        campaigns.put(campaign.getHashSource(), campaign);
        dataStoreController.saveObject(ATTRIBUTION_CAMPAIGNS_FILE, campaigns);
    }

    public void saveAttributionCampaigns(Map<String, AttributionCampaign> attributionCampaigns) {
        dataStoreController.saveObject(ATTRIBUTION_CAMPAIGNS_FILE, attributionCampaigns);
    }

    /**
     * This method stores the attribution using shared preferences in Json format
     *
     * @param attribution
     */
    public void saveInstallAttrCampaign(JsonElement attribution) {
        Gson converter = new Gson();
        String json = converter.toJson(attribution);
        dataStoreController.saveInstallAttrCampaign(json);
    }

    public void saveInternalData(JSONObject serverResponse) {
        dataStoreController.saveInternalData(serverResponse);
    }

    public void saveInternalID(int internalid) {
        dataStoreController.saveInternalID(internalid);
    }

    public void saveLastPushId(String pushId) {
        applyStringValueToKey("kEMMALastPushId", pushId);
    }

    public void saveNotificationData(EMMANotification notification) {
        dataStoreController.saveNotificationData(notification);
    }


    /**
     * LocalObject store management method
     *
     * @param name   The object's name
     * @param object The object itself
     */
    public void saveObject(String name, Object object) {
        dataStoreController.saveObject(name, object);
    }

    public void savePushOptions(EMMAPushOptions options) {
        dataStoreController.savePushOptions(options);
    }

    /**
     * Stores the push token in shared preferences and overrides it if necessary
     *
     * @param pushToken push token string
     */
    public synchronized void savePushToken(String pushToken) {
        // This method is synchronized, but applyStringValueToKey is not, so writes made through
        // other methods are not ordered with this one.
        applyStringValueToKey("dm_registration", pushToken);
    }


    public void saveSessionTimeData(float averageSessionTime, int sessionCount) {
        dataStoreController.saveSessionTimeData(averageSessionTime, sessionCount);
    }

}
