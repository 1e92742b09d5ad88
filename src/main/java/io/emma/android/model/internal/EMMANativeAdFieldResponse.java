/*
 * Gson-parsed description of one native ad field that converts itself into the public
 * EMMANativeAdField. parseFields turns a list of responses into a map keyed by field name.
 * toNativeAdField copies the scalar values and, for Container fields, converts each nested group
 * recursively into its own name-keyed map, so nested containers are mirrored level by level.
 */
package io.emma.android.model.internal;

import io.emma.android.model.EMMANativeAdField;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.google.gson.annotations.SerializedName;

public class EMMANativeAdFieldResponse {
    /**
     * Each inner list is one group of child fields; it is read only when the type resolves to
     * Container.
     */
    private List<List<EMMANativeAdFieldResponse>> content;
    private boolean custom;
    private boolean mandatory;
    private String name;
    private String type;

    @SerializedName(value = "subtype")
    private String subType;

    private String value;

    public static Map<String, EMMANativeAdField> parseFields(List<EMMANativeAdFieldResponse> nativeAdFieldResponses) {
        Map<String, EMMANativeAdField> adFieldMap = new HashMap<>();

        for (EMMANativeAdFieldResponse item : nativeAdFieldResponses) {
            // A later field with the same name replaces an earlier one, so only the last duplicate
            // survives; the input list must be non-null.
            adFieldMap.put(item.getName(), item.toNativeAdField());
        }

        return adFieldMap;
    }

    public String getName() {
        return name;
    }

    public EMMANativeAdField.EMMANativeFieldSubtype getSubType() {
        // The raw subtype string is resolved through the enum lookup on every call; nothing is
        // cached.
        return EMMANativeAdField.EMMANativeFieldSubtype.getFieldSubTypeForValue(subType);
    }

    public EMMANativeAdField.EMMANativeFieldType getType() {
        return EMMANativeAdField.EMMANativeFieldType.getFieldTypeForValue(type);
    }

    public String getValue() {
        return value;
    }

    public boolean isCustom() {
        return custom;
    }

    public boolean isMandatory() {
        return mandatory;
    }

    public void setCustom(boolean custom) {
        this.custom = custom;
    }

    public void setMandatory(boolean mandatory) {
        this.mandatory = mandatory;
    }

    public EMMANativeAdField toNativeAdField() {
        EMMANativeAdField field = new EMMANativeAdField();
        field.setFieldName(name);
        field.setFieldValue(value);
        // The raw type and subtype strings are passed on here, not the resolved enum values.
        field.setFieldType(type);
        field.setFieldSubtype(subType);

        field.setCustom(custom);
        field.setMandatory(mandatory);

        if (getType() == EMMANativeAdField.EMMANativeFieldType.Container && content != null) {
            List<Map<String, EMMANativeAdField>> adFields = new ArrayList<>();

            for (List<EMMANativeAdFieldResponse> responseFields : content) {
                Map<String, EMMANativeAdField> groupFields = new HashMap<>();

                for (EMMANativeAdFieldResponse response : responseFields) {
                    groupFields.put(response.getName(), response.toNativeAdField());
                }

                adFields.add(groupFields);
            }

            field.setFieldContainer(adFields);
        }

        return field;
    }
}
