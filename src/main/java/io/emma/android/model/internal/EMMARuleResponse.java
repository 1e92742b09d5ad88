/*
 * Holds one rule as Gson deserializes it: annotated fields read the named JSON keys and every
 * other field is matched by its own name.
 */
package io.emma.android.model.internal;

import io.emma.android.model.EMMAClickMode;

import java.util.HashMap;
import java.util.Map;

import com.google.gson.annotations.SerializedName;

public class EMMARuleResponse {
    @SerializedName("URL")
    public String url;

    /**
     * Starts as an empty HashMap, so the map is there even when the JSON has no params entry.
     */
    public Map<String, String> params = new HashMap<>();

    @SerializedName("IMAGE_URL")
    public String imageUrl;

    @SerializedName("vertical_location")
    public int verticalLocation;

    @SerializedName("horizontal_location")
    public int horizontalLocation;

    public Integer id;
    public Integer times;
    public Integer canClose;
    public String type;
    public EMMAClickMode clickMode;
    public String emma_message;
    public String emma_text_color;
    public String emma_background_color;
    public String emma_url_banner_sp;
    public String emma_url_banner_tb;
    public Long emma_shown_time;
    public Integer emma_banner_max;
    public Integer emma_banner_time;
    public Integer emma_show_on;
    public Integer emma_position;

    /**
     * Multiplies the stored value by 1000, so 5 gives 5000.
     */
    public Long getStripShownTime() {
        return emma_shown_time * 1000;
    }
}
