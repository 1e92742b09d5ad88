/*
 * Stores app data in two places: one private SharedPreferences file, and Java-serialized objects
 * in the app's files directory. Typed get and put helpers sit over the preferences, and fixed-key
 * accessors are built on those helpers. Values are committed with apply(). Byte arrays are kept as
 * their Arrays.toString text and parsed back. Whole objects go through FileController under
 * context.getFilesDir(). A notification is marshalled to bytes and stored, then flagged pending in
 * the same preferences file.
 */
package io.emma.android.data;

import android.content.Context;
import android.content.SharedPreferences;

import io.emma.android.model.EMMAPushOptions;
import io.emma.android.model.internal.EMMANotification;
import io.emma.android.utils.EMMALog;
import io.emma.android.utils.EMMAParcelableUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class EMMADataStoreController {

    private static final String TAG = EMMADataStoreController.class.getName();
    /**
     * Opened in the constructor; saveNotificationData reopens it only if it has become null.
     */
    private SharedPreferences privateSharedPreferences;
    /**
     * Name of the preferences file, shared by the field above and the separate lookup in
     * getByteArrayValueFromKey.
     */
    private final String kEMMAFilesName = "kEMMAFilesName";
    /**
     * Used both to open the preferences and to find getFilesDir() for object files.
     */
    private Context context;

    public EMMADataStoreController(Context context) {
        this.context = context;
        privateSharedPreferences = context.getSharedPreferences(kEMMAFilesName, Context.MODE_PRIVATE);
    }

    /**
     * Each call starts its own thread, so two saves to the same file can finish in either order;
     * saveObject writes one file at a time, so their bytes do not mix.
     */
    private void saveObjectInNewThread(final String key, final Object object) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                saveObject(key, object);
            }
        }).start();
    }

    public void applyBooleanValueToKey(String key, boolean value) {
        SharedPreferences.Editor editor = privateSharedPreferences.edit();
        editor.putBoolean(key, value);
        // apply() updates the in-memory values at once and writes to disk in the background, so a
        // later get through this class already sees the new value.
        editor.apply();
    }

    public void applyByteArrayValueToKey(String key, byte[] value) {
        SharedPreferences.Editor editor = privateSharedPreferences.edit();
        // Arrays.toString produces text such as "[1, -2, 3]", which is the exact format
        // getByteArrayValueFromKey splits apart.
        editor.putString(key, Arrays.toString(value));
        editor.apply();
    }

    public void applyFloatValueToKey(String key, float value) {
        SharedPreferences.Editor editor = privateSharedPreferences.edit();
        editor.putFloat(key, value);
        editor.apply();
    }

    public void applyIntValueToKey(String key, int value) {
        SharedPreferences.Editor editor = privateSharedPreferences.edit();
        editor.putInt(key, value);
        editor.apply();
    }

    public void applyLongValueToKey(String key, Long value) {
        SharedPreferences.Editor editor = privateSharedPreferences.edit();
        // The Long is unboxed here, so callers must pass a non-null value.
        editor.putLong(key, value);
        editor.apply();
    }

    public void applyStringValueToKey(String key, String value) {
        SharedPreferences.Editor editor = privateSharedPreferences.edit();
        editor.putString(key, value);
        editor.apply();
    }

    public boolean existKey(String key) {
        return privateSharedPreferences.contains(key);
    }

    public boolean getBooleanValueFromKey(String key, Boolean defaultValue) {
        // A null default is treated as false.
        if (defaultValue == null) defaultValue = false;
        return privateSharedPreferences.getBoolean(key, defaultValue);
    }

    public byte[] getByteArrayValueFromKey(String key) {
        SharedPreferences sharedPref = context.getSharedPreferences(kEMMAFilesName, Context.MODE_PRIVATE);
        String streamValue = sharedPref.getString(key, null);

        if (streamValue != null) {
            // Worked example: "[1, -2, 3]" loses its brackets to give "1, -2, 3", splits on ", "
            // into three parts, and yields bytes {1, -2, 3}.
            String[] byteValues  = streamValue.substring(1, streamValue.length() - 1).split(", ");
            byte[] bytes = new byte[byteValues.length];

            for (int i = 0, len = bytes.length; i<len; i++) {
                bytes[i] = Byte.parseByte(byteValues[i]);
            }

            return bytes;
        } else {
            // A missing key gives an empty array rather than null; getNotificationData treats
            // length 0 as "nothing stored".
            return new byte[0];
        }
    }

    public Float getFloatValueFromKey(String key, Float defaultValue) {
        if (defaultValue == null) defaultValue = 0f;
        return privateSharedPreferences.getFloat(key, defaultValue);
    }

    public String getInstallAttrCampaign() {
        return getStringValueFromKey("EMMA_preference_attr_campaign", null);
    }

    public int getIntValueFromKey(String key, Integer defaultValue) {
        // A null default becomes -1, while getInternalID passes 0 explicitly.
        if (defaultValue == null) defaultValue = -1;
        return privateSharedPreferences.getInt(key, defaultValue);
    }

    public int getInternalID() {
        return getIntValueFromKey("eMMa_Internal_ID", 0);
    }

    public String getInternalUserInfo() {
        return getStringValueFromKey("eMMa_Internal_Data", null);
    }

    public Long getLongValueFromKey(String key, Long defaultValue) {
        if (defaultValue == null) defaultValue = 0L;
        return privateSharedPreferences.getLong(key, defaultValue);
    }

    public EMMANotification getNotificationData() {
        try {
            byte[] notificationSerialized = getByteArrayValueFromKey("EMMANotification");
            // An empty array means no notification was saved; any unmarshalling exception is
            // logged and null is returned.
            if (notificationSerialized.length > 0) {
                return EMMAParcelableUtils.unMarshall(notificationSerialized, EMMANotification.CREATOR);
            }
        } catch (Exception e) {
            EMMALog.e("Error recovering serialized notification", e);
        }
        return null;
    }

    public EMMAPushOptions getPushOptions() {
        // loadObject yields null when the file is absent or unreadable, so callers must handle
        // null options.
        return (EMMAPushOptions) loadObject("EMMA_push_options");
    }

    public SharedPreferences getSharedPreferences() {
        return privateSharedPreferences;
    }

    public String getStringValueFromKey(String key) {
        return getStringValueFromKey(key, null);
    }

    public String getStringValueFromKey(String key, String defaultValue) {
        // Because a null default is replaced by "", the one-argument overload,
        // getInstallAttrCampaign and getInternalUserInfo return "" for a missing key, not null.
        if (defaultValue == null) defaultValue = "";
        return privateSharedPreferences.getString(key, defaultValue);
    }

    public ArrayList<String> getUserPushId() {
        // Reading consumes the list: the file is deleted straight after, so a second call returns
        // null until the list is saved again.
        ArrayList<String> pushIDS = (ArrayList<String>) loadObject("eMMa_id_Push_Seen.list");
        removeFile("eMMa_id_Push_Seen.list");
        return pushIDS;
    }

    public boolean loadInternalID() {
        // True only for a stored positive id; a missing key yields -1 and so false.
        return getIntValueFromKey("eMMa_Internal_ID", -1) > 0;
    }

    public Object loadObject(String fileName) {
        return FileController.loadObject(context.getFilesDir(), fileName);
    }

    public void removeFile(String fileName) {
        FileController.removeFile(context.getFilesDir(), fileName);
    }

    public void reset() {
        // Clears every key in this preferences file but leaves the object files under
        // getFilesDir() in place.
        privateSharedPreferences.edit().clear().apply();
    }

    public void saveInstallAttrCampaign(String campaign) {
        SharedPreferences.Editor editor = privateSharedPreferences.edit();
        editor.putString("EMMA_preference_attr_campaign", campaign);
        editor.apply();
    }

    public void saveInternalData(JSONObject internalData) {
        if (internalData != null) {
            // A missing key comes back as "", which the isEmpty check below treats like no stored
            // data.
            String actualInternalData = getStringValueFromKey("eMMa_Internal_Data", null);

            try {
                JSONObject internalDataJSONObject;

                if (actualInternalData == null || actualInternalData.isEmpty()) {
                    internalDataJSONObject = new JSONObject();
                } else {
                    internalDataJSONObject = new JSONObject(actualInternalData);
                }

                // Merges the incoming keys over the stored object: stored {"a":1,"b":2} plus
                // incoming {"b":3,"c":4} gives {"a":1,"b":3,"c":4}.
                for (Iterator<String> iter = internalData.keys(); iter.hasNext(); ) {
                    String key = iter.next();
                    internalDataJSONObject.putOpt(key, internalData.opt(key));
                }

                applyStringValueToKey("eMMa_Internal_Data", internalDataJSONObject.toString());
            } catch (JSONException e) {
                EMMALog.e(e.getMessage());
            }
        }
    }

    public void saveInternalID(int internalID) {
        applyIntValueToKey("eMMa_Internal_ID", internalID);
    }

    public void saveNotificationData(EMMANotification notification) {
        if (privateSharedPreferences == null) {
            privateSharedPreferences = context.getSharedPreferences(kEMMAFilesName, Context.MODE_PRIVATE);
        }
        try {
            byte[] notificationSerialized = EMMAParcelableUtils.marshall(notification);
            applyByteArrayValueToKey("EMMANotification", notificationSerialized);
            // The pending flags are set only after the bytes were stored; if marshalling throws,
            // neither flag changes.
            applyBooleanValueToKey("EMMAPushPending", true);
            applyBooleanValueToKey("kEMMAPushOpenInterfacePending", false);
        } catch (Exception e) {
            EMMALog.e("Error saving serialized notification", e);
        }
    }

    /**
     * Synchronized on this controller, so saves made through the same instance, including
     * background ones, run one at a time.
     */
    public synchronized void saveObject(String fileName, Object object) {
        FileController.saveObject(context.getFilesDir(), fileName, object);
    }

    public void savePushOptions(EMMAPushOptions emmaPushOptions) {
        // Saved on a background thread, so a getPushOptions call made right after may still read
        // the previous file.
        saveObjectInNewThread("EMMA_push_options", emmaPushOptions);
    }

    public void saveSessionTimeData(float averageSessionTime, int numSessions) {
        // Two separate apply() calls, each committed on its own.
        applyFloatValueToKey("kAverageSessionTime_1", averageSessionTime);
        applyIntValueToKey("kNumSessions_1", numSessions);
    }
}
