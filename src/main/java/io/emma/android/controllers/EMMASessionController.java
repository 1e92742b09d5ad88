/*
 * Measures each app session and keeps a running average session time and a session count in the
 * data controller. initSessionTime records the start, and endSessionTime measures the time since
 * then and folds it into the stored average. It then saves both values and tracks an
 * emma_app_session event with the average in seconds. initSessionTime must run before
 * endSessionTime, because the start time is read without a null check.
 */
package io.emma.android.controllers;

import io.emma.android.utils.EMMALog;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * EMMA session provider.
 */
public class EMMASessionController extends EMMABaseController {

    /**
     * Sessions of this length or shorter change neither the average nor the count, and send no
     * event.
     */
    private final int MINIMUM_SESSION_DURATION = 1000; // ms
    /**
     * Null until initSessionTime sets it.
     */
    private Date startSessionTime;

    public EMMASessionController(EMMAController controller) {
        super(controller);
    }

    /**
     * Closing the session and sending the session time to the saved sessions
     */
    public void endSessionTime() {
        long currentTimeMillis = new Date().getTime();
        long startSessionMillis = startSessionTime.getTime();
        long sessionTotalTime = currentTimeMillis - startSessionMillis;
        float averageSessionTime = getMainController().getDataController().getAverageSessionTime();
        int numSessions = getMainController().getDataController().getNumSessions();

        if (sessionTotalTime > MINIMUM_SESSION_DURATION) {
            // Rebuilds the stored total from average times count. For example, an average of 2000
            // ms over 3 sessions gives 6000, and a new 4000 ms session makes 10000, so the new
            // average is 10000 / 4 = 2500 ms.
            float persistedTotalSessionTime = averageSessionTime * numSessions;
            persistedTotalSessionTime += sessionTotalTime;
            if (numSessions > 0) {
                averageSessionTime = persistedTotalSessionTime / (numSessions + 1);
            } else {
                // With no earlier sessions, the average is just this session's time.
                averageSessionTime = persistedTotalSessionTime;
            }
            numSessions++;

            EMMALog.d("Num total sessions: " + numSessions);
            getMainController().getDataController().saveSessionTimeData(averageSessionTime, numSessions);

            Map<String, Object> eventParams = new HashMap<>();
            // The average is sent in seconds. The key is left out when that value is infinite, but
            // the event is still tracked.
            if (!Float.isInfinite(averageSessionTime / 1000)) {
                eventParams.put(EMMAKeysController.getInstance().getKey(EMMAKeysController.ServerKey.SESSION_TIME), averageSessionTime / 1000);
            }
            getMainController().getEventController().trackEvent("emma_app_session", eventParams, false);
        }
    }

    /**
     * Initialization of each session
     */
    public void initSessionTime() {
        this.startSessionTime = new Date();
    }
}
