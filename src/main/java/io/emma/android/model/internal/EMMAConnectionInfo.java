package io.emma.android.model.internal;

/**
 * Carrier and connection type of the device; either may be null.
 */
public class EMMAConnectionInfo {
    private final String carrier;
    private final String connectionType;

    /**
     * Both values are stored as given and null is kept, so users of the getters must check for it.
     */
    public EMMAConnectionInfo(String carrier, String connectionType) {
        this.carrier = carrier;
        this.connectionType = connectionType;
    }

    public String getCarrier() {
        return carrier;
    }

    public String getConnectionType() {
        return connectionType;
    }
}
