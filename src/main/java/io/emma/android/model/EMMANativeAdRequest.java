/*
 * Native ad request that fixes the type to NATIVEAD and adds a template id and a batch flag, which
 * stays false unless set.
 */
package io.emma.android.model;

public class EMMANativeAdRequest extends EMMAInAppRequest {

    private boolean batch;

    private String templateId;

    public EMMANativeAdRequest() {
        super(EMMACampaign.Type.NATIVEAD);
    }

    public String getTemplateId() {
        return templateId;
    }

    public boolean isBatch() {
        return batch;
    }

    public void setBatch(final boolean batch) {
        this.batch = batch;
    }

    public void setTemplateId(final String templateId) {
        this.templateId = templateId;
    }
}
