package io.emma.android.controllers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * Class to handle EMMA Server keys used to communicate with our app
 */
public class EMMAKeysController {

    /**
     * Shared by every instance; the private constructor replaces this list, so keys added through
     * addReservedKeys before the singleton exists are lost when it is created.
     */
    private static ArrayList<String> reservedStrings = new ArrayList<>();

    /** keys bucket to store server key and their value */
    private HashMap<ServerKey, String> serverKeysBucket = new HashMap<>();

    /** Error EMMA Server Key Not Found */
    private class ServerKeyNotFound extends Exception {};

    /**
     * Get Key value for the given ServerKey
     * @param key to look for
     * @return value for key passed
     */
    public static String get(ServerKey key){
        // Returns null when the key has no mapped value, because getKey does not throw.
        return EMMAKeysController.getInstance().getKey(key);
    }

    /** Singleton instance */
    private static EMMAKeysController INSTANCE;
    /**
     * EMMA keys controller instance access
     * @return instance
     */
    public static EMMAKeysController getInstance(){
        // Lazy creation with no synchronization: two threads calling this at the same moment could
        // each build an instance, and each constructor resets the reserved list.
        if(INSTANCE == null){
            INSTANCE = new EMMAKeysController();
        }
        return INSTANCE;
    }

    /**
     * Set a Key-Value in the bucket, replacing any previous value
     * @param key to set
     * @param value for key to set
     */
    private void setKey(ServerKey key, String value){
        // HashMap.put replaces the old value, so a key set twice keeps only its last value.
        serverKeysBucket.put(key, value);
    }

    /**
     * adds Reserved keys
     * @param keys list of keys to reserve
     */
    public void addReservedKeys(List<String> keys) {
        // Appends without checking for duplicates; a repeated string adds a second entry, which
        // isReservedKey handles the same way.
        reservedStrings.addAll(keys);
    }

    /**
     * Get Key Value for the given ServerKey,
     * or null if key not found
     * @param key the key
     * @return null or the value of given key
     */
    public String getKey(ServerKey key){
        // Null means either that the key was never set or that its value was set to null.
        return serverKeysBucket.get(key);
    }

    /**
     * Get Key Value for the given ServerKey
     * or throws exception if no key found
     * @param key the key
     * @return the value of given key
     * @throws ServerKeyNotFound if key is not in bucket or no bucket
     */
    public String getKeyValue(ServerKey key) throws ServerKeyNotFound{
        // Checked before containsKey so the lookup never dereferences a null map.
        if(serverKeysBucket == null){
            throw new ServerKeyNotFound();
        }
        if (!serverKeysBucket.containsKey(key)){
            throw new ServerKeyNotFound();
        }
        return serverKeysBucket.get(key);
    }

    /**
     *  Initializes our SERVER KEYS VALUES hashmap, with Server Key as Key
     */
    public void initServerKeys() {
        // The strings on the left of the divider below are the names the server expects; a changed
        // spelling changes what goes over the wire.
        setKey(ServerKey.UDID, "udid");
        setKey(ServerKey.UDID_TYPE, "udid_type");
        setKey(ServerKey.DEVICE, "device");
        setKey(ServerKey.EVENT_NAME, "eventName");
        setKey(ServerKey.LATITUDE, "latitude");
        setKey(ServerKey.LONGITUDE, "longitude");
        setKey(ServerKey.CUSTOMER_ID, "customerid");
        setKey(ServerKey.TRACKEVENT, "trackevent");
        setKey(ServerKey.EMAIL, "email");
        setKey(ServerKey.FIRSTLOGIN, "firstlogin");
        setKey(ServerKey.MAIL, "mail");
        setKey(ServerKey.USERID, "userId");
        // The language key carries an emma_ prefix even though it sits with the server keys.
        setKey(ServerKey.LANGUAGE, "emma_accept_language");
        setKey(ServerKey.LOGIN, "login");
        setKey(ServerKey.EXTRAS, "extras");
        setKey(ServerKey.NEWREGISTER, "newregister");
        setKey(ServerKey.REGISTER, "register");
        setKey(ServerKey.PUSHID, "pushId");
        setKey(ServerKey.PUSH_ACTION_ID, "actionId");
        setKey(ServerKey.ADDPURCHASE, "addpurchase");
        setKey(ServerKey.ORDER_ID, "orderid");
        setKey(ServerKey.ESTADO, "estado");
        setKey(ServerKey.UPDATEPURCHASE, "updatepurchase");
        setKey(ServerKey.CHECKWEBVIEW, "checkwebview");
        setKey(ServerKey.CUSTOMBUTTONWEBVIEW, "customButtonWebView");
        setKey(ServerKey.VIEWLAYOUT, "viewLayout");
        setKey(ServerKey.WEBVIEWPARAMS, "webviewParams");
        setKey(ServerKey.CHECKTABBAR, "checktabbar");
        setKey(ServerKey.TABHOST, "tabHost");
        setKey(ServerKey.FORFRAGMENT, "forFragment");
        setKey(ServerKey.TABSPEC, "tabSpec");
        setKey(ServerKey.ONBACK, "onBack");
        setKey(ServerKey.TOPBAR, "topBar");
        setKey(ServerKey.CHECKADBALL, "checkadball");
        setKey(ServerKey.CHECKBANNER, "checkbanner");
        setKey(ServerKey.CUSTOMBUTTONBANNER, "customButtonBanner");
        setKey(ServerKey.TOPMARGINY, "topMarginY");
        setKey(ServerKey.BOTTOMMARGINY, "bottomMarginY");
        setKey(ServerKey.TOKEN, "token");
        setKey(ServerKey.TOKEN_TYPE, "token_type");
        setKey(ServerKey.GCMENABLED, "gcmenabled");
        setKey(ServerKey.APP_VERSION, "app_version");
        setKey(ServerKey.OS_VERSION, "os_version");
        setKey(ServerKey.OS_BUILD, "os_build");
        setKey(ServerKey.NEWUSER, "newuser");
        setKey(ServerKey.NEWUSER_INFO, "newUser");
        setKey(ServerKey.UPDATEUSER, "updateuser");
        setKey(ServerKey.LASTPUSHNOTIFICATION, "getlastpushnotification");
        // PUSHID is already set above with the same value, so this line changes nothing.
        setKey(ServerKey.PUSHID, "pushId");
        setKey(ServerKey.SETVIEWED, "setviewed");
        setKey(ServerKey.GCMPROJECTID, "getgcmprojectid");
        setKey(ServerKey.OS, "os");
        setKey(ServerKey.DELETETOKEN, "deletetoken");
        setKey(ServerKey.CHECKCOUPONS, "checkcoupons");
        setKey(ServerKey.REDEEMCOUPON, "redeemcoupon");
        setKey(ServerKey.CANCELCOUPON, "cancelcoupon");
        setKey(ServerKey.GETCOUPON, "getcoupon");
        setKey(ServerKey.GETCOUPONVALIDREDEEMS, "getcouponvalidredeems");
        setKey(ServerKey.CHECKTEXTBANNER, "checktextbanner");

        //EMMASDK KEY's, NON SERVER KEYS
        setKey(ServerKey.START_SESSION, "emma_start_session");
        // From here on, values are SDK-side names and not server fields. Most of them carry the
        // emma_ prefix, but some, such as referrer_source, eid, attributes and retrieve_config, do
        // not.
        setKey(ServerKey.DEVICE_ID, "emma_device_id");
        setKey(ServerKey.TIMESTAMP, "emma_timestamp");
        setKey(ServerKey.CITY, "emma_city");
        setKey(ServerKey.COUNTRY, "emma_country");
        setKey(ServerKey.STATE, "emma_state");
        setKey(ServerKey.GEOLOCATION, "emma_geolocation");
        setKey(ServerKey.WEBVIEW_LABEL, "emma_webview_label");
        setKey(ServerKey.ADBALL_LABEL, "emma_adball_label");
        setKey(ServerKey.BANNER_LABEL, "emma_banner_label");
        setKey(ServerKey.SDKBUILD, "emma_build");
        setKey(ServerKey.CARRIER, "emma_carrier");
        setKey(ServerKey.CONNECTION, "emma_connection");
        setKey(ServerKey.REFERER_ID, "emma_referrer_id");
        setKey(ServerKey.UTM_TERM, "emma_utm_term");
        setKey(ServerKey.UTM_CONTENT, "emma_utm_content");
        setKey(ServerKey.UTM_SOURCE, "emma_utm_source");
        setKey(ServerKey.INSTALL_CLICK_TIMESTAMP, "emma_referrer_click_timestamp");
        setKey(ServerKey.INSTALL_BEGIN_TIMESTAMP, "emma_install_begin_timestamp");
        setKey(ServerKey.REFERRER_SOURCE, "referrer_source");
        setKey(ServerKey.RETRIEVE_USER_INFO, "emma_retrieve");
        setKey(ServerKey.TIMEZONE, "emma_timezone_name");
        setKey(ServerKey.SESSION_TIME, "e_session_time");
        setKey(ServerKey.SDKUSERID, "eid");
        setKey(ServerKey.COUPON_ID, "emma_coupon_id");
        setKey(ServerKey.CANCELCOUNT, "emma_cancel_count");
        // The LOGTAG value is a tag rather than a field name.
        setKey(ServerKey.LOGTAG, "eMMa");
        setKey(ServerKey.STRIP_LABEL, "emma_strip_label");
        setKey(ServerKey.COMMUNICATION_ID, "emma_communication_id");
        setKey(ServerKey.CAMPAIGN_ID, "emma_campaign_id");
        setKey(ServerKey.EVENT_ATTRIBUTES, "attributes");
        setKey(ServerKey.RETRIEVE_CONFIG, "retrieve_config");
        setKey(ServerKey.EMMA_RULES, "emma_rules");
        setKey(ServerKey.EMMA_IMPRESSION_DELEGATE, "emma_impression_delegate");

        // Native ad keys have no emma_ prefix and use plain names, so they could collide with
        // other plain names in the same payload.
        setKey(ServerKey.NATIVEAD_TEMPLATE_ID,"template_id");
        setKey(ServerKey.NATIVEAD_LABEL,"native_ad_label");
        setKey(ServerKey.NATIVEAD_BATCH,"batch");
    }

    /**
     *  An enumerator to handle Server keys used in our server.
     *  IMPORTANT:
     *  every server key is assigned with its correspondent name on Server Side
     *  but for every key that is NON a Server Key, its value has been set as we want
     */
    public enum ServerKey {

        /**
         * Declaration order does not matter to the bucket, because values are assigned by name in
         * initServerKeys. An enum constant without a setKey call gets null from getKey.
         */
        START_SESSION,
        UDID,
        UDID_TYPE,
        DEVICE_ID,
        DEVICE,
        EVENT_NAME,
        TIMESTAMP,
        LATITUDE,
        LONGITUDE,
        CUSTOMER_ID,
        CITY,
        COUNTRY,
        STATE,
        GEOLOCATION,
        TRACKEVENT,
        EMAIL,
        MAIL,
        FIRSTLOGIN,
        USERID,
        LANGUAGE,
        LOGIN,
        EXTRAS,
        NEWREGISTER,
        REGISTER,
        PUSHID,
        PUSH_ACTION_ID,
        ADDPURCHASE,
        ORDER_ID,
        ESTADO,
        UPDATEPURCHASE,
        WEBVIEW_LABEL,
        CHECKWEBVIEW,
        CUSTOMBUTTONWEBVIEW,
        VIEWLAYOUT,
        WEBVIEWPARAMS,
        CHECKTABBAR,
        TABHOST,
        FORFRAGMENT,
        TABSPEC,
        ONBACK,
        TOPBAR,
        CHECKADBALL,
        ADBALL_LABEL,
        BANNER_LABEL,
        CHECKBANNER,
        CUSTOMBUTTONBANNER,
        TOPMARGINY,
        BOTTOMMARGINY,
        TOKEN,
        TOKEN_TYPE,
        GCMENABLED,
        APP_VERSION,
        OS_VERSION,
        OS_BUILD,
        SDKBUILD,
        CARRIER,
        CONNECTION,
        REFERER_ID,
        UTM_TERM,
        UTM_CONTENT,
        UTM_SOURCE,
        INSTALL_CLICK_TIMESTAMP,
        INSTALL_BEGIN_TIMESTAMP,
        REFERRER_SOURCE,
        RETRIEVE_USER_INFO,
        NEWUSER,
        NEWUSER_INFO,
        TIMEZONE,
        SESSION_TIME,
        UPDATEUSER,
        LASTPUSHNOTIFICATION,
        SETVIEWED,
        GCMPROJECTID,
        OS,
        DELETETOKEN,
        SDKUSERID,
        CHECKCOUPONS,
        COUPON_ID,
        REDEEMCOUPON,
        CANCELCOUNT,
        CANCELCOUPON,
        GETCOUPON,
        LOGTAG,
        GETCOUPONVALIDREDEEMS,
        CHECKTEXTBANNER,
        STRIP_LABEL,
        CAMPAIGN_ID,
        COMMUNICATION_ID,
        EVENT_ATTRIBUTES,
        RETRIEVE_CONFIG,
        EMMA_RULES,
        NATIVEAD_TEMPLATE_ID,
        NATIVEAD_LABEL,
        NATIVEAD_BATCH,
        EMMA_IMPRESSION_DELEGATE
    }

    /**
     * Checks whether the given key is one of the reserved keys
     * @param reservedKey to check if is reserved
     * @return true if is reserved, false if not
     */
    public boolean isReservedKey(String reservedKey){
        // Linear, case-sensitive scan: "userId" and "userID" both match only because each is
        // listed separately. A null argument throws NullPointerException on the first element, but
        // returns false when the list is empty.
        for (String keyName : reservedStrings){
            if (reservedKey.equals(keyName)){
                return true;
            }
        }
        return false;
    }

    /**
     * Constructor of Server Keys
     */
    private EMMAKeysController(){
        // Runs on every construction and replaces the static list, so any keys reserved earlier
        // are discarded.
        reservedStrings = new ArrayList<>(Arrays.asList(
                "gcmenabled", "operation", "apiUser", "apiKey", "androidid", "email", "customerid", "token",
                "device", "app_version", "os_version", "mktc", "udid", "fastdove_id", "login", "id", "created_at", "updated_at",
                "registred_at", "first_login", "last_login", "user_extras_id", "cupon", "price", "order_id", "orderid", "json",
                "estado", "userid", "userID", "userId", "user_id", "product_name", "product_id", "quantity", "rated", "osVersion",
                "udid_type", "token_type", "eid", "actionId"));
        // Must run after the list is built so that the bucket exists as soon as getInstance
        // returns.
        initServerKeys();
    }
}
