package io.emma.android.interfaces;

/**
 * Implemented by an Activity that wants the push token.
 */
public interface EMMAPushTokenInterface {
    /**
     * The token may be FCM or HMS, and the string alone does not say which.
     */
    void onReceived(String token);
}
