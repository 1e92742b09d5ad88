package io.emma.android.model;

import com.google.gson.l_2;

import io.emma.android.model.internal.EMMAInAppResponse;
import io.emma.android.model.internal.EMMANativeAdResponse;
import io.emma.android.model.internal.EMMARuleResponse;
import io.emma.android.model.internal.EMMASessionConfigResponse;

import java.util.List;

import mg.c_2;

/**
 * Holds a parsed server reply; the annotations give the JSON key names for fields whose names
 * differ from those keys.
 */
@SuppressWarnings("unused")
public class EMMAResponse {

    public EMMASessionConfigResponse config;

    @c_2("response")
    public EMMAInAppResponse inAppResponse;

    @c_2("data")
    public l_2 data;

    @c_2("native_ad")
    public EMMANativeAdResponse nativeAdResponse;

    @c_2("native_ads")
    public List<EMMANativeAdResponse> nativeAdsResponse;

    public EMMARuleResponse rule;
    public String status;
}
