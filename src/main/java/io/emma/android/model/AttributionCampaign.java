/*
 * Holds an attribution campaign's hash, timestamps, window and parameters, and turns them into a
 * JSON object with three keys. Both converters read the same getters, so hash, date and attrw come
 * out alike whether a Gson JsonObject or an org.json JSONObject is wanted. The date written is
 * whichever of updated or created getDate picks.
 */
package io.emma.android.model;

import com.google.gson.JsonObject;

import io.emma.android.utils.EMMAUtils;

import java.io.Serializable;
import java.util.Date;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AttributionCampaign implements Serializable {

    private static final long serialVersionUID = 1L;

    private int attributionWindow;

    private Date created;

    private String hashSource;

    private Map<String, String> params;

    private Date updated;

    public int getAttributionWindow() {
        return attributionWindow;
    }

    public Date getCreated() {
        return created;
    }

    /**
     * Prefers the update time and falls back to the creation time, so a campaign that was never
     * updated reports when it was created. It returns null only when both are null.
     */
    public Date getDate() {
        if (getUpdated() != null) {
            return getUpdated();
        }
        return getCreated();
    }

    public String getHashSource() {
        return hashSource;
    }

    public Map<String, String> getParams() {
        return params;
    }

    public Date getUpdated() {
        return updated;
    }

    public void setAttributionWindow(final int attributionWindow) {
        this.attributionWindow = attributionWindow;
    }

    public void setCreated(final Date created) {
        this.created = created;
    }

    public void setHashSource(final String hashSource) {
        this.hashSource = hashSource;
    }

    public void setParams(final Map<String, String> params) {
        this.params = params;
    }

    public void setUpdated(final Date updated) {
        this.updated = updated;
    }

    /**
     * Builds the Gson form, rendering the date with the pattern yyyy-MM-dd HH:mm:ss and writing
     * the window as a number under attrw.
     */
    public JsonObject toJson() {
        JsonObject originObject = new JsonObject();
        originObject.addProperty("hash", getHashSource());
        originObject.addProperty("date", EMMAUtils.dateToString(getDate(), "yyyy-MM-dd HH:mm:ss"));
        originObject.addProperty("attrw", getAttributionWindow());
        return originObject;
    }

    /**
     * Writes the same keys and date format as toJson but uses org.json, whose put declares
     * JSONException.
     */
    public JSONObject toJsonLegacy() throws JSONException {
        JSONObject originObject = new JSONObject();
        originObject.put("hash", getHashSource());
        originObject.put("date", EMMAUtils.dateToString(getDate(), "yyyy-MM-dd HH:mm:ss"));
        originObject.put("attrw", getAttributionWindow());
        return originObject;
    }
}
