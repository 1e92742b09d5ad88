package io.emma.android.model.internal;

import io.emma.android.model.EMMAInAppRequest;

/**
 * A request for in-app content: sent at once, dropped if sending fails, and followed by the
 * app's request listener.
 */
public abstract class EMMAInternalInAppRequest extends EMMAObservableTransmitObject {
    protected EMMAInternalInAppRequest(EMMAUser user, EMMADevice device, EMMAInAppRequest request) {
        setUser(user);
        setDevice(device);
        // These call overridable getters during construction, so subclasses must return constants,
        // because their own fields are still unset.
        setType(getType());
        setAction(getAction());
        // The listener and custom id come from the app's request, so the listener sees the app's
        // own id.
        setRequestListener(request.getRequestListener());
        setCustomId(request.getCustomId());
    }

    @Override
    public boolean isImmediateOperation() {
        return true;
    }

    @Override
    public boolean removeOnError() {
        return true;
    }
}
