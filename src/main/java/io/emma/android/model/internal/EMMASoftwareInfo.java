/*
 * Mutable holder filled through its setters; each value stays null until it is set.
 */
package io.emma.android.model.internal;

/**
 * App version, SDK build and language of the installation.
 */
public class EMMASoftwareInfo {
    private String appVersion;
    private String sdkBuild;
    private String language;

    public String getAppVersion() {
        return appVersion;
    }

    public String getSdkBuild() {
        return sdkBuild;
    }

    public String getLanguage() {
        return language;
    }

    /**
     * None of the setters check the value, so null or any text is accepted as given.
     */
    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    public void setSdkBuild(String sdkBuild) {
        this.sdkBuild = sdkBuild;
    }

    public void setLanguage(String language) {
        this.language = language;
    }
}
