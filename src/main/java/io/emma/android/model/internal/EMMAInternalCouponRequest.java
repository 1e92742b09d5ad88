/*
 * Builds the coupon check request that lists a customer's coupons.
 */
package io.emma.android.model.internal;

import io.emma.android.controllers.EMMAKeysController;
import io.emma.android.model.EMMAInAppRequest;

/**
 * Asks the server for the customer's coupons.
 */
public class EMMAInternalCouponRequest extends EMMAInternalInAppRequest {
    public EMMAInternalCouponRequest(EMMAUser user, EMMADevice device, String customerId, EMMAInAppRequest request) {
        super(user, device, request);
        // Unlike the redeem, cancel and validredeems requests, this one sets no coupon id.
        setValue(EMMAKeysController.ServerKey.CUSTOMER_ID, customerId);
    }

    /**
     * Action check with type coupon selects the listing.
     */
    @Override
    public String getAction() {
        return "check";
    }

    @Override
    public String getType() {
        return "coupon";
    }
}
