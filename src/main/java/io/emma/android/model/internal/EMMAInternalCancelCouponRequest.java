/*
 * Builds the coupon cancel request for a customer and one coupon.
 */
package io.emma.android.model.internal;

import io.emma.android.controllers.EMMAKeysController;
import io.emma.android.model.EMMAInAppRequest;

/**
 * Asks the server for the cancelling of a coupon redeem.
 */
public class EMMAInternalCancelCouponRequest extends EMMAInternalInAppRequest {
    public EMMAInternalCancelCouponRequest(EMMAUser user, EMMADevice device, String customerId, EMMAInAppRequest request) {
        super(user, device, request);
        setValue(EMMAKeysController.ServerKey.CUSTOMER_ID, customerId);
        // The coupon is named by the request's in-app message id, so an EMMAInAppRequest for a
        // coupon must carry the coupon's id there.
        setValue(EMMAKeysController.ServerKey.COUPON_ID, request.getInAppMessageId());
    }

    @Override
    public String getAction() {
        return "cancel";
    }

    /**
     * Type coupon is shared by four requests, and the action (check, redeem, cancel or
     * validredeems) picks the operation.
     */
    @Override
    public String getType() {
        return "coupon";
    }
}
