/*
 * Describes a request for in-app content of one campaign Type, with an optional message id, label,
 * custom id and listener. The type is set once in the constructor and has no setter, so subclasses
 * such as the native ad request fix it by passing their own Type. The other fields are null until
 * set.
 */
package io.emma.android.model;

import io.emma.android.interfaces.EMMARequestListener;

public class EMMAInAppRequest {

    private String customId;

    private String inAppMessageId;

    private String label;

    private EMMARequestListener requestListener;

    private EMMACampaign.Type type;

    public EMMAInAppRequest(final EMMACampaign.Type type) {
        this.type = type;
    }

    public String getCustomId() {
        return customId;
    }

    public String getInAppMessageId() {
        return inAppMessageId;
    }

    public String getLabel() {
        return label;
    }

    public EMMARequestListener getRequestListener() {
        return requestListener;
    }

    public EMMACampaign.Type getType() {
        return type;
    }

    public void setCustomId(final String customId) {
        this.customId = customId;
    }

    public void setInAppMessageId(final String inAppMessageId) {
        this.inAppMessageId = inAppMessageId;
    }

    public void setLabel(final String label) {
        this.label = label;
    }

    public void setRequestListener(final EMMARequestListener requestListener) {
        this.requestListener = requestListener;
    }
}
