/*
 * Shows banner campaigns on the current activity once their URLs pass the whitelist.
 * treatBannerResponse rejects a campaign when its campaign URL fails EMMASecurityController's
 * whitelist, or when its image URL is present and fails it; otherwise it passes the campaign to
 * the main controller's showCampaign. showBanner checks the campaign's display limits, closes any
 * existing banner, and opens a new EMMABannerView with either the app's params or default ones.
 */
package io.emma.android.controllers;

import io.emma.android.messaging.EMMABannerView;
import io.emma.android.model.EMMABannerCampaign;
import io.emma.android.model.EMMABannerParams;
import io.emma.android.utils.EMMALog;
import io.emma.android.utils.EMMAUtils;

public class EMMABannerController extends EMMABaseController {

    /**
     * Set by the app and used only on activities listed in limitedTo, or on every activity when
     * that list is empty.
     */
    private EMMABannerParams params;

    private EMMABannerView bannerView;

    EMMABannerController(EMMAController mainController) {
        super(mainController);
    }

    public void setBannerParams(EMMABannerParams bannerParams) {
        params = bannerParams;
    }

     void showBanner(EMMABannerCampaign eMMABCampaign) {
         // When checkTimes returns false nothing happens, and any banner already shown stays open.
         if (eMMABCampaign.checkTimes(getMainController().getApplicationContext(), true)) {

             // Only one banner is kept; the old one is closed before the activity is even checked.
             if (bannerView != null) {
                 bannerView.closeBanner();
                 bannerView = null;
             }

             // If the current activity is not usable, the old banner is already closed and no new
             // one appears.
             if (!EMMAUtils.isValidActivityAtRuntime(getMainController().getCurrentActivity())) {
                 EMMALog.d("The banner will not be shown in a null context or in activity finished or destroyed");
                 return;
             }

             EMMABannerParams localParams;

             if (params != null && validParametersForCurrentActivity())
                 localParams = params;
             else
                 localParams = new EMMABannerParams.Builder().build();

             bannerView = new EMMABannerView(getMainController().getCurrentActivity(),getMainController(), eMMABCampaign, localParams);
             bannerView.show();
         }
     }

    private boolean validParametersForCurrentActivity() {
        // Equivalent to an empty limitedTo list, or a list that contains the current activity's
        // class.
        return (!params.getLimitedTo().isEmpty()
                && params.getLimitedTo().contains(getMainController().getCurrentActivity().getClass()))
                || params.getLimitedTo().isEmpty();

    }

    void treatBannerResponse(EMMABannerCampaign campaign) {

        if (!EMMASecurityController.getInstance().urlInWhitelist(campaign.getCampaignUrl())) {
            EMMALog.d("URL of banner is not whitelisted: " + campaign.getCampaignUrl());
            return;
        }

        // An image URL is optional, so it is checked only when the campaign has one.
        if (campaign.getImageURL() != null && !EMMASecurityController.getInstance().urlInWhitelist(campaign.getImageURL())) {
            EMMALog.d("URL of image banner for smartphone is not whitelisted: " + campaign.getImageURL());
            return;
        }

        getMainController().showCampaign(campaign);
    }
}
