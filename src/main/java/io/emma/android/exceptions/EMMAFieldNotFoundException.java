package io.emma.android.exceptions;

/**
 * A native ad has no field of the given name.
 */
public class EMMAFieldNotFoundException extends Exception {
    /**
     * This is a checked exception, so callers reading ad fields must catch or declare it.
     */
    public EMMAFieldNotFoundException(String message) {
        super(message);
    }
}
