/*
 * Keeps the SDK settings in a private SharedPreferences file. The static saveConfig writes a whole
 * Configuration at once, and the single shared instance reads values back, supplying defaults for
 * missing keys. The individual save methods overwrite one key each. Every write uses apply, so it
 * shows at once in later reads through the same preferences but reaches disk asynchronously. The
 * static BASE_URL field is updated in memory alongside the stored base URL.
 */
package io.emma.android.controllers;

import android.content.Context;
import android.content.SharedPreferences;

import io.emma.android.EMMA;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class EMMAConfig {

    public final static String SDK_VERSION = "4.12.1";
    public final static int SDK_BUILD = 144;
    /**
     * Mutable and changed by saveConfig and saveBaseUrl; getAPIUrl reads the stored preference
     * rather than this field.
     */
    public static String BASE_URL = "https://api.emma.io/ws/";

    private static final boolean DEFAULT_TRACK_SCREEN_EVENTS = false;
    /**
     * Returned by getQueueTime when no queue time has been saved.
     */
    private final int DEFAULT_QUEUE_TIME = 10;

    private final static Object lock = new Object();
    /**
     * Volatile so that a thread reading INSTANCE sees the fully constructed object once another
     * thread has assigned it.
     */
    private static volatile EMMAConfig INSTANCE;


    private final SharedPreferences configPreferences;

    private EMMAConfig(Context context) {
        configPreferences = context.getSharedPreferences("EMMA_configuration_preferences",
                Context.MODE_PRIVATE);
    }

    /**
     * Only the first caller's context is used to open the preferences; contexts passed on later
     * calls are ignored. The method also locks the class, so the inner lock adds no further
     * exclusion.
     */
    public static synchronized EMMAConfig getInstance(Context context) {
        synchronized (lock) {
            if (INSTANCE == null) {
                INSTANCE = new EMMAConfig(context);
            }
        }
        return INSTANCE;
    }

    /**
     * Returns null when no set has ever been saved. The array follows the stored set's iteration
     * order, not the original order, and duplicates have already been collapsed.
     */
    private String[] loadCustomPowlinkDomains() {
        Set<String> userPowlinks = configPreferences.getStringSet("configuration_powlink_domains",
                null);

        if (userPowlinks != null) {
            return userPowlinks.toArray(new String[userPowlinks.size()]);
        }
        return null;
    }

    private String[] loadCustomShortPowlinkDomains() {
        // This key must match the one written by saveConfig and saveShortPowlinkDomains, or reads
        // would always return null.
        Set<String> userShortPowlinks = configPreferences.getStringSet("configurations_short_powlink_domains",
                null);

        if (userShortPowlinks != null) {
            return userShortPowlinks.toArray(new String[userShortPowlinks.size()]);
        }
        return null;
    }

    /**
     * Static and opens the same preferences file directly, so it works before getInstance is
     * called. The base URL is always written: the configured one, or else the current BASE_URL.
     * Queue time, domain lists and the families flag are written only when non-null, so earlier
     * stored values survive. Session key, API user and API key are written even when null.
     */
    public static void saveConfig(Context context, EMMA.Configuration configuration) {
        SharedPreferences.Editor prefsEditor = context.getSharedPreferences("EMMA_configuration_preferences",
                Context.MODE_PRIVATE).edit();

        if (configuration.getUrlBase() != null) {
            BASE_URL = configuration.getUrlBase();
        }
        prefsEditor.putString("configuration_base_url", BASE_URL);

        if (configuration.getQueueTime() != null) {
            prefsEditor.putInt("configuration_queue_time", configuration.getQueueTime());
        }

        String sessionKey = configuration.getSessionKey();
        String apiKey = configuration.getApiKey();
        String apiUser = configuration.getApiUser();
        prefsEditor.putString("configuration_session_key", sessionKey);
        prefsEditor.putString("configuration_api_user", apiUser);
        prefsEditor.putString("configuration_api_key", apiKey);

        if (configuration.getPowlinkDomains() != null) {
            String[] powlinksArray = configuration.getPowlinkDomains();
            prefsEditor.putStringSet("configuration_powlink_domains",
                    new HashSet<>(Arrays.asList(powlinksArray)));
        }

        // Example: a null trackScreenEvents stores false, overwriting any true value saved earlier
        // by saveTrackScreenEvents.
        prefsEditor.putBoolean("configuration_track_screen_events", configuration.trackScreenEvents() != null
                ? configuration.trackScreenEvents()
                : DEFAULT_TRACK_SCREEN_EVENTS);

        if (configuration.getShortPowlinkDomains() != null) {
            String[] shortPowlinksArray = configuration.getShortPowlinkDomains();
            prefsEditor.putStringSet("configurations_short_powlink_domains",
                    new HashSet<>(Arrays.asList(shortPowlinksArray)));
        }

        if (configuration.isFamiliesPolicyTreatmentActive() != null) {
            prefsEditor.putBoolean("configuration_families_policy_treatment",
                    configuration.isFamiliesPolicyTreatmentActive());
        }

        prefsEditor.apply();
    }

    /**
     * The fallback here is used when no base URL has been stored, which can differ from a BASE_URL
     * changed in memory.
     */
    public String getAPIUrl() {
        return configPreferences.getString("configuration_base_url",
                "https://api.emma.io/ws/");
    }

    public String getApiKey() {
        return configPreferences.getString("configuration_api_key", null);
    }

    public String getApiUser() {
        return configPreferences.getString("configuration_api_user", null);
    }

    public String[] getPowlinkDomains() {
        return loadCustomPowlinkDomains();
    }

    /**
     * Falls back to 10 when saveConfig was never given a queue time.
     */
    public int getQueueTime() {
        return configPreferences.getInt("configuration_queue_time",
                DEFAULT_QUEUE_TIME);
    }

    public int getSDKBuild() {
        return SDK_BUILD;
    }

    public String getSDKVersion() {
        return SDK_VERSION;
    }

    public String getSessionKey() {
        return configPreferences.getString("configuration_session_key", null);
    }

    public String[] getShortPowlinkDomains() {
        return loadCustomShortPowlinkDomains();
    }

    public boolean isFamiliesPolicyTreatmentActive() {
        return configPreferences.getBoolean("configuration_families_policy_treatment",
                false);
    }

    /**
     * Written only by saveUserTracking; saveConfig never touches this key, so a Configuration
     * cannot reset it.
     */
    public boolean isUserTrackingDisabled() {
        return configPreferences.getBoolean("configuration_emma_disabled_user_tracking",
                false);
    }

    public void saveBaseUrl(String baseUrl) {
        BASE_URL = baseUrl;
        SharedPreferences.Editor prefsEditor = configPreferences.edit();
        prefsEditor.putString("configuration_base_url", baseUrl);
        prefsEditor.apply();
    }

    public void saveFamiliesPolicyTreatment(boolean isFamiliesPolicyTreatment) {
        SharedPreferences.Editor prefsEditor = configPreferences.edit();
        prefsEditor.putBoolean("configuration_families_policy_treatment",
                isFamiliesPolicyTreatment);
        prefsEditor.apply();
    }

    /**
     * Replaces the whole stored set rather than merging; an empty argument list stores an empty
     * set, so later reads return an empty array instead of null.
     */
    public void savePowlinkDomains(String... powlinkDomains) {
        SharedPreferences.Editor prefsEditor = configPreferences.edit();
        prefsEditor.putStringSet("configuration_powlink_domains",
                new HashSet<>(Arrays.asList(powlinkDomains)));
        prefsEditor.apply();
    }

    public void saveShortPowlinkDomains(String... powlinkDomains) {
        SharedPreferences.Editor prefsEditor = configPreferences.edit();
        prefsEditor.putStringSet("configurations_short_powlink_domains",
                new HashSet<>(Arrays.asList(powlinkDomains)));
        prefsEditor.apply();
    }

    /**
     * Overrides the value saveConfig stored, until the next saveConfig call, which always rewrites
     * this key.
     */
    public void saveTrackScreenEvents(boolean value) {
        SharedPreferences.Editor prefsEditor = configPreferences.edit();
        prefsEditor.putBoolean("configuration_track_screen_events", value);
        prefsEditor.apply();
    }

    public void saveUserTracking(boolean disabledTracking) {
        SharedPreferences.Editor prefsEditor = configPreferences.edit();
        prefsEditor.putBoolean("configuration_emma_disabled_user_tracking", disabledTracking);
        prefsEditor.apply();
    }

    public boolean trackScreenEvents() {
        return configPreferences.getBoolean("configuration_track_screen_events",
                DEFAULT_TRACK_SCREEN_EVENTS);
    }
}
