package io.emma.android.controllers;

import android.app.Activity;
import android.content.res.Resources;

import io.emma.android.utils.EMMAUtils;

/**
 * How the app's current screen looks: whether it shows the status bar, and how tall that is.
 */
public class EMMAAppController extends EMMABaseController {

    public EMMAAppController(EMMAController mainController) {
        super(mainController);
    }

    /**
     * True unless the current activity is full screen; false when there is no current activity.
     */
    public boolean appHaveStatusBar() {
        Activity activity = getMainController().getCurrentActivity();
        return activity != null && !EMMAUtils.isFullScreen(activity);
    }

    /**
     * Height of the status bar in pixels, or 0 when the system does not define one.
     */
    public int getStatusBarHeight() {
        Resources resources = getMainController().getApplicationContext().getResources();
        // Looked up by name among the platform's resources; an id of 0 means it was not found.
        int id = resources.getIdentifier("status_bar_height", "dimen", "android");
        return id > 0 ? resources.getDimensionPixelSize(id) : 0;
    }
}
