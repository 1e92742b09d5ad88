/*
 * Wraps one campaign built from a rule response, picking the campaign class by the response type
 * string: startview, adball, banner or strip. Each branch hands parsing to that class's
 * fromRuleResponse and stores the result. The wrapper itself only holds and returns the campaign.
 */
package io.emma.android.model.internal;

import io.emma.android.model.EMMAAdBallCampaign;
import io.emma.android.model.EMMABannerCampaign;
import io.emma.android.model.EMMACampaign;
import io.emma.android.model.EMMAStartViewCampaign;
import io.emma.android.model.EMMAStripCampaign;

public class EMMARule<T extends EMMACampaign> {
    private T campaign;

    public static EMMARule createFromResponse(EMMARuleResponse response) {
        EMMARule rule = null;

        // A missing type returns null, while any other unrecognised type throws
        // UnsupportedOperationException, so callers must handle both outcomes. Matching is
        // case-sensitive, so "Banner" throws.
        if (response.type == null) {
            return rule;
        }

        switch (response.type) {
            case "startview":
                EMMAStartViewCampaign startViewCampaign = EMMAStartViewCampaign.fromRuleResponse(response);
                // Raw types are used here, so the generic T is not checked against the campaign
                // class.
                rule = new EMMARule();
                rule.setCampaign(startViewCampaign);
                break;
            case "adball":
                EMMAAdBallCampaign adballCampaign = EMMAAdBallCampaign.fromRuleResponse(response);
                rule = new EMMARule();
                rule.setCampaign(adballCampaign);
                break;
            case "banner":
                EMMABannerCampaign bannerCampaign = EMMABannerCampaign.fromRuleResponse(response);
                rule = new EMMARule();
                rule.setCampaign(bannerCampaign);
                break;
            case "strip":
                EMMAStripCampaign stripCampaign = EMMAStripCampaign.fromRuleResponse(response);
                rule = new EMMARule();
                rule.setCampaign(stripCampaign);
                break;
            default:
                throw new UnsupportedOperationException();
        }

        return rule;
    }

    public T getCampaign() {
        return campaign;
    }

    public void setCampaign(T campaign) {
        this.campaign = campaign;
    }
}
