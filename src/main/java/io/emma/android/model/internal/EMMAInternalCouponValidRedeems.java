/*
 * Builds the validredeems request for how many redeems of one coupon a customer has left.
 */
package io.emma.android.model.internal;

import io.emma.android.controllers.EMMAKeysController;
import io.emma.android.model.EMMAInAppRequest;

/**
 * Asks the server for how many redeems of a coupon are left.
 */
public class EMMAInternalCouponValidRedeems extends EMMAInternalInAppRequest {
    public EMMAInternalCouponValidRedeems(EMMAUser user, EMMADevice device, String customerId, EMMAInAppRequest request) {
        super(user, device, request);
        setValue(EMMAKeysController.ServerKey.CUSTOMER_ID, customerId);
        // The coupon is named by the request's in-app message id, so an EMMAInAppRequest for a
        // coupon must carry the coupon's id there.
        setValue(EMMAKeysController.ServerKey.COUPON_ID, request.getInAppMessageId());
    }

    @Override
    public String getAction() {
        // Type coupon is shared by four requests, and this action picks the count.
        return "validredeems";
    }

    @Override
    public String getType() {
        return "coupon";
    }
}
