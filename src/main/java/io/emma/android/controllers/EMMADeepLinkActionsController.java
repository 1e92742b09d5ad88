package io.emma.android.controllers;

import io.emma.android.EMMA;
import io.emma.android.model.EMMAEventRequest;
import io.emma.android.utils.EMMALog;

/**
 * Runs the actions a powlink carries in its pwlact and pwlval parameters. The action "event"
 * tracks the event whose token is the value.
 */
public class EMMADeepLinkActionsController {

    public void executeAction(String action, String value) {
        // Any other action, and an event with a null or empty value, is only logged.
        if ("event".equals(action) && value != null && !value.isEmpty()) {
            // Goes through EMMA, so the event is dropped when no session has started.
            EMMA.getInstance().trackEvent(new EMMAEventRequest(value));
        } else {
            EMMALog.d("Unknown powlink action " + action + " with value " + value);
        }
    }
}
