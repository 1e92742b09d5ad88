/*
 * Gson fills this reply holder from JSON. Each field is read from the key named in its
 * @SerializedName, or from its own field name (config, rule, status) when it has no annotation.
 * Any field whose key is absent stays null.
 */
package io.emma.android.model;

import com.google.gson.JsonElement;

import io.emma.android.model.internal.EMMAInAppResponse;
import io.emma.android.model.internal.EMMANativeAdResponse;
import io.emma.android.model.internal.EMMARuleResponse;
import io.emma.android.model.internal.EMMASessionConfigResponse;

import java.util.List;

import com.google.gson.annotations.SerializedName;

@SuppressWarnings("unused")
public class EMMAResponse {

    public EMMASessionConfigResponse config;

    @SerializedName("response")
    public EMMAInAppResponse inAppResponse;

    @SerializedName("data")
    public JsonElement data;

    @SerializedName("native_ad")
    public EMMANativeAdResponse nativeAdResponse;

    @SerializedName("native_ads")
    public List<EMMANativeAdResponse> nativeAdsResponse;

    public EMMARuleResponse rule;
    public String status;
}
