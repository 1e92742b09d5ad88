package io.emma.android.exceptions;

/**
 * No activity can open the deep link.
 */
public class EMMADeepLinkNotFoundException extends EMMADeepLinkException {
    /**
     * Because this is a subclass, a catch of EMMADeepLinkException also catches this case.
     */
    public EMMADeepLinkNotFoundException(String message) {
        super(message);
    }
}
