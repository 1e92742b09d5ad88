/*
 * Builds a native ad check operation (type "native_ad", action "check") from the user, the device
 * and a public native ad request. The template id, label, batch flag, listener and custom id are
 * copied only where present. The operation always reports itself as immediate and as removed on
 * error.
 */
package io.emma.android.model.internal;

import io.emma.android.controllers.EMMAKeysController;
import io.emma.android.model.EMMANativeAdRequest;

public class EMMAInternalNativeAdRequest extends EMMAObservableTransmitObject {
    public EMMAInternalNativeAdRequest(EMMAUser user, EMMADevice device, EMMANativeAdRequest request) {
        init(user, device, request);
    }

    private void init(EMMAUser user, EMMADevice device, EMMANativeAdRequest request) {
        setUser(user);
        setDevice(device);
        setType(getType());
        setAction(getAction());

        // A null request is tolerated because each step checks it separately; the result then
        // carries only user, device, type and action.
        if (request != null && request.getTemplateId() != null) {
            setValue(EMMAKeysController.ServerKey.NATIVEAD_TEMPLATE_ID, request.getTemplateId());
        }

        if (request != null && request.getLabel() != null) {
            setValue(EMMAKeysController.ServerKey.NATIVEAD_LABEL, request.getLabel());
        }

        // The batch key is added only for batch requests; otherwise it is left out rather than
        // sent as false.
        if (request != null && request.isBatch()) {
            setValue(EMMAKeysController.ServerKey.NATIVEAD_BATCH, Boolean.TRUE);
        }

        if (request != null && request.getRequestListener() != null) {
            setRequestListener(request.getRequestListener());
        }

        if (request != null && request.getCustomId() != null) {
            setCustomId(request.getCustomId());
        }
    }

    @Override
    public String getAction() {
        return "check";
    }

    @Override
    public String getType() {
        return "native_ad";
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
