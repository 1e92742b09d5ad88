/*
 * Turns Android activity lifecycle callbacks into session timing, session-start and screen-view
 * events, all sent through the shared EMMAController. The created, started, resumed and paused
 * callbacks go to private handlers, and the stopped, save-state and destroyed callbacks do
 * nothing. A pause schedules a delayed check on the main thread. If no resume clears the paused
 * flag before that check runs, session time is ended and the operation queue flushed, and the next
 * resume starts session time again. Create, start and resume each record the current activity, and
 * start also clears campaign rules and may track a screen event.
 */
package io.emma.android.appbehavior;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Application;
import android.os.Build.VERSION_CODES;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import io.emma.android.activities.EMMAInternalPushActivity;
import io.emma.android.activities.EMMAWebViewActivity;
import io.emma.android.activities.PermissionsActivity;
import io.emma.android.controllers.EMMAConfig;
import io.emma.android.controllers.EMMAController;
import io.emma.android.utils.EMMALog;

import java.util.HashMap;
import java.util.Map;

@TargetApi(VERSION_CODES.ICE_CREAM_SANDWICH)
public class EMMAActivityLifecycleCallbacks implements Application.ActivityLifecycleCallbacks {

    private EMMAController emmaController;

    /**
     * Bound to the main looper, so the delayed check runs on the same thread as the lifecycle
     * callbacks and reads the two flags without racing them.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    private Runnable check;
    /**
     * Starts true because the constructor has already started session time, so the first resume
     * does not start it a second time.
     */
    private boolean mIsForeground = true;
    private boolean mPaused = true;

    /**
     * Milliseconds a pause waits before counting as going to the background; a resume inside this
     * window sets mPaused to false and the pending check then does nothing.
     */
    private static final int CHECK_DELAY = 100;

    public EMMAActivityLifecycleCallbacks(EMMAController emmaController) {
        this.emmaController = emmaController;
        emmaController.getSessionController().initSessionTime();
    }

    /**
     * Compares exact classes with equals, so a subclass of one of these SDK activities counts as
     * an app activity.
     */
    private boolean isSdkActivity(Activity activity) {
        if (activity == null) return false;

        if (activity.getClass().equals(EMMAWebViewActivity.class)
                || activity.getClass().equals(PermissionsActivity.class)
                || activity.getClass().equals(EMMAInternalPushActivity.class))
            return true;

        return false;
    }

    private void onCreated(Activity activity) {
        emmaController.setCurrentActivity(activity);

        if (!isSdkActivity(activity))
            emmaController.getEventController().sendStartSessionEventIfNeeded();
    }

    private void onPaused() {
        mPaused = true;

        // Cancels the previous pending check so only one is queued, and each pause restarts the
        // full delay.
        if (check != null)
            handler.removeCallbacks(check);

        handler.postDelayed(check = new Runnable() {
            @Override
            public void run() {
                // Both flags are needed: mPaused false means a resume arrived during the delay,
                // and mIsForeground false means the app was already marked as in the background,
                // so the session is not ended twice.
                if (mIsForeground && mPaused) {
                    // Cleared before the calls so that the session is ended once even if they
                    // throw, and the next resume sees a background-to-foreground switch.
                    mIsForeground = false;
                    try {
                        // end session time
                        emmaController.getSessionController().endSessionTime();
                        emmaController.getOperationQueue().flush();
                    } catch (Exception e) {
                        EMMALog.e("Error sending session time");
                    }
                }
            }
        }, CHECK_DELAY);
    }

    private void onResumed(Activity activity) {
        mPaused = false;
        // Example: A is paused, 100 ms pass and the check clears mIsForeground, then B resumes, so
        // wasBackground is true and session time restarts; if B resumes after 50 ms, wasBackground
        // is false and nothing restarts.
        boolean wasBackground = !mIsForeground;
        mIsForeground = true;

        if (wasBackground)
            emmaController.getSessionController().initSessionTime();

        emmaController.setCurrentActivity(activity);
    }

    private void onStarted(Activity activity) {

        // Runs on every start, including SDK activities, before any screen event is tracked.
        emmaController.getCampaignController().cleanRules();

        // The check runs on the activity being started, so SDK screens are not tracked as the app's.
        if (trackActivityView(activity)) {
            String activityName = activity.getClass().getSimpleName();
            // A non-null title wins over the simple class name, so an activity titled "Checkout"
            // is reported as "Checkout" and not as its class name.
            if (activity.getTitle() != null)
                activityName = activity.getTitle().toString();

            Map<String, Object> activityMap = new HashMap<>();
            activityMap.put("e_event_type", "e_screen_event");
            activityMap.put("e_screen_name", activityName);
            emmaController.getEventController().trackEvent(
                    "emma_auto_event", activityMap, true);
        }

        // Activities in the controller's system-activity set are not recorded as current, so the
        // previously recorded activity stays in place.
        if (!emmaController.getSystemActivities().contains(activity.getClass()))
            emmaController.setCurrentActivity(activity);
    }

    private boolean trackActivityView(Activity activity) {
        // For a non-null activity, screen events are tracked only when the config enables them and
        // the activity is not one of the SDK screens.
        return (activity == null) || (EMMAConfig.getInstance(activity).trackScreenEvents()
                && !isSdkActivity(activity));
    }

    //Activity callbacks are for resources cleaning and state control mainly
    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {
        onCreated(activity);
    }

    @Override
    public void onActivityStarted(Activity activity) {
        onStarted(activity);
    }

    @Override
    public void onActivityResumed(Activity activity) {
        onResumed(activity);
    }

    @Override
    public void onActivityPaused(Activity activity) {
        onPaused();
    }

    @Override
    public void onActivityStopped(Activity activity) {
        //nothing
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity,
                                            Bundle bundle) {
        //nothing
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        //nothing
    }
}
