package com.huawei.hms.ads.installreferrer.api;

/**
 * Stand-in for Huawei's install referrer callbacks (not served here).
 */
public interface InstallReferrerStateListener {
    void onInstallReferrerSetupFinished(int responseCode);

    void onInstallReferrerServiceDisconnected();
}
