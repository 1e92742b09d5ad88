package io.emma.android.interfaces;

import io.emma.android.model.EMMANativeAd;

import java.util.List;

/**
 * Receives every native ad of the template it was registered for.
 */
public interface EMMABatchNativeAdInterface extends EMMAInAppMessageInterface {
    /**
     * Gets the whole list in one call rather than one call per ad.
     */
    void onBatchReceived(List<EMMANativeAd> nativeAds);
}
