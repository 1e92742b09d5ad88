/*
 * Plain data object that Gson fills from an in-app message response. Public fields match JSON keys
 * by their own name or, where @SerializedName is present, by the given key; for example, the
 * message field is read from emma_message.
 */
package io.emma.android.model.internal;

import io.emma.android.model.EMMAClickMode;
import io.emma.android.model.EMMACoupon;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.google.gson.annotations.SerializedName;

/**
 * In-app response parsed from JSON
 * <p>
 */
public class EMMAInAppResponse {
    public Map<String, String> params;
    public String id;
    public String action;
    public String type;
    /**
     * Gson creates this object through the default constructor and only overwrites keys it finds
     * in the JSON. The initialisers are therefore the values kept for absent keys: times stays 0,
     * validRedeems stays -1 and coupons stays an empty, non-null list.
     */
    public int times = 0;
    public int validRedeems = -1;

    @SerializedName(value = "horizontal_location")
    public int horizontalLocation;
    @SerializedName(value = "vertical_location")
    public int verticalLocation;
    public EMMAClickMode clickMode;
    @SerializedName(value = "emma_shown_time")
    public int showTime;
    @SerializedName(value = "emma_banner_time")
    public int bannerTime;
    @SerializedName(value = "emma_banner_max")
    public int bannerMax;
    @SerializedName(value = "IMAGE_URL")
    public String imageUrL;
    @SerializedName(value = "emma_url_banner_sp")
    public String bannerUrl;
    @SerializedName(value = "emma_message")
    public String message;
    @SerializedName(value = "URL")
    public String url;
    @SerializedName(value = "emma_background_color")
    public String backgrounColor;
    @SerializedName(value = "emma_text_color")
    public String textColor;
    @SerializedName(value = "emma_show_on")
    public int showOn;
    @SerializedName(value = "emma_position")
    public int position;
    public int canClose;
    public List<EMMACoupon> coupons = new ArrayList<>();
}
