/*
 * Mutable holder for one device's description, filled through setters and read back through
 * getters: connection, software, firmware and location info, plus model, identifier type, device
 * id and UUID. No validation or copying happens here; each setter simply replaces the stored
 * reference.
 */
package io.emma.android.model.internal;

/**
 * Contains all the info for a determined device: connection info, device id, device detail
 * , software and firmware info.
 * <p>
 */
public class EMMADevice {
    private EMMAConnectionInfo connectionInfo;
    private EMMASoftwareInfo softwareInfo;
    private EMMAFirmwareInfo firmwareInfo;
    private EMMAUserLocationInfo location;

    /* Device details */
    private String model;
    private String udidType;
    private String deviceId;
    private String uuid;

    /**
     * Returns the value stored by setDeviceId; there is no separate field behind this getter.
     */
    public String getAndroidId() {
        return deviceId;
    }

    public EMMAConnectionInfo getConnectionInfo() {
        return connectionInfo;
    }

    public EMMAFirmwareInfo getFirmwareInfo() {
        return firmwareInfo;
    }

    public EMMAUserLocationInfo getLocationInfo() {
        return location;
    }

    public String getModel() {
        return model;
    }

    public EMMASoftwareInfo getSoftwareInfo() {
        return softwareInfo;
    }

    public String getUUID() {
        return uuid;
    }

    public String getUdidType() {
        return udidType;
    }

    /**
     * True only for a non-null, non-empty UUID, so a UUID set to "" counts the same as none.
     */
    public boolean haveUUID() {
        return uuid != null && uuid.length() > 0;
    }

    public void setConnectionInfo(EMMAConnectionInfo connectionInfo) {
        this.connectionInfo = connectionInfo;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public void setFirmwareInfo(EMMAFirmwareInfo firmwareInfo) {
        this.firmwareInfo = firmwareInfo;
    }

    public void setLocationInfo(EMMAUserLocationInfo locationInfo) {
        this.location = locationInfo;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public void setSoftwareInfo(EMMASoftwareInfo softwareInfo) {
        this.softwareInfo = softwareInfo;
    }

    public void setUUID(String UUID) {
        this.uuid = UUID;
    }

    /**
     * Writes the udidType field read by getUdidType, even though the setter and getter are named
     * differently.
     */
    public void setUidType(String uidType) {
        this.udidType = uidType;
    }
}
