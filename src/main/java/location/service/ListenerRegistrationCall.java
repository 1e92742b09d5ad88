package location.service;

import com.google.android.gms.common.api.internal.RemoteCall;

/**
 * A call tied to one listener registration, which stays active until it is cleared.
 */
abstract class ListenerRegistrationCall implements RemoteCall {
    /**
     * Starts true, so a new call counts as registered until it is set to false.
     */
    private boolean registered = true;

    void setRegistered(boolean registered) {
        this.registered = registered;
    }

    protected boolean isRegistered() {
        return registered;
    }
}
