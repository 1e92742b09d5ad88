/*
 * Static log helpers; each one writes to android.util.Log under a single tag, and none of them
 * reads level.
 */
package io.emma.android.utils

import android.util.Log

/**
 * The SDK's log, under the tag "eMMa". At level 2 (verbose) the HTTP bodies are logged as well.
 */
object EMMALog {
    private const val TAG = "eMMa"

    @JvmStatic
    var level: Int = 1

    @JvmStatic
    fun d(message: String?) {
        // toString turns a null message into the text "null" instead of passing null on.
        Log.d(TAG, message.toString())
    }

    @JvmStatic
    fun i(message: String?) {
        Log.i(TAG, message.toString())
    }

    @JvmStatic
    fun v(message: String?) {
        Log.v(TAG, message.toString())
    }

    @JvmStatic
    fun v(message: String?, throwable: Throwable?) {
        // The overloads that take a throwable pass the message as it is, null included, along with
        // the stack trace.
        Log.v(TAG, message, throwable)
    }

    @JvmStatic
    fun w(message: String?) {
        Log.w(TAG, message.toString())
    }

    @JvmStatic
    fun w(message: String?, throwable: Throwable?) {
        Log.w(TAG, message, throwable)
    }

    @JvmStatic
    fun e(message: String?) {
        Log.e(TAG, message.toString())
    }

    @JvmStatic
    fun e(throwable: Throwable?) {
        // Logs the throwable's message as the text, or "null" when the throwable or its message is
        // null.
        Log.e(TAG, throwable?.message.toString(), throwable)
    }

    @JvmStatic
    fun e(message: String?, throwable: Throwable?) {
        Log.e(TAG, message, throwable)
    }
}
