/*
 * Builds a start-view campaign from either an in-app response or a rule response, copying the URL,
 * id, close flag, times, params and click mode through the inherited setters. The constructor
 * fixes the campaign type to STARTVIEW.
 */
package io.emma.android.model;

import io.emma.android.model.internal.EMMAInAppResponse;
import io.emma.android.model.internal.EMMARuleResponse;

public class EMMAStartViewCampaign extends EMMACampaign {

    public EMMAClickMode clickMode;

    public EMMAStartViewCampaign() {
        super(Type.STARTVIEW);
    }

    public static EMMAStartViewCampaign fromResponse(EMMAInAppResponse response) {
        EMMAStartViewCampaign campaign = new EMMAStartViewCampaign();
        campaign.setCampaignUrl(response.url);
        campaign.setCampaignID(Integer.valueOf(response.id));
        // canClose is read as a flag: only the value 1 allows closing, and any other value, such
        // as 0 or 2, does not.
        campaign.setCanClose(response.canClose == 1);
        campaign.setTimes(response.times);
        campaign.setParams(response.params);
        // A null click mode from the response is replaced by EMMAClickMode.getDefault().
        campaign.setClickMode(response.clickMode == null ? EMMAClickMode.getDefault() : response.clickMode);
        return campaign;
    }

    public static EMMAStartViewCampaign fromRuleResponse(EMMARuleResponse response) {
        EMMAStartViewCampaign campaign = new EMMAStartViewCampaign();
        campaign.setCampaignUrl(response.url);
        // The rule response's id is passed as it is, while fromResponse runs its id through
        // Integer.valueOf.
        campaign.setCampaignID(response.id);
        campaign.setCanClose(response.canClose == 1);
        campaign.setTimes(response.times);
        campaign.setParams(response.params);
        campaign.setClickMode(response.clickMode == null ? EMMAClickMode.getDefault() : response.clickMode);
        return campaign;
    }

    public EMMAClickMode getClickMode() {
        return clickMode;
    }

    public void setClickMode(EMMAClickMode clickMode) {
        this.clickMode = clickMode;
    }
}
