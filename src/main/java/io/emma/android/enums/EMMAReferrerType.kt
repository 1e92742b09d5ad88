package io.emma.android.enums

/**
 * Install referrer source available on this device, or NONE.
 */
enum class EMMAReferrerType {
    GOOGLE,
    HUAWEI,
    /**
     * NONE lets callers report that there is no source without using null.
     */
    NONE
}
