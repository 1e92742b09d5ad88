/*
 * Push notification campaign with its message, tag and the action button it was opened from. The
 * constructor requires the id and stores it through setCampaignID.
 */
package io.emma.android.model;

public class EMMAPushCampaign extends EMMACampaign {

    private String message;

    /**
     * Transient, so both Java serialization, inherited through EMMACampaign, and Gson's default
     * settings leave the button out. After deserialization it is null.
     */
    private transient EMMAPushActionButton openedFromAction;

    private String tag;

    public EMMAPushCampaign(final Integer campaignID) {
        super(EMMACampaign.Type.PUSH);
        setCampaignID(campaignID);
    }

    public String getMessage() {
        return message;
    }

    public EMMAPushActionButton getOpenedFromAction() {
        return openedFromAction;
    }

    public String getTag() {
        return tag;
    }

    public void setMessage(final String message) {
        this.message = message;
    }

    public void setOpenedFromAction(final EMMAPushActionButton openedFromAction) {
        this.openedFromAction = openedFromAction;
    }

    public void setTag(final String tag) {
        this.tag = tag;
    }

}
