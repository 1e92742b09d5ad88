package io.emma.android.controllers;

import io.emma.android.model.EMMAEventRequest;
import io.emma.android.model.internal.EMMADashboardEvent;
import io.emma.android.model.internal.EMMAInternalEventRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Queues the events the SDK and the app track.
 */
public class EMMAEventController extends EMMABaseController {

    /**
     * Kept per controller, so each new session's controller sends the start again.
     */
    private boolean sessionStartSent = false;
    /**
     * Replaced whole by parseScreenEvents and never changed in place, so trackEvent loops over a
     * complete list.
     */
    private List<EMMADashboardEvent> screenEvents = new ArrayList<>();

    public EMMAEventController(EMMAController mainController) {
        super(mainController);
    }

    /**
     * Queues an event. When the attributes name a screen that the dashboard defines as an active
     * screen event, that event is tracked too.
     */
    public void trackEvent(String name, Map<String, ?> attributes, boolean isRule) {
        EMMAInternalEventRequest request = new EMMAInternalEventRequest(getMainController().getUserController().getUser(),
                getMainController().getDevice(), name, isRule);
        request.setRule(isRule);
        if (attributes != null) {
            // Copied, so later changes to the caller's map do not change the queued request.
            request.setAttributes(new HashMap<String, Object>(attributes));
            for (EMMADashboardEvent screenEvent : screenEvents) {
                // Matched against the e_screen_name attribute. The nested call has no attributes,
                // so it never matches again and the nesting stops at one level.
                if (screenEvent.getName() != null && screenEvent.getName().equals(attributes.get("e_screen_name"))) {
                    // The screen event is queued before the event that set it off.
                    trackEvent(screenEvent.getToken(), null, false);
                }
            }
        }
        queue(request);
    }

    /**
     * Queues an event that the app built.
     */
    public void trackEvent(EMMAEventRequest eventRequest) {
        queue(new EMMAInternalEventRequest(getMainController().getUserController().getUser(),
                getMainController().getDevice(), eventRequest));
    }

    private void queue(EMMAInternalEventRequest request) {
        // Attribution is added before the request enters the queue.
        getMainController().getAttributionController().addAttributionCampaignIfNeeded(request);
        getMainController().getOperationQueue().addObjectToQueue(request);
    }

    /**
     * Tracks the session start once per controller.
     */
    public synchronized void sendStartSessionEventIfNeeded() {
        if (!sessionStartSent) {
            // Set first, so a second call never queues a second start.
            sessionStartSent = true;
            trackEvent(EMMAKeysController.get(EMMAKeysController.ServerKey.START_SESSION), null, false);
        }
    }

    /**
     * Keeps the active screen events of the dashboard configuration.
     */
    public void parseScreenEvents(List<EMMADashboardEvent> events) {
        List<EMMADashboardEvent> kept = new ArrayList<>();
        if (events != null) {
            for (EMMADashboardEvent event : events) {
                if (event.isScreenEvent() && event.isActive()) {
                    kept.add(event);
                }
            }
        }
        screenEvents = kept;
    }
}
