/*
 * Abstract base for plugins that render a native ad: a subclass gives an id and shows or dismisses
 * the ad in a parent activity. Its static helpers pass impressions, clicks and shown, hide or
 * close events to CommunicationActivity, so plugins report through the same path as built-in
 * communications.
 */
package io.emma.android.plugins;

import android.app.Activity;

import io.emma.android.activities.CommunicationActivity;
import io.emma.android.enums.CommunicationTypes;
import io.emma.android.model.EMMACampaign;
import io.emma.android.model.EMMANativeAd;

public abstract class EMMAInAppPlugin {

    public abstract String getId();

    public abstract void show(Activity parent, EMMANativeAd ad);

    public abstract void dismiss();

    public static void sendImpression(EMMACampaign cp) {
        // Impressions and clicks are tagged as the NATIVE_AD communication type, with the campaign
        // ID sent as its decimal string, for example 42 becomes "42".
        CommunicationActivity.sendImpression(CommunicationTypes.NATIVE_AD.getCommunicationId(), String.valueOf(cp.getCampaignID()));
    }

    public static void sendInAppClick(EMMACampaign cp) {
        CommunicationActivity.sendClick(CommunicationTypes.NATIVE_AD.getCommunicationId(), String.valueOf(cp.getCampaignID()));
    }

    public static void invokeShownListeners(EMMACampaign emmaCampaign) {
        CommunicationActivity.invokeShownListeners(emmaCampaign);
    }

    public static void invokeHideListeners(EMMACampaign emmaCampaign) {
        CommunicationActivity.invokeHideListeners(emmaCampaign);
    }

    public static void invokeCloseListener(EMMACampaign emmaCampaign) {
        CommunicationActivity.invokeCloseListener(emmaCampaign);
    }
}
