package io.emma.android.model;

/**
 * Install attribution of this device as the server reports it; status "campaign" comes with the
 * campaign.
 */
public class EMMAInstallAttribution {

    /**
     * There is no constructor or setter here, so both getters may return null.
     */
    private String status;

    private EMMAInstallAttributionCampaign campaign;

    public String getStatus() {
        return status;
    }

    public EMMAInstallAttributionCampaign getCampaign() {
        return campaign;
    }
}
