/*
 * Holds an OS version and OS build string, set once in the constructor and exposed through getters
 * with no setters; nulls are kept as given.
 */
package io.emma.android.model.internal;

/**
 * Contains Android version and build information
 * <p>
 */
public class EMMAFirmwareInfo {
    private String osVersion;
    private String osBuild;

    public EMMAFirmwareInfo(String osVersion, String osBuild) {
        this.osVersion = osVersion;
        this.osBuild = osBuild;
    }

    public String getOsBuild() {
        return osBuild;
    }

    public String getOsVersion() {
        return osVersion;
    }
}
