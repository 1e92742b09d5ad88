package io.emma.android.controllers;

import io.emma.android.interfaces.EMMACouponsInterface;
import io.emma.android.model.internal.EMMAInAppResponse;

import java.util.ArrayList;
import java.util.List;

/**
 * This controller will be in charge of those
 * callbacks to be treated and launched to the app.
 */
public class EMMACouponsController extends EMMABaseController {
    /**
     * Callbacks are only ever added, never removed, and the same callback can be added more than
     * once. Every added callback gets every response, and null entries are skipped.
     */
    private List<EMMACouponsInterface> couponsInterfaces =
            new ArrayList<EMMACouponsInterface>();

    /**
     * Creates the coupons controller
     *
     * @param emmaController The main emma controller
     */
    public EMMACouponsController(EMMAController emmaController) {
        super(emmaController);
    }

    /**
     * Add coupons callback to the list to be treated and hit later on
     *
     * @param callback Coupon callback
     */
    public void addCouponsCallback(EMMACouponsInterface callback) {
        this.couponsInterfaces.add(callback);
    }

    /**
     * Treats the cancel coupon response
     *
     * @param response Response used to treat data
     * @param strCode  Code to check valid response
     */
    public void treatCancelCouponResponse(EMMAInAppResponse response, String strCode) {
        // Cancellation counts as successful when the code is between 200 and 299; for example, 204
        // is true and 300 is false. If the code is not a number, NumberFormatException is thrown,
        // but only when at least one callback is not null.
        for (EMMACouponsInterface couponInterface : this.couponsInterfaces)
            if (couponInterface != null)
                couponInterface.onCouponCancelled(
                        Integer.valueOf(strCode) >= 200
                                && Integer.valueOf(strCode) < 300
                );
    }

    /**
     * Treats coupon callback
     *
     * @param response New response to be used to hit callbacks
     */
    public void treatCouponsResponse(EMMAInAppResponse response) {
        for (EMMACouponsInterface couponInt : this.couponsInterfaces) {
            if (couponInt != null)
                couponInt.onCouponsReceived(response.coupons);
        }
    }

    /**
     * Treats the redeem response
     *
     * @param response New response to be used to hit callbacks
     * @param strCode  Code to check valid response
     */
    public void treatRedeemResponse(EMMAInAppResponse response, String strCode) {
        for (EMMACouponsInterface couponInt : this.couponsInterfaces) {
            if (couponInt != null)
                couponInt.onCouponRedemption(strCode.equals("211"));
        }
    }

    /**
     * Treats response for valid redeems
     *
     * @param response New response to be used to hit callbacks
     * @param strCode  Code to check valid response
     */
    public void treatValidRedeemsResponse(EMMAInAppResponse response, String strCode) {
        for (EMMACouponsInterface couponInt : this.couponsInterfaces) {
            if (couponInt != null)
                couponInt.onCouponValidRedeemsReceived(response.validRedeems);
        }
    }
}
