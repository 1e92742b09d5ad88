package io.emma.android.interfaces;

/**
 * Told when the device info has been refreshed.
 */
public interface EMMADeviceInfoUpdated {
    /**
     * Carries no data, so read the refreshed device info after this call.
     */
    void onDeviceInfoUpdated();
}
