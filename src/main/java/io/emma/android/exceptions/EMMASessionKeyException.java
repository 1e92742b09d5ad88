package io.emma.android.exceptions;

/**
 * The session key is not valid.
 */
public class EMMASessionKeyException extends Exception {
    /**
     * This is a checked exception, so code using the session key must handle it.
     */
    public EMMASessionKeyException(String message) {
        super(message);
    }
}
