/*
 * Coupon callbacks; an implementer also gets the shown, hide and close calls it inherits from
 * EMMAInAppMessageInterface.
 */
package io.emma.android.interfaces;

import io.emma.android.model.EMMACoupon;

import java.util.List;

/**
 * Receives the answers to coupon requests.
 */
public interface EMMACouponsInterface extends EMMAInAppMessageInterface {
    void onCouponsReceived(List<EMMACoupon> coupons);

    void onCouponRedemption(boolean success);

    void onCouponCancelled(boolean success);

    void onCouponValidRedeemsReceived(int validRedeems);
}
