/*
 * Base class for every campaign kind, holding the id, target URL, closability, show limit, extra
 * parameters and the Type that tells the kinds apart. Subclasses pass their Type to the
 * constructor.
 */
package io.emma.android.model;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class EMMACampaign implements Serializable {

    private Integer campaignID;

    private String campaignUrl;

    /**
     * Stays null until it is set, and getCanClose reads null as false.
     */
    private Boolean canClose;

    private Map<String, String> params = new HashMap<>();

    private Integer times;

    private Type type;

    public EMMACampaign(final Type type) {
        this.type = type;
    }

    public Integer getCampaignID() {
        return campaignID;
    }

    public String getCampaignUrl() {
        return campaignUrl;
    }

    public Boolean getCanClose() {
        return canClose == null ? false : canClose;
    }

    /**
     * Creates the map on demand so that callers never receive null.
     */
    public Map<String, String> getParams() {
        if (params == null) {
            params = new HashMap<>();
        }
        return params;
    }

    public Integer getTimes() {
        return times;
    }

    public Type getType() {
        return type;
    }

    public void setCampaignID(final Integer campaignID) {
        this.campaignID = campaignID;
    }

    public void setCampaignUrl(final String campaignUrl) {
        this.campaignUrl = campaignUrl;
    }

    public void setCanClose(final Boolean canClose) {
        this.canClose = canClose;
    }

    /**
     * Merges into the existing map rather than replacing it. Repeated calls therefore accumulate
     * keys, later values win on duplicate keys, and null is ignored.
     */
    public void setParams(final Map<String, String> params) {
        if (params != null) {
            getParams().putAll(params);
        }
    }

    public void setTimes(final Integer times) {
        this.times = times;
    }

    public void setType(final Type type) {
        this.type = type;
    }

    public enum Type {
        STARTVIEW, BANNER, ADBALL, STRIP, PUSH, COUPON, REDEEM_COUPON, CANCEL_COUPON, COUPON_VALID_REDEEMS, PROMOTAB, NATIVEAD
    }
}
