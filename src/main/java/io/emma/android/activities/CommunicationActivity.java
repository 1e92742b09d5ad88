/*
 * Static bridge that forwards impressions, clicks and in-app shown, hide and close notices to the
 * campaign controller of the session held by the EMMA singleton. Each call reads that controller
 * at call time, so startSession must have run before any of these methods is used.
 */
package io.emma.android.activities;

import io.emma.android.EMMA;
import io.emma.android.controllers.EMMACampaignController;
import io.emma.android.model.EMMACampaign;
import io.emma.android.model.EMMANativeAd;

/**
 * Lets code outside the SDK, such as in-app plugins, report to the running session's campaign
 * controller.
 */
public final class CommunicationActivity {

    private CommunicationActivity() {
    }

    private static EMMACampaignController campaignController() {
        return EMMA.getInstance().getController().getCampaignController();
    }

    /**
     * Wraps the id in an EMMANativeAd that carries only the campaign id. The string must parse as
     * a decimal int, such as "42"; otherwise Integer.valueOf throws NumberFormatException.
     */
    private static EMMACampaign campaign(String campaignId) {
        EMMACampaign campaign = new EMMANativeAd();
        campaign.setCampaignID(Integer.valueOf(campaignId));
        return campaign;
    }

    public static void sendImpression(int communicationId, String campaignId) {
        campaignController().sendImpression(communicationId, campaign(campaignId));
    }

    public static void sendClick(int communicationId, String campaignId) {
        campaignController().sendClick(communicationId, campaign(campaignId));
    }

    /**
     * These three pass the caller's own campaign object unchanged to the in-app listener hooks.
     */
    public static void invokeShownListeners(EMMACampaign campaign) {
        campaignController().invokeShownInAppMessage(campaign);
    }

    public static void invokeHideListeners(EMMACampaign campaign) {
        campaignController().invokeHideInAppMessage(campaign);
    }

    public static void invokeCloseListener(EMMACampaign campaign) {
        campaignController().invokeCloseInAppMessage(campaign);
    }
}
