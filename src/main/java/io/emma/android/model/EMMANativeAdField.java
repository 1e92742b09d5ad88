/*
 * One field of a native ad: its name and value, its type and subtype as raw strings, and custom
 * and mandatory flags. A container field holds further fields in fieldContainer, a list of
 * name-to-field maps, so content can nest. The raw strings are stored as received and turned into
 * enum values only when getFieldType or getFieldSubType is called.
 */
package io.emma.android.model;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

public class EMMANativeAdField implements Serializable {

    private boolean custom;

    /**
     * Each list entry is a map of named child fields, which repeats the same structure one level
     * down.
     */
    private List<Map<String, EMMANativeAdField>> fieldContainer;

    private String fieldName;

    private String fieldSubtype;

    private String fieldType;

    private String fieldValue;

    private boolean mandatory;

    public List<Map<String, EMMANativeAdField>> getFieldContainer() {
        return fieldContainer;
    }

    public String getFieldName() {
        return fieldName;
    }

    /**
     * Converts on every call, and an unknown string gives None.
     */
    public EMMANativeFieldSubtype getFieldSubType() {
        return EMMANativeFieldSubtype.getFieldSubTypeForValue(fieldSubtype);
    }

    public EMMANativeFieldType getFieldType() {
        return EMMANativeFieldType.getFieldTypeForValue(fieldType);
    }

    public String getFieldValue() {
        return fieldValue;
    }

    public boolean isCustom() {
        return custom;
    }

    public boolean isMandatory() {
        return mandatory;
    }

    public void setCustom(final boolean custom) {
        this.custom = custom;
    }

    public void setFieldContainer(final List<Map<String, EMMANativeAdField>> fieldContainer) {
        this.fieldContainer = fieldContainer;
    }

    public void setFieldName(final String fieldName) {
        this.fieldName = fieldName;
    }

    public void setFieldSubtype(final String fieldSubtype) {
        this.fieldSubtype = fieldSubtype;
    }

    public void setFieldType(final String fieldType) {
        this.fieldType = fieldType;
    }

    public void setFieldValue(final String fieldValue) {
        this.fieldValue = fieldValue;
    }

    public void setMandatory(final boolean mandatory) {
        this.mandatory = mandatory;
    }

    public enum EMMANativeFieldSubtype {
        Custom("custom"), Cta("cta"), None("");

        String subtype;

        EMMANativeFieldSubtype(final String subtype) {
            this.subtype = subtype;
        }

        /**
         * Scans the constants in declaration order and returns the first whose string equals the
         * value exactly, so matching is case-sensitive. "cta" gives Cta, while "CTA" or null gives
         * None, and "" matches None's own empty string.
         */
        public static EMMANativeFieldSubtype getFieldSubTypeForValue(final String value) {
            EMMANativeFieldSubtype result = None;
            final EMMANativeFieldSubtype[] values = values();
            for (final EMMANativeFieldSubtype subtype : values) {
                if (subtype.subtype.equals(value)) {
                    result = subtype;
                    break;
                }
            }
            return result;
        }
    }

    public enum EMMANativeFieldType {
        Container("container"), Image("image"), Link("link"), None(""), Text("text");

        String type;

        EMMANativeFieldType(final String type) {
            this.type = type;
        }

        /**
         * Applies the same lookup to types: "image" gives Image, while null or an unrecognised
         * value such as "video" falls through to None.
         */
        public static EMMANativeFieldType getFieldTypeForValue(final String value) {
            EMMANativeFieldType result = None;
            final EMMANativeFieldType[] values = values();
            for (final EMMANativeFieldType type : values) {
                if (type.type.equals(value)) {
                    result = type;
                    break;
                }
            }
            return result;
        }
    }
}
