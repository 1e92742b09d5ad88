package io.emma.android.interfaces;

/**
 * Connection callbacks of an install referrer client, whichever store it belongs to.
 */
public interface InstallReferrerStateListenerWrapper {
    /**
     * responseCode is the store client's own code, passed on as a plain int.
     */
    void onInstallReferrerSetupFinished(int responseCode);

    void onInstallReferrerServiceDisconnected();
}
