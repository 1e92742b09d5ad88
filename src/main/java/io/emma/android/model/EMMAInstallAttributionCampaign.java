/*
 * Read-only record of the campaign an install was attributed to: its id, name, source and click
 * parameters, all set once in the constructor. Gson maps the click parameters from the JSON key
 * click_params, and the other fields keep their own names.
 */
package io.emma.android.model;

import java.util.Map;

import com.google.gson.annotations.SerializedName;

public class EMMAInstallAttributionCampaign {

    @SerializedName("click_params")
    private Map<String, String> clickParams;

    private int id;

    private String name;

    private EMMAInstallAttributionSource source;

    public EMMAInstallAttributionCampaign(final int id, final String name, final EMMAInstallAttributionSource source, final Map<String, String> clickParams) {
        this.id = id;
        this.name = name;
        this.source = source;
        this.clickParams = clickParams;
    }

    public Map<String, String> getClickParams() {
        return clickParams;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public EMMAInstallAttributionSource getSource() {
        return source;
    }
}
