/*
 * Attribution operation (type "attribution", action "add") that carries the device and the
 * referrer JSON under attribution_data, tagged with type google_referrer_api. It is sent
 * immediately and kept on error.
 */
package io.emma.android.model.internal;

import com.google.gson.JsonObject;

/**
 * Referrer attribution request.
 * <p>
 */
public class EMMAReferrerAttrRequest extends EMMATransmitObject {
    public EMMAReferrerAttrRequest(EMMADevice device, JsonObject referrerJsonData) {
        setDevice(device);
        setType(getType());
        setAction(getAction());
        prepareAttributionData(referrerJsonData);
    }

    @Override
    public String getAction() {
        return "add";
    }

    @Override
    public String getType() {
        return "attribution";
    }

    @Override
    public boolean isImmediateOperation() {
        return true;
    }

    public void prepareAttributionData(JsonObject referrerJsonData){
        // Writes into the params map inherited from the base class; calling it again replaces both
        // entries.
        this.getParams().put("type", "google_referrer_api");
        this.getParams().put("attribution_data", referrerJsonData);
    }

    @Override
    public boolean removeOnError() {
        return false;
    }
}
