package io.emma.android.model.internal;

/**
 * Tells the server to unlink this device from the user's customer id, email and tags; kept until it is sent.
 */
public class EMMAInternalResetUser extends EMMAObservableTransmitObject {
    public EMMAInternalResetUser(EMMAUser user, EMMADevice device) {
        setUser(user);
        setDevice(device);
        setType(getType());
        setAction(getAction());
    }

    @Override
    public String getAction() {
        return "reset";
    }

    @Override
    public String getType() {
        return "user";
    }

    /**
     * Both flags are false: unlike the in-app requests, a failed send must not lose the unlink, so
     * it stays queued.
     */
    @Override
    public boolean isImmediateOperation() {
        return false;
    }

    @Override
    public boolean removeOnError() {
        return false;
    }
}
