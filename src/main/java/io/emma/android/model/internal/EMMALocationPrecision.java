package io.emma.android.model.internal;

/**
 * Location source to track: none, the network provider or GPS.
 */
public enum EMMALocationPrecision {
    /**
     * Declaration order runs from no tracking to the finest source.
     */
    NONE, NETWORK, GPS
}
