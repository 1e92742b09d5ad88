package io.emma.android.interfaces;

import io.emma.android.model.EMMAInstallAttribution;

/**
 * Receives the install attribution of this device.
 */
public interface EMMAInstallAttributionInterface {
    /**
     * Read the campaign when the status is "campaign".
     */
    void onAttributionReceived(EMMAInstallAttribution attribution);
}
