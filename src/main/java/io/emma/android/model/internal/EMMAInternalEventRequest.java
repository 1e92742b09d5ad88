/*
 * Builds an event operation for transmission. The main constructor records the user, the device,
 * an empty attribute map and the event name cut to 255 characters, then stamps type "event" and
 * action "none". The second constructor wraps a public event request, using its token as the name
 * and copying its listener, attributes and custom id only when present. Rule events, and events
 * with a String attribute containing "e_click_engagement", are sent immediately; only rule events
 * are removed on error.
 */
package io.emma.android.model.internal;

import io.emma.android.controllers.EMMAKeysController;
import io.emma.android.model.EMMAEventRequest;

import java.util.HashMap;

/**
 * Event request
 * <p>
 */
public class EMMAInternalEventRequest extends EMMAObservableTransmitObject {
    private boolean isRule = false;

    @SuppressWarnings("unused")
    public EMMAInternalEventRequest() {
        // Always throws, so instances can only come from the constructors that take arguments.
        throw new UnsupportedOperationException();
    }

    /**
     * Creates a newInstance EMMA Event with a name.
     * @param user {@link EMMAUser}
     * @param device {@link EMMADevice}
     * @param eventName Event name
     * @param isRule Boolean indicating if is rule
     */
    public EMMAInternalEventRequest(EMMAUser user, EMMADevice device, String eventName, boolean isRule) {
        this.isRule = isRule;
        setUser(user);
        setAttributes(new HashMap<String, Object>());
        setDevice(device);

        // eventName must be non-null, since cleanName calls length() on it.
        String name = cleanName(eventName);
        setValue(EMMAKeysController.ServerKey.EVENT_NAME, name);
        setType(getType());
        setAction(getAction());
    }

    public EMMAInternalEventRequest(EMMAUser user, EMMADevice device, EMMAEventRequest request) {
        this(user, device, request.getToken(), false);

        if (request.getRequestListener() != null) {
            setRequestListener(request.getRequestListener());
        }

        if (request.getAttributes() != null) {
            setAttributes(request.getAttributes());
        }

        if (request.getCustomId() != null) {
            setCustomId(request.getCustomId());
        }
    }

    private String cleanName(String name) {
        // A 300-character name keeps its first 255 characters; names of 255 characters or fewer
        // pass through unchanged.
        if (name.length() > 255) {
            name = name.substring(0, 255);
        }

        return name;
    }

    private boolean hasImmediateAttributes() {
        boolean immediateAttr = false;
        for (Object object : getAttributtes().values()) {
            if (object instanceof String) {
                if (((String) object).contains("e_click_engagement")) {
                    immediateAttr = true;
                    break;
                }
            }
        }

        return immediateAttr;
    }

    private void setIsRule(boolean value) {
        this.isRule = value;
    }

    @Override
    public String getAction() {
        return "none";
    }

    @Override
    public String getType() {
        return "event";
    }

    @Override
    public boolean isImmediateOperation() {
        return isRule || hasImmediateAttributes();
    }

    public boolean isRule() {
        return isRule;
    }

    @Override
    public boolean removeOnError() {
        return isRule();
    }

    /**
     * Sets EMMA_RULES to "1" only when the flag is turned on; turning it off leaves any earlier
     * value in place.
     */
    public void setRule(boolean value) {
        if (value) {
            setValue(EMMAKeysController.ServerKey.EMMA_RULES, "1");
        }

        this.isRule = value;
    }
}
