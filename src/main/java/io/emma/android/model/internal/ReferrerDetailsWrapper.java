/*
 * Holds install referrer data in one shape that does not depend on the store library, so code
 * after the fetch never touches the Google or Huawei ReferrerDetails types. Both factories copy
 * the same three values when they create the object: the referrer string and the click and
 * install-begin timestamps in seconds. There are no setters.
 */
package io.emma.android.model.internal;

import com.android.installreferrer.api.ReferrerDetails;

public class ReferrerDetailsWrapper {
    private String installReferrer;
    private long clickTimestampSeconds;
    private long installBeginTimestampSeconds;

    public ReferrerDetailsWrapper(String installReferrer, long clickTimestampSeconds,
                                  long installBeginTimestampSeconds) {
        this.installReferrer = installReferrer;
        this.clickTimestampSeconds = clickTimestampSeconds;
        this.installBeginTimestampSeconds = installBeginTimestampSeconds;
    }

    public static ReferrerDetailsWrapper createFromGoogle(ReferrerDetails details) {
        return new ReferrerDetailsWrapper(details.getInstallReferrer(),
                details.getReferrerClickTimestampSeconds(),
                details.getInstallBeginTimestampSeconds());
    }

    /**
     * Uses the fully qualified Huawei type because the imported Google ReferrerDetails already
     * takes the simple name.
     */
    public static ReferrerDetailsWrapper createFromHuawei(
            com.huawei.hms.ads.installreferrer.api.ReferrerDetails details) {
        return new ReferrerDetailsWrapper(details.getInstallReferrer(),
                details.getReferrerClickTimestampSeconds(),
                details.getInstallBeginTimestampSeconds());
    }

    public long getInstallBeginTimestampSeconds() {
        return installBeginTimestampSeconds;
    }

    public String getInstallReferrer() {
        return installReferrer;
    }

    public long getReferrerClickTimestampSeconds() {
        return clickTimestampSeconds;
    }
}
