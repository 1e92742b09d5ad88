/*
 * Builds the banner request with action check and type banner, and adds the app's label when it
 * gave one.
 */
package io.emma.android.model.internal;

import io.emma.android.controllers.EMMAKeysController;
import io.emma.android.model.EMMAInAppRequest;

/**
 * Asks the server for the banner to show.
 */
public class EMMAInternalBannerRequest extends EMMAInternalInAppRequest {
    public EMMAInternalBannerRequest(EMMAUser user, EMMADevice device, EMMAInAppRequest request) {
        // The base constructor calls getType and getAction before this class is set up, which
        // works because both return literals and read no fields.
        super(user, device, request);
        // With a null label no label key is set.
        if (request.getLabel() != null) {
            setValue(EMMAKeysController.ServerKey.BANNER_LABEL, request.getLabel());
        }
    }

    @Override
    public String getAction() {
        return "check";
    }

    @Override
    public String getType() {
        return "banner";
    }
}
