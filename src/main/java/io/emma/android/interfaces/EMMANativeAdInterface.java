package io.emma.android.interfaces;

import io.emma.android.model.EMMANativeAd;

/**
 * Receives the native ad of the template it was registered for.
 */
public interface EMMANativeAdInterface extends EMMAInAppMessageInterface {
    /**
     * Single-ad counterpart of EMMABatchNativeAdInterface; both also get shown, hide and close.
     */
    void onReceived(EMMANativeAd nativeAd);
}
