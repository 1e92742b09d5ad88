/*
 * Collects stateless helpers for the SDK: date formatting and parsing, splitting session keys,
 * reflective checks for optional classes and methods, package and resource lookups, display
 * measurements, and network and notification status. Each function reads only its arguments and
 * the Context or Activity it is given. The object keeps no state apart from the shared date
 * pattern. The session-key helpers call isValidSessionKey first, so a key under 10 characters
 * raises EMMASessionKeyException. Most platform lookups catch their own exceptions and fall back
 * to a default such as false, null, an empty string or 19.
 */
package io.emma.android.utils

import android.app.Activity
import android.app.ActivityManager
import android.content.ComponentName
import android.content.Context
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.BitmapFactory
import android.graphics.Point
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Process
import android.util.DisplayMetrics
import android.view.WindowManager

import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailabilityLight
import com.huawei.hms.api.HuaweiApiAvailability

import io.emma.android.exceptions.EMMASessionKeyException

import java.net.HttpURLConnection
import java.net.URL
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.TimeZone
import java.util.concurrent.TimeUnit

import androidx.core.app.NotificationManagerCompat

object EMMAUtils {
    /**
     * Uses a 24-hour clock, so no AM/PM marker is needed; it is shared by dateToString's default
     * and timeStamp.
     */
    const val DATE_FORMAT = "yyyy-MM-dd HH:mm:ss"

    @JvmStatic
    fun addHoursToDate(currentDate: Date, hour: Int): Date {
        // Works in epoch milliseconds, so 3 hours adds 10,800,000 ms and a negative hour moves the
        // date back.
        val newStartDate = currentDate.time + TimeUnit.HOURS.toMillis(hour.toLong())
        return Date(newStartDate)
    }

    @JvmStatic
    fun areNotificationsEnabled(context: Context): Boolean = runCatching {
        NotificationManagerCompat.from(context).areNotificationsEnabled()
    }.getOrElse {
        EMMALog.e(it)
        true
    }

    @JvmStatic
    fun checkGooglePlayServices(context: Context?): Boolean {
        // Looking the class up by name first returns false when the library is absent, instead of
        // failing at the first reference. A null context makes !! throw NullPointerException,
        // which the catch also turns into false.
        return if (existClass("com.google.android.gms.common.GoogleApiAvailabilityLight")) {
            try {
                GoogleApiAvailabilityLight.getInstance().isGooglePlayServicesAvailable(context!!) == ConnectionResult.SUCCESS
            } catch (ex: Exception) {
                EMMALog.e(ex)
                false
            }
        } else false
    }

    @JvmStatic
    fun checkHuaweiPlayServices(context: Context?): Boolean {
        // Uses the same guard for the Huawei library, but here the context is passed through
        // unchanged, null included.
        return if (existClass("com.huawei.hms.api.HuaweiApiAvailability")) {
            try {
                HuaweiApiAvailability.getInstance()
                    .isHuaweiMobileServicesAvailable(context) == com.huawei.hms.api.ConnectionResult.SUCCESS
            } catch (ex: Exception) {
                EMMALog.e(ex)
                false
            }
        } else false
    }

    @JvmStatic
    @JvmOverloads
    fun dateToString(date: Date?, format: String? = DATE_FORMAT): String {
        // Builds a new formatter on every call, using the default locale and time zone, so no
        // SimpleDateFormat instance is shared between threads.
        val sdf = SimpleDateFormat(format)
        return sdf.format(date)
    }

    @JvmStatic
    fun existClass(className: String): Boolean {
        return try {
            // Only ClassNotFoundException is caught; other linkage errors raised while loading
            // propagate to the caller.
            Class.forName(className)
            true
        } catch (e: ClassNotFoundException) {
            false
        }
    }

    fun getActivityList(context: Context): Array<ActivityInfo>? {
        var arrayActivities: Array<ActivityInfo>?
        try {
            val pkgManager = context.packageManager
            // With GET_ACTIVITIES, packageInfo.activities lists the manifest's activities, or is
            // null when none are declared.
            val packageInfo = pkgManager.getPackageInfo(context.packageName, PackageManager.GET_ACTIVITIES)
            arrayActivities = packageInfo.activities
        } catch (e: PackageManager.NameNotFoundException) {
            arrayActivities = null
        }
        return arrayActivities
    }

    @JvmStatic
    @Throws(EMMASessionKeyException::class)
    fun getApiKeyFromSessionKey(sessionKey: String): String? {
        // The last nine characters form the API key. For the 12-character key "ABCDEFGHIJKL", the
        // key is "DEFGHIJKL". A key shorter than 10 characters throws rather than reaching the
        // null branch.
        val apiKey: String? = if (isValidSessionKey(sessionKey)) {
            sessionKey.substring(sessionKey.length - 9)
        } else null
        return apiKey
    }

    @JvmStatic
    @Throws(EMMASessionKeyException::class)
    fun getApiUserFromSessionKey(sessionKey: String): String? {
        // This is the complement of getApiKeyFromSessionKey: the user ("ABC" in that example) plus
        // the key concatenate back to the original session key.
        val apiUser: String? = if (isValidSessionKey(sessionKey)) {
            sessionKey.substring(0, sessionKey.length - 9)
        } else null
        return apiUser
    }

    @JvmStatic
    fun getApplicationLabel(context: Context): String {
        return try {
            val appResources = context.resources
            // getIdentifier returns 0 when no app_name string exists; getText(0) then throws, and
            // the catch turns that into an empty string.
            appResources.getText(
                appResources.getIdentifier(
                    "app_name",
                    "string",
                    context.packageName
                )
            ).toString()
        } catch (E: Exception) {
            ""
        }
    }

    fun getDateWithTimeZone(timeZone: String?): Date {
        // Formats the current instant as UTC wall-clock text.
        val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
        sdf.timeZone = TimeZone.getTimeZone("UTC")
        var today = Date()
        val utctime = sdf.format(today)
        // Convert formatted date to another format
        val fmt = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")

        // parse into Date
        try {
            // The text is parsed back in the default time zone. On a device at UTC+2 at 14:00
            // local, the text reads 12:00, and the returned Date is two hours earlier than now. If
            // parsing fails, the current time is kept.
            today = fmt.parse(utctime)
        } catch (e: ParseException) {
        }
        return today
    }

    @JvmStatic
    val defaultDate: Date
        get() = getDateWithTimeZone("UTC")

    fun getDrawableFromURL(context: Context, url: String?): Drawable? {
        return try {
            // A non-HTTP URL fails this cast, and a null or malformed URL fails in URL(). Both are
            // caught and return null, as does running this blocking call on the main thread.
            val connection = URL(url).openConnection() as HttpURLConnection
            connection.doInput = true
            connection.connect()
            val input = connection.inputStream
            // use closes the stream and finally disconnects even when decoding throws.
            // decodeStream returns null for data it cannot decode, and the elvis then returns
            // null.
            val myBitmap = try {
                input.use { BitmapFactory.decodeStream(it) }
            } finally {
                connection.disconnect()
            } ?: return null
            BitmapDrawable(context.resources, myBitmap)
        } catch (e: Exception) {
            null
        }
    }

    fun getProcessName(context: Context?): String? {
        val pid = Process.myPid()
        if (context == null) {
            return null
        }
        val manager: ActivityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        // Finds this process by matching pid; if no entry matches, the result is null.
        for (processInfo in manager.runningAppProcesses) {
            if (processInfo.pid == pid) {
                return processInfo.processName
            }
        }
        return null
    }

    @JvmStatic
    fun getResourceSound(c: Context, res: String?): Uri? {
        if (res == null) return null
        // getIdentifier yields 0 for an unknown raw name, so the rid > 0 test returns null instead
        // of building a URI.
        val rid = resourceRawStringToId(c, res)
        return if (rid > 0) resourceRawIntToUri(c, rid) else null
    }

    @JvmStatic
    fun getScreenHeight(ctx: Activity): Int {
        val display = ctx.windowManager.defaultDisplay
        val size = Point()
        // Display.getSize fills the Point in pixels; this takes the height.
        display.getSize(size)
        return size.y
    }

    fun getScreenSize(activity: Activity): DisplayMetrics? {
        val displayMetrics = DisplayMetrics()
        // getMetrics fills the passed object in place, so the returned value is never null despite
        // the nullable type.
        activity.windowManager.defaultDisplay.getMetrics(displayMetrics)
        return displayMetrics
    }

    @JvmStatic
    fun getScreenWidth(ctx: Activity): Int {
        val display = ctx.windowManager.defaultDisplay
        val size = Point()
        display.getSize(size)
        return size.x
    }

    @JvmStatic
    fun getTargetSdkVersion(context: Context): Int {
        // This value is returned when the package lookup throws.
        var targetVersion = 19
        try {
            val pckgName = context.packageName
            val pckgManager = context.packageManager
            val appInfo = pckgManager.getApplicationInfo(pckgName, 0)
            targetVersion = appInfo.targetSdkVersion
        } catch (e: Exception) {
            EMMALog.e(e)
        }
        return targetVersion
    }

    @JvmStatic
    val timeStamp: String
        get() {
            val date = Date()
            // Formats in the device's default time zone, unlike getDateWithTimeZone, whose text is
            // UTC.
            val sdf = SimpleDateFormat(DATE_FORMAT)
            return sdf.format(date)
        }

    @JvmStatic
    val timeZone: String
        get() {
            return TimeZone.getDefault().id
        }

    @JvmStatic
    fun hasMethod(invoker: Any, name: String?): Boolean {
        return try {
            // getMethod finds only public methods with no parameters, inherited ones included. An
            // absent method or null name throws and yields false.
            invoker.javaClass.getMethod(name)
            true
        } catch (exc: Exception) {
            false
        }
    }

    @JvmStatic
    fun isFullScreen(activity: Activity): Boolean {
        val fullFlag = WindowManager.LayoutParams.FLAG_FULLSCREEN
        // The infix and binds tighter than !=, so the masked flag bits are what gets compared with
        // zero.
        return activity.window.attributes.flags and fullFlag != 0
    }

    fun isInitialActivity(context: Context): Boolean {
        var isInitialActivity = true
        val activities = getActivityList(context)
        if (activities != null) {
            // Returns true only for exactly one declared activity. A failed lookup or an empty
            // activity list leaves the default, true.
            isInitialActivity = activities.size == 1
        }
        return isInitialActivity
    }

    fun isNetworkAvailable(context: Context): Boolean {
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val activeNetworkInfo = connectivityManager.activeNetworkInfo
        // Any active network counts here, while isOnline also requires it to be connected or
        // connecting.
        return activeNetworkInfo != null
    }

    @JvmStatic
    fun isNumeric(str: String?): Boolean {
        // Matches an optional sign, optional integer digits, an optional dot and at least one
        // final digit. "-3", "+.5" and "12.75" pass; "5.", "1e3" and "" fail.
        return str != null && str.matches("[-+]?\\d*\\.?\\d+".toRegex())
    }

    /**
     * Checks whether device is connected to a network or not.
     *
     * @return true if device is connected to network ( Wifi or Mobile data)
     */
    @JvmStatic
    fun isOnline(context: Context?): Boolean {
        if (context != null) {
            // The safe cast yields null if the service is unavailable, and the method then returns
            // false.
            val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            val netInfo = cm?.activeNetworkInfo
            return netInfo != null && netInfo.isConnectedOrConnecting
        }
        return false
    }

    /**
     * Checks whether Device is a tablet or not
     *
     * @param context activity context
     * @return true if Device is a tablet, false otherwise
     */
    @JvmStatic
    fun isTabletDevice(context: Context): Boolean {
        // Verify if device is a tablet
        if (context.resources.configuration.screenLayout
                and Configuration.SCREENLAYOUT_SIZE_MASK == Configuration.SCREENLAYOUT_SIZE_XLARGE
        ) {
            // Only reached for extra-large layouts. Here the context must be an Activity, because
            // the window manager is read from it.
            val metrics = DisplayMetrics()
            (context as Activity).windowManager.defaultDisplay.getMetrics(metrics)
            val densityDpi = metrics.densityDpi
            // Only these density buckets count. An extra-large screen at any other density returns
            // false.
            if (densityDpi == DisplayMetrics.DENSITY_DEFAULT
                || densityDpi == DisplayMetrics.DENSITY_HIGH
                || densityDpi == DisplayMetrics.DENSITY_MEDIUM
                || densityDpi == DisplayMetrics.DENSITY_TV
                || densityDpi == DisplayMetrics.DENSITY_XHIGH
                || densityDpi == DisplayMetrics.DENSITY_XXHIGH
            ) {
                return true
            }
        }
        return false
    }

    @JvmStatic
    fun isValidActivityAtRuntime(context: Activity?): Boolean = if (context == null) {
        false
    } else {
        // An activity counts as usable only while it is neither finishing nor destroyed.
        !(context.isFinishing || context.isDestroyed)
    }

    /**
     * Checks if Device has a valid session key.
     *
     * @param sessionKey eMMa session key
     * @return if Device has a valid session key
     * @throws EMMASessionKeyException if the session key is shorter than 10 chars
     */
    @Throws(EMMASessionKeyException::class)
    fun isValidSessionKey(sessionKey: String): Boolean {
        // Length 10 passes and 9 throws, so the method never returns false.
        if (sessionKey.length < 10) {
            throw EMMASessionKeyException("SessionKey must be more than 10 chars long")
        }
        return true
    }

    @JvmStatic
    inline fun <reified T : Enum<T>> safeEnumValueOf(
        type: String,
        defaultEnum: T
    ): T = try {
        // Matching is exact and case-sensitive against constant names; any unknown name returns
        // defaultEnum. Being reified lets T's class be used at runtime.
        java.lang.Enum.valueOf(T::class.java, type)
    } catch (e: Exception) {
        defaultEnum
    }

    fun generateApiKeyAndApiUserFrom(context: Context, appKey: String) {
        // Splits the key like the session-key helpers, but a short key is only logged and skipped
        // instead of throwing.
        val length = 9
        if (appKey.length < 10) {
            EMMALog.d("AppKey is not valid")
            return
        }
        val eMMa_Api_User = appKey.substring(0, appKey.length - length)
        val eMMa_Api_Key = appKey.substring(appKey.length - length)

        // apply() writes to private preferences asynchronously; reads made right after it in this
        // process still see the new values.
        val editor = context
            .getSharedPreferences("kEMMAFilesName", Context.MODE_PRIVATE).edit()
        editor.putString("eMMa_Api_User", eMMa_Api_User)
            .putString("eMMa_Api_Key", eMMa_Api_Key).apply()
    }

    fun resourceIdToString(c: Context, id: Int): String {
        // Has no catch, so an unknown id throws Resources.NotFoundException to the caller.
        return c.resources.getResourceEntryName(id)
    }

    fun resourceRawIntToUri(c: Context, id: Int): Uri? {
        if (id > 0) {
            try {
                return Uri.parse("android.resource://" + c.packageName + "/" + id)
            } catch (e: Exception) {
                EMMALog.d("Invalid sound resource id:" + id)
            }
        }
        return null
    }

    fun resourceRawStringToId(c: Context, res: String): Int {
        var id = 0
        try {
            // getIdentifier returns 0 for no match, the value getResourceSound treats as missing.
            id = c.resources.getIdentifier(res, "raw", c.packageName)
        } catch (e: Exception) {
            EMMALog.d("Invalid sound resource name: $res")
        }
        return id
    }

    fun resourceStringToId(c: Context, _str: String?): Int {
        // Returns 0 when no drawable has that name.
        return c.resources.getIdentifier(_str, "drawable", c.packageName)
    }

    @kotlin.Throws(ParseException::class)
    fun stringToDate(dateString: String?, pattern: String?): Date {
        val format = SimpleDateFormat(pattern)
        // parse uses the default locale and time zone and may stop before the end of the text. It
        // throws ParseException when the beginning does not match.
        return format.parse(dateString)
    }

    @JvmStatic
    fun substringBetween(str: String?, open: String?, close: String?): String? {
        if (null == str || open == null || close == null) return null
        val start = str.indexOf(open)

        if (start == -1) return null

        // The search for close starts after open. In "]x[y]", open "[" is found at 2, close at 4,
        // and the result is "y".
        val end = str.indexOf(close, startIndex = start.plus(open.length))

        if (end == -1) return null

        // For "a[b]c" with "[" and "]", start is 1, end is 3, and the result is "b". Adjacent
        // delimiters give "".
        return str.substring(start + open.length, end)
    }

    fun checkIfActivityIsDeclared(context: Context, target: Class<*>?): Boolean {
        val pm = context.packageManager
        return try {
            val info =
                pm.getActivityInfo(ComponentName(context, target!!), PackageManager.COMPONENT_ENABLED_STATE_DEFAULT)
            info.enabled
        } catch (ex: PackageManager.NameNotFoundException) {
            false
        }
    }

    fun convertDpToPx(c: Context, dp: Float): Float {
        val r = c.resources
        // Density is the scale relative to a 160 dpi screen, so at density 2.0, 16 dp becomes 32
        // px.
        return dp * r.displayMetrics.density
    }
}
