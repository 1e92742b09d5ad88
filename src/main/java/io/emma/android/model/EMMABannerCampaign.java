/*
 * Describes a banner in-app campaign with its image, display time, position and where it may show.
 * It also tracks, in app storage, how many times each banner has been shown. As with the adball,
 * setCampaignID builds the per-id storage key used by getTimesShowed, incTimesShowed and
 * setTimesShowed. checkTimes compares that count with the banner maximum held in times.
 */
package io.emma.android.model;

import android.content.Context;

import io.emma.android.controllers.EMMADataController;
import io.emma.android.model.internal.EMMAInAppResponse;
import io.emma.android.model.internal.EMMARuleResponse;
import io.emma.android.utils.EMMALog;

public class EMMABannerCampaign extends EMMACampaign {

    /**
     * Key prefix; with id 7 the counter is stored under EMMA_banner_7.
     */
    private String keyStored = "EMMA_banner_";

    private Integer bannerTime = 0;

    private String imageURL;

    /**
     * With the default of 1, showOnTop returns false unless a position of 0 or less is set.
     */
    private Integer position = 1;

    /**
     * With the default of 0, showOnWebview returns true unless a positive value is set.
     */
    private Integer showOn = 0;

    public EMMABannerCampaign() {
        super(EMMACampaign.Type.BANNER);
    }

    /**
     * Maps the response's banner-specific names onto the base fields: bannerMax becomes the show
     * limit and bannerUrl the image. canClose is left unset, so getCanClose reports false.
     */
    public static EMMABannerCampaign fromResponse(final EMMAInAppResponse banner) {
        final EMMABannerCampaign b = new EMMABannerCampaign();
        b.setCampaignID(Integer.valueOf(banner.id));
        b.setCampaignUrl(banner.url);
        b.setImageURL(banner.bannerUrl);
        b.setBannerTime(banner.bannerTime);
        b.setPosition(banner.position);
        b.setShowOn(banner.showOn);
        b.setTimes(banner.bannerMax);
        b.setParams(banner.params);
        return b;
    }

    /**
     * The rule response uses emma_-prefixed names for the same values and also carries canClose,
     * where only 1 means closable.
     */
    public static EMMABannerCampaign fromRuleResponse(final EMMARuleResponse banner) {
        final EMMABannerCampaign b = new EMMABannerCampaign();
        b.setCampaignID(banner.id);
        b.setCampaignUrl(banner.url);
        b.setCanClose(banner.canClose == 1);
        b.setTimes(banner.emma_banner_max);
        b.setImageURL(banner.emma_url_banner_sp);
        b.setBannerTime(banner.emma_banner_time);
        b.setShowOn(banner.emma_show_on);
        b.setPosition(banner.emma_position);
        b.setParams(banner.params);
        return b;
    }

    /**
     * Applies the same gate as the adball, and a times of 0 disables the limit. A stored count of
     * 5 against times 5 returns false; a count of 4 returns true and, when count is set, stores 5.
     */
    public boolean checkTimes(final Context context, final boolean count) {
        final Integer times = getTimes();
        final Integer timesShowed = getTimesShowed(context);
        if (times != 0 && timesShowed >= times) {
            EMMALog.d("Banner " + getCampaignID() + " reached max times to be shown: " + timesShowed);
            return false;
        }
        if (count) {
            final Integer timesNowShowed = incTimesShowed(context);
            EMMALog.d("Banner " + getCampaignID() + " shown " + timesNowShowed + " times.");
        }
        return true;
    }

    public Integer getBannerTime() {
        return bannerTime;
    }

    public String getImageURL() {
        return imageURL;
    }

    public Integer getPosition() {
        return position;
    }

    /**
     * A missing stored value reads as "0".
     */
    public Integer getTimesShowed(final Context context) {
        final EMMADataController dataController = new EMMADataController(context);
        final String timesShowed = dataController.getStringValueFromKey(keyStored, "0");
        return Integer.parseInt(timesShowed);
    }

    public Integer incTimesShowed(final Context context) {
        final Integer timesShowed = getTimesShowed(context) + 1;
        setTimesShowed(context, timesShowed);
        return timesShowed;
    }

    public void setBannerTime(final Integer bannerTime) {
        this.bannerTime = bannerTime;
    }

    @Override
    public void setCampaignID(final Integer campaignID) {
        super.setCampaignID(campaignID);
        setKeyStored(campaignID);
    }

    public void setImageURL(final String imageURL) {
        this.imageURL = imageURL;
    }

    public void setKeyStored(final Integer campaignID) {
        keyStored += campaignID;
    }

    public void setPosition(final Integer position) {
        this.position = position;
    }

    public void setShowOn(final Integer showOn) {
        this.showOn = showOn;
    }

    public void setTimesShowed(final Context context, final Integer timesShowed) {
        final EMMADataController dataController = new EMMADataController(context);
        dataController.applyStringValueToKey(keyStored, timesShowed.toString());
    }

    /**
     * True for a position of 0 or below, false for any positive position.
     */
    public Boolean showOnTop() {
        if (position > 0) {
            return false;
        }
        return true;
    }

    /**
     * True when showOn is 0 or negative, false for any positive value.
     */
    public Boolean showOnWebview() {
        if (showOn > 0) {
            return false;
        }
        return true;
    }
}
