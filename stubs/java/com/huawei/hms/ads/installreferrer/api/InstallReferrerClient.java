package com.huawei.hms.ads.installreferrer.api;

import android.content.Context;

/**
 * Stand-in for Huawei's install referrer client (not served here). The app store that answers it
 * is not rebuilt, so a connection always reports the service unavailable and there are no
 * details to read.
 */
public class InstallReferrerClient {
    public static final int SERVICE_UNAVAILABLE = 1;

    private InstallReferrerClient() {
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public void startConnection(InstallReferrerStateListener listener) {
        listener.onInstallReferrerSetupFinished(SERVICE_UNAVAILABLE);
    }

    public void endConnection() {
    }

    public ReferrerDetails getInstallReferrer() {
        throw new IllegalStateException("Not connected to the app store");
    }

    public static class Builder {
        public InstallReferrerClient build() {
            return new InstallReferrerClient();
        }
    }
}
