package io.emma.android.interfaces;

/**
 * Called once a foreground session has started.
 */
public interface EMMASessionStartListener {
    /**
     * Takes no data, so query the SDK for session state if it is needed.
     */
    void onSessionStarted();
}
