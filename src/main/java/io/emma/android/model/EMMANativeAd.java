/*
 * Native ad campaign whose content is a map of named fields, plus a template id, a tag and a
 * display flag. Its call-to-action is the base campaign URL.
 */
package io.emma.android.model;

import io.emma.android.exceptions.EMMAFieldNotFoundException;

import java.util.HashMap;
import java.util.Map;

public class EMMANativeAd extends EMMACampaign {

    /**
     * Starts empty; setFields replaces the whole map with the one given.
     */
    private Map<String, EMMANativeAdField> fields = new HashMap<>();

    private int showOn;

    private String tag;

    private String templateId;

    public EMMANativeAd() {
        super(EMMACampaign.Type.NATIVEAD);
    }

    public String getCta() {
        return getCampaignUrl();
    }

    /**
     * Throws EMMAFieldNotFoundException when the name is not a key; otherwise returns only the
     * string value of that field.
     */
    @Deprecated
    public String getField(final String name) throws EMMAFieldNotFoundException {
        if (!fields.containsKey(name)) {
            throw new EMMAFieldNotFoundException(name);
        }
        return fields.get(name).getFieldValue();
    }

    public Map<String, EMMANativeAdField> getNativeAdContent() {
        return fields;
    }

    public String getTag() {
        return tag;
    }

    public String getTemplateId() {
        return templateId;
    }

    public void setFields(final Map<String, EMMANativeAdField> fields) {
        this.fields = fields;
    }

    public void setShowOn(final int showOn) {
        this.showOn = showOn;
    }

    public void setTag(final String tag) {
        this.tag = tag;
    }

    public void setTemplateId(final String templateId) {
        this.templateId = templateId;
    }

    /**
     * True only for a showOn of 0, which is also its default.
     */
    public boolean showOnWebView() {
        return showOn == 0;
    }
}
