/*
 * Builds a strip campaign, which holds a message, a background color, a text color and a display
 * time, from either an in-app response or a rule response. The constructor fixes the type to
 * STRIP. Unlike the start-view campaign, a strip sets no URL, close flag or click mode.
 */
package io.emma.android.model;

import io.emma.android.model.internal.EMMAInAppResponse;
import io.emma.android.model.internal.EMMARuleResponse;

/**
 * The definition class for a EMMA strip campaign.
 */
public class EMMAStripCampaign extends EMMACampaign {

    private String message;
    private String backgroundColor;
    private String textColor;
    /**
     * Display time. fromResponse stores it in milliseconds, so a showTime of 5 becomes 5000.
     */
    private long shownTime;

    public EMMAStripCampaign() {
        super(Type.STRIP);
    }

    public static EMMAStripCampaign fromResponse(EMMAInAppResponse response) {
        EMMAStripCampaign campaign = new EMMAStripCampaign();
        // Calling toUpperCase on a null color throws a NullPointerException, so both color fields
        // must be present in the response.
        campaign.setMessage(response.message);
        // Hexadecimal color values are kept in upper case
        campaign.setBackgroundColor(response.backgrounColor.toUpperCase());
        campaign.setTextColor(response.textColor.toUpperCase());
        // The response is in seconds
        campaign.setShownTime(response.showTime * 1000);
        campaign.setCampaignID(Integer.valueOf(response.id));
        campaign.setTimes(response.times);
        campaign.setParams(response.params);

        return campaign;
    }

    public static EMMAStripCampaign fromRuleResponse(EMMARuleResponse response) {
        EMMAStripCampaign campaign = new EMMAStripCampaign();
        // Rule responses use differently named fields (emma_message, emma_background_color,
        // emma_text_color) from in-app responses.
        campaign.setMessage(response.emma_message);
        // Hexadecimal color values are kept in upper case
        campaign.setBackgroundColor(response.emma_background_color.toUpperCase());
        campaign.setTextColor(response.emma_text_color.toUpperCase());
        // The rule response computes the display time itself, so no multiplication by 1000 happens
        // here.
        campaign.setShownTime(response.getStripShownTime());
        campaign.setCampaignID(response.id);
        campaign.setTimes(response.times);
        campaign.setParams(response.params);

        return campaign;
    }

    public String getBackgroundColor() {
        return backgroundColor;
    }

    public String getMessage() {
        return message;
    }

    public long getShownTime() {
        return shownTime;
    }

    public void setBackgroundColor(String backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setShownTime(long shownTime) {
        this.shownTime = shownTime;
    }

    public void setTextColor(String textColor) {
        this.textColor = textColor;
    }

    public String getTextColor() {
        return textColor;
    }
}
