/*
 * Extends a transmit object with a request listener and a custom id, and makes subclasses declare
 * whether they are sent immediately and whether they are removed on error.
 */
package io.emma.android.model.internal;

import io.emma.android.interfaces.EMMARequestListener;

public abstract class EMMAObservableTransmitObject extends EMMATransmitObject {
    /**
     * transient keeps the listener out of serialization, including Gson output, so a restored
     * object has no listener.
     */
    private transient EMMARequestListener requestListener;
    private String customId;

    public String getCustomId() {
        return customId;
    }

    public EMMARequestListener getRequestListener() {
        return requestListener;
    }

    public abstract boolean isImmediateOperation();
    public abstract boolean removeOnError();

    public void setCustomId(String customId) {
        this.customId = customId;
    }

    public void setRequestListener(EMMARequestListener requestListener) {
        this.requestListener = requestListener;
    }
}
