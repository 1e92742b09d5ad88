package io.emma.android.exceptions;

/**
 * A deep link could not be opened.
 */
public class EMMADeepLinkException extends Exception {
    /**
     * This is a checked exception, so every caller that opens a deep link must handle it.
     */
    public EMMADeepLinkException(String message) {
        super(message);
    }
}
