/*
 * Carries the data for sending one event: the event token fixed at construction, optional
 * attributes and custom id, and a listener for the request. Only the token is required; the other
 * fields stay null until set.
 */
package io.emma.android.model;

import io.emma.android.interfaces.EMMARequestListener;

import java.util.Map;

public class EMMAEventRequest {

    private Map<String, Object> attributes;

    private String customId;

    private EMMARequestListener requestListener;

    private String token;

    /**
     * The token has no setter, so each token needs its own request object.
     */
    public EMMAEventRequest(final String token) {
        this.token = token;
    }

    public Map<String, Object> getAttributes() {
        return attributes;
    }

    public String getCustomId() {
        return customId;
    }

    public EMMARequestListener getRequestListener() {
        return requestListener;
    }

    public String getToken() {
        return token;
    }

    public void setAttributes(final Map<String, Object> attributes) {
        this.attributes = attributes;
    }

    public void setCustomId(final String customId) {
        this.customId = customId;
    }

    public void setRequestListener(final EMMARequestListener requestListener) {
        this.requestListener = requestListener;
    }

}
