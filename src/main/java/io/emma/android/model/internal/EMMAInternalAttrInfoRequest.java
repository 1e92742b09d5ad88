/*
 * Builds the user attribution_info request; like the in-app requests it is sent at once and
 * dropped on error, but it sets no request listener or custom id.
 */
package io.emma.android.model.internal;

/**
 * Asks the server for this device's install attribution.
 */
public class EMMAInternalAttrInfoRequest extends EMMAObservableTransmitObject {
    public EMMAInternalAttrInfoRequest(EMMAUser user, EMMADevice device) {
        setUser(user);
        setDevice(device);
        setType(getType());
        setAction(getAction());
    }

    @Override
    public String getAction() {
        return "attribution_info";
    }

    @Override
    public String getType() {
        return "user";
    }

    /**
     * EMMAInternalResetUser shares type user but returns false here and in removeOnError; the
     * action tells the two apart.
     */
    @Override
    public boolean isImmediateOperation() {
        return true;
    }

    @Override
    public boolean removeOnError() {
        return true;
    }
}
