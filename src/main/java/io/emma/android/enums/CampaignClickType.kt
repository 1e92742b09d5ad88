/*
 * Maps campaign click types to their wire strings. toString gives the string, and fromString maps
 * it back, returning null for null or unknown input; matching is case-sensitive.
 */
package io.emma.android.enums

enum class CampaignClickType(private val type: String) {
    TAP("tap"),
    DEEPLINK("deeplink"),
    CUSTOM_URL("custom_url"),
    CHANGE_URL("url_change");

    override fun toString(): String = type

    companion object {
        @JvmStatic
        fun fromString(typeString: String?): CampaignClickType? {
            return when (typeString) {
                TAP.type -> TAP
                DEEPLINK.type -> DEEPLINK
                CUSTOM_URL.type -> CUSTOM_URL
                CHANGE_URL.type -> CHANGE_URL
                else -> null
            }
        }
    }
}
