/*
 * Models how a click is recognised: it maps the raw type string read by Gson to an enum, and a tap
 * mode is the default.
 */
package io.emma.android.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

class EMMAClickMode(@SerializedName("type") val rawType: String, val ctaUrl: String?) :
    Serializable {

    val type: Type
        get() {
            // Unknown or empty strings fall to TAP, and the match is case-sensitive, so "deeplink"
            // gives DEEPLINK while "DeepLink" gives TAP.
            var mode = Type.stringToEnum(rawType)
            try {
                mode = Type.valueOf(mode.name)
            } catch (e: Exception) {

            }

            return mode
        }

    enum class Type {
        TAP,
        DEEPLINK,
        CUSTOM_URL,
        CHANGE_URL;

        companion object {

            fun stringToEnum(value: String): Type {
                return when (value) {
                    "deeplink" -> DEEPLINK
                    "changeUrl" -> CHANGE_URL
                    "customUrl" -> CUSTOM_URL
                    else -> TAP
                }
            }
        }
    }

    companion object {
        @JvmStatic
        val default: EMMAClickMode
            get() = EMMAClickMode("tap", null)
    }
}
