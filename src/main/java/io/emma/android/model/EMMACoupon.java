/*
 * Coupon campaign whose fields Gson fills from a JSON object with upper-case keys such as ID,
 * TITLE and OFFER_CODE, as the SerializedName annotations give them. Besides its text and image it
 * holds the dates in dateBegin and dateEnd and the redeem counters. The coupon id also serves as
 * the campaign id through the getCampaignID override.
 */
package io.emma.android.model;

import java.util.Date;

import com.google.gson.annotations.SerializedName;

public class EMMACoupon extends EMMACampaign {

    /**
     * Gson reads the JSON key ID into this field.
     */
    @SerializedName("ID")
    private int couponId;

    @SerializedName("CURRENT_REDEEMS")
    private int currentRedemms;

    @SerializedName("BEGIN")
    private Date dateBegin;

    @SerializedName("END")
    private Date dateEnd;

    @SerializedName("DESCRIPTION")
    private String description;

    @SerializedName("IMAGE_URL")
    private String imageUrl;

    @SerializedName("MAX_REDEEM")
    private int maxRedeem;

    @SerializedName("OFFER_CODE")
    private String offerCode;

    @SerializedName("TITLE")
    private String title;

    /**
     * Fixes the type to COUPON. Gson uses this no-argument constructor when it creates instances.
     */
    public EMMACoupon() {
        super(EMMACampaign.Type.COUPON);
    }

    /**
     * Returns the coupon id instead of the base field, so code working through EMMACampaign sees
     * the id that came in the JSON. A value passed to the inherited setCampaignID is not what this
     * getter reports.
     */
    @Override
    public Integer getCampaignID() {
        return couponId;
    }

    public int getCouponId() {
        return couponId;
    }

    public int getCurrentRedemms() {
        return currentRedemms;
    }

    public Date getDateBegin() {
        return dateBegin;
    }

    public Date getDateEnd() {
        return dateEnd;
    }

    public String getDescription() {
        return description;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public int getMaxRedeem() {
        return maxRedeem;
    }

    public String getOfferCode() {
        return offerCode;
    }

    public String getTitle() {
        return title;
    }

    public void setCouponId(final int couponId) {
        this.couponId = couponId;
    }

    public void setCurrentRedemms(final int currentRedemms) {
        this.currentRedemms = currentRedemms;
    }

    public void setDateBegin(final Date dateBegin) {
        this.dateBegin = dateBegin;
    }

    public void setDateEnd(final Date dateEnd) {
        this.dateEnd = dateEnd;
    }

    public void setDescription(final String description) {
        this.description = description;
    }

    public void setImageUrl(final String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public void setMaxRedeem(final int maxRedeem) {
        this.maxRedeem = maxRedeem;
    }

    public void setOfferCode(final String offerCode) {
        this.offerCode = offerCode;
    }

    public void setTitle(final String title) {
        this.title = title;
    }
}
