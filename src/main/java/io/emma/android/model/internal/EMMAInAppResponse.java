package io.emma.android.model.internal;

import io.emma.android.model.EMMAClickMode;
import io.emma.android.model.EMMACoupon;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import mg.c_2;

/**
 * In-app response parsed from JSON
 * <p>
 */
public class EMMAInAppResponse {
    public Map<String, String> params;
    public String id;
    public String action;
    public String type;
    public int times = 0;
    /**
     * Defaults to -1 when the JSON omits the field, which keeps it apart from an explicit zero.
     */
    public int validRedeems = -1;

    @c_2(value = "horizontal_location")
    public int horizontalLocation;
    @c_2(value = "vertical_location")
    public int verticalLocation;
    public EMMAClickMode clickMode;
    @c_2(value = "emma_shown_time")
    public int showTime;
    @c_2(value = "emma_banner_time")
    public int bannerTime;
    @c_2(value = "emma_banner_max")
    public int bannerMax;
    @c_2(value = "IMAGE_URL")
    public String imageUrL;
    @c_2(value = "emma_url_banner_sp")
    public String bannerUrl;
    @c_2(value = "emma_message")
    public String message;
    @c_2(value = "URL")
    public String url;
    @c_2(value = "emma_background_color")
    public String backgrounColor;
    @c_2(value = "emma_text_color")
    public String textColor;
    @c_2(value = "emma_show_on")
    public int showOn;
    @c_2(value = "emma_position")
    public int position;
    public int canClose;
    /**
     * Starts as an empty list, so the field is not null unless the JSON carries an explicit null.
     */
    public List<EMMACoupon> coupons = new ArrayList<>();
}
