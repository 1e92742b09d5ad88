package io.emma.android.enums

/**
 * Push systems a token can come from; the code is what the server receives as token_type.
 */
enum class EMMAPushType(private val code: Int) {
    FCM(1),
    HMS(2);

    /**
     * Returns the wire code, not the ordinal: FCM gives 1 and HMS gives 2.
     */
    fun get(): Int = code
}
