package io.emma.android.exceptions;

/**
 * No install referrer has been received in this process.
 */
public class NoReferrerFoundException extends Exception {
    /**
     * It carries no message, so the type alone tells the caller what failed.
     */
    public NoReferrerFoundException() {
        super();
    }
}
