/*
 * Gson-parsed native ad payload. It holds the campaign id, the template id (read from JSON key
 * "id"), a close flag, a show-on value, a tag, a display count and the list of field responses.
 * Helpers interpret the close flag and find the call-to-action value.
 */
package io.emma.android.model.internal;

import io.emma.android.model.EMMANativeAdField;

import java.util.List;

import com.google.gson.annotations.SerializedName;

public class EMMANativeAdResponse {
    @SerializedName(value = "campaign_id")
    private String campaignId;

    @SerializedName(value = "can_close")
    private String canClose;

    private List<EMMANativeAdFieldResponse> fields;

    @SerializedName(value = "id")
    private String nativeAdTemplateId;

    @SerializedName(value = "show_on")
    private int showOn;

    private String tag;
    private int times;

    public String getCampaignId() {
        return campaignId;
    }

    public boolean getCanClose() {
        // canClose arrives as a string, and only exactly "1" means true; "true", "0" or null all
        // give false.
        return "1".equals(canClose);
    }

    public String getCta() {
        if (fields == null) {
            return null;
        }

        // Returns the value of the first Link field, in list order, whose subtype is Cta or
        // Custom; returns null when fields is null or nothing matches.
        for (EMMANativeAdFieldResponse field : fields) {
            if (EMMANativeAdField.EMMANativeFieldType.Link == field.getType()
                    && (EMMANativeAdField.EMMANativeFieldSubtype.Cta == field.getSubType()
                    || EMMANativeAdField.EMMANativeFieldSubtype.Custom == field.getSubType())) {
                return field.getValue();
            }
        }

        return null;
    }

    public List<EMMANativeAdFieldResponse> getFields() {
        return fields;
    }

    public String getNativeAdTemplateId() {
        return nativeAdTemplateId;
    }

    public int getShowOn() {
        return showOn;
    }

    public String getTag() {
        return tag;
    }

    public int getTimes() {
        return times;
    }
}
