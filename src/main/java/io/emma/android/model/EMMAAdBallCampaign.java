/*
 * Describes an adball in-app campaign and keeps a per-campaign count, in app storage, of how often
 * it has been shown. The factories copy a server response into a new instance, and setCampaignID,
 * which each of them calls first, also fixes the storage key. Every later count read or write in
 * checkTimes, getTimesShowed, incTimesShowed and setTimesShowed therefore goes to the key for that
 * id. checkTimes is the gate: it compares the stored count with the maximum in times and can
 * record one more showing.
 */
package io.emma.android.model;

import android.content.Context;

import io.emma.android.controllers.EMMADataController;
import io.emma.android.model.internal.EMMAInAppResponse;
import io.emma.android.model.internal.EMMARuleResponse;
import io.emma.android.utils.EMMALog;

public class EMMAAdBallCampaign extends EMMACampaign {

    private EMMAClickMode clickMode;

    private int horizontalLocation;

    private String imageURL;

    /**
     * Prefix of the storage key; setKeyStored appends the campaign id, so id 42 gives
     * EMMA_adball_42.
     */
    private String keyStored = "EMMA_adball_";

    private int verticalLocation;

    /**
     * Defaults to closable with no show limit, since checkTimes treats a times of 0 as unlimited.
     */
    public EMMAAdBallCampaign() {
        super(EMMACampaign.Type.ADBALL);
        super.setCanClose(true);
        super.setTimes(0);
    }

    public static EMMAAdBallCampaign fromResponse(final EMMAInAppResponse adball) {
        final EMMAAdBallCampaign ad = new EMMAAdBallCampaign();
        ad.setCampaignID(Integer.valueOf(adball.id));
        // The response carries canClose as a number, and only 1 means closable.
        ad.setCanClose(adball.canClose == 1);
        ad.setTimes(adball.times);
        ad.setCampaignUrl(adball.url);
        ad.setImageURL(adball.imageUrL);
        ad.setHorizontalLocation(adball.horizontalLocation);
        ad.setVerticalLocation(adball.verticalLocation);
        ad.setParams(adball.params);
        final EMMAClickMode apiClickMode = adball.clickMode;
        // Falls back to the default click mode when the response leaves it out.
        final EMMAClickMode clickMode = apiClickMode == null ? EMMAClickMode.getDefault() : apiClickMode;
        ad.setClickMode(clickMode);
        return ad;
    }

    public static EMMAAdBallCampaign fromRuleResponse(final EMMARuleResponse adball) {
        final EMMAAdBallCampaign ad = new EMMAAdBallCampaign();
        ad.setCampaignID(adball.id);
        ad.setCampaignUrl(adball.url);
        ad.setImageURL(adball.imageUrl);
        ad.setCanClose(adball.canClose == 1);
        ad.setTimes(adball.times);
        ad.setHorizontalLocation(adball.horizontalLocation);
        ad.setVerticalLocation(adball.verticalLocation);
        ad.setParams(adball.params);
        final EMMAClickMode clickMode = adball.clickMode == null ? EMMAClickMode.getDefault() : adball.clickMode;
        ad.setClickMode(clickMode);
        return ad;
    }

    /**
     * Returns false once the stored count has reached the limit; otherwise returns true, first
     * adding one to the count when count is set. With times 3 and a stored count of 2 it returns
     * true and, when counting, stores 3; the next call sees 3 >= 3 and returns false. A times of 0
     * skips the limit.
     */
    public boolean checkTimes(final Context context, final boolean count) {
        final Integer times = getTimes();
        final Integer timesShowed = getTimesShowed(context);
        if (times != 0 && timesShowed >= times) {
            EMMALog.d("AdBall " + getCampaignID() + " reached max times to be shown: " + timesShowed);
            return false;
        }
        if (count) {
            final Integer timesNowShowed = incTimesShowed(context);
            EMMALog.d("AdBall " + getCampaignID() + " shown " + timesNowShowed + " times.");
        }
        return true;
    }

    public EMMAClickMode getClickMode() {
        return clickMode;
    }

    public int getHorizontalLocation() {
        return horizontalLocation;
    }

    public String getImageURL() {
        return imageURL;
    }

    /**
     * Reads the count stored under this campaign's key, treating a missing entry as "0", and
     * parses it to an integer.
     */
    public Integer getTimesShowed(final Context context) {
        final EMMADataController dataController = new EMMADataController(context);
        final String timesShowed = dataController.getStringValueFromKey(keyStored, "0");
        return Integer.parseInt(timesShowed);
    }

    public int getVerticalLocation() {
        return verticalLocation;
    }

    /**
     * Reads the count, adds one, writes it back and returns the new value.
     */
    public Integer incTimesShowed(final Context context) {
        final Integer timesShowed = getTimesShowed(context) + 1;
        setTimesShowed(context, timesShowed);
        return timesShowed;
    }

    /**
     * Overridden so that assigning the id also builds the storage key used by the show counters.
     */
    @Override
    public void setCampaignID(final Integer campaignID) {
        super.setCampaignID(campaignID);
        setKeyStored(campaignID);
    }

    public void setClickMode(final EMMAClickMode clickMode) {
        this.clickMode = clickMode;
    }

    public void setHorizontalLocation(final int horizontalLocation) {
        this.horizontalLocation = horizontalLocation;
    }

    public void setImageURL(final String imageURL) {
        this.imageURL = imageURL;
    }

    /**
     * Appends to the current key instead of replacing it, so the key carries every id passed in on
     * this instance.
     */
    public void setKeyStored(final Integer campaignID) {
        keyStored += campaignID;
    }

    public void setTimesShowed(final Context context, final Integer timesShowed) {
        final EMMADataController dataController = new EMMADataController(context);
        dataController.applyStringValueToKey(keyStored, timesShowed.toString());
    }

    public void setVerticalLocation(final int verticalLocation) {
        this.verticalLocation = verticalLocation;
    }
}
