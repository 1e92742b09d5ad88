package io.emma.android.model;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;

import io.emma.android.utils.EMMALog;

import java.util.Date;

/**
 * A class for implementing a dialog to rate the app with EMMA. A custom dialog is
 * shown if one is configured. In any other case, a default dialog will
 * be displayed. In both cases the user could:
 * - Rate the app.
 * - Not rate the app.
 * - Ignore and choice later.
 */
public class EMMARate implements DialogInterface.OnClickListener, DialogInterface.OnCancelListener {

    // Constants for shared preferences keys values
    private static final String LAST_VERSION_KEY = "last_version_rate";
    /**
     * Preference keys shared with showRateDialog and onClick; renaming one makes stored state from
     * earlier runs invisible.
     */
    private static final String FIRST_TIME_DIALOG = "first_time_dialog";
    private static final String LAST_FREQUENCY_SHOW = "last_frequency_show";
    private static final String REMIND_ME_LATER = "remind_me_later";

    @SuppressWarnings("WeakerAccess")
    public interface NotShowCallback {
        void then();
    }

    private Activity context;
    private SharedPreferences preferences;

    private Builder dialogBuilder = null;
    private String applicationId;
    private int rateFrequency = 0;
    private DialogInterface.OnCancelListener cancelListener;
    private DialogInterface.OnClickListener clickListener;
    // Default message
    private boolean customMessage = false;
    /**
     * Null means the store is opened with startActivity and the click listener is notified; a
     * value switches to startActivityForResult and skips that listener.
     */
    private Integer REQUEST_CODE = null;
    private String title;
    private String message;
    private String rate;
    private String later;
    private String dismiss;

    @SuppressWarnings("WeakerAccess")
    private NotShowCallback notShowCallback = null;
    private boolean afterUpdateVersion = false;

    /**
     * Constructs a new RateDialog object for a given activity.
     *
     * @param activity The alert will be shown on this activity.
     */
    public EMMARate(Activity activity) {
        this.context = activity;
        // All rate state lives in this private preferences file, so it survives restarts and is
        // shared by every EMMARate instance.
        this.preferences = context.getSharedPreferences("kEMMAFilesName", Context.MODE_PRIVATE);
    }

    /**
     * Verify if the alert will be shown.
     *
     * @return true if will be show the alert to rate the app.
     */
    private boolean checkIfAlertWillBeShown() {
        // Order matters: first run wins, then an elapsed frequency window, then a pending "Later",
        // then a version change. Only the first-run and "Later" branches clear their flag here, so
        // each of them triggers a single showing.
        String preferencesKey = FIRST_TIME_DIALOG;
        if (!preferences.getBoolean(FIRST_TIME_DIALOG, true)) {
            // A frequency of 0 disables the time-based check entirely rather than showing on every
            // call.
            if (rateFrequency != 0 && inTime()) return true;
            preferencesKey = REMIND_ME_LATER;
            if (!preferences.getBoolean(REMIND_ME_LATER, false)) {
                if (afterUpdateVersion) {
                    // The empty-string default means a first stored comparison treats any real
                    // version name as changed.
                    return !getAppVersion().equals(preferences.getString(LAST_VERSION_KEY, ""));
                }
                return false;
            }
        }
        preferences.edit().putBoolean(preferencesKey, false).apply();
        return true;
    }

    private String getAppVersion() {
        // Stays empty when the package lookup fails, and the empty string is then stored as the
        // last version.
        String VERSION_NAME = "";
        try {
            PackageManager packageManager = context.getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
            VERSION_NAME = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            EMMALog.d("App version not found for rate");
        }
        return VERSION_NAME;
    }

    /**
     * Gets the unlocalized application name
     */
    private String getApplicationName(Context context) {
        final PackageManager pm = context.getPackageManager();
        ApplicationInfo ai = null;
        try {
            ai = pm.getApplicationInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        // The cast holds only if the label is a String; a styled CharSequence label would throw
        // ClassCastException.
        return (String) (ai != null ? pm.getApplicationLabel(ai) : "(unknown)");
    }

    private long hoursToMiliSeconds(int hours) {
        // Cast before multiplying so large hour counts do not overflow int; for example 24 hours
        // gives 86,400,000 ms.
        return (long) hours * 3600000;
    }

    private boolean inTime() {
        // With nothing stored, lastShow is 0, so any positive frequency counts as elapsed.
        long lastShow = preferences.getLong(LAST_FREQUENCY_SHOW, 0);
        long actualTime = new Date().getTime();
        return (lastShow + hoursToMiliSeconds(rateFrequency)) <= actualTime;
    }

    /**
     * Display a default dialog to rate the app.
     */
    private void showDefaultDialog() {
        // Texts set through whitCustomMessage are kept; otherwise English defaults built from the
        // app label are used.
        if (!customMessage) {
            title = "Rate " + getApplicationName(context.getApplicationContext());
            message = "If you enjoy using " + getApplicationName(context.getApplicationContext()) + ", please take a moment to rate it. " + "Thanks for your" + " support!";
            rate = "Rate!";
            later = "Later";
            dismiss = "No thanks";
        }
        Builder builder = new Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(rate, this)
                .setNegativeButton(dismiss, this)
                .setNeutralButton(later, this)
                .setOnCancelListener(this);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Display the dialog configured.
     */
    private void showDialog(Builder builder) {
        // Buttons exist only after show(), so the texts are read afterwards and re-registered with
        // this listener; a custom builder button without text would make getText() fail.
        AlertDialog dialog = builder.create();
        dialog.show();
        String positiveButton = (String) dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText();
        String cancelButton = (String) dialog.getButton(DialogInterface.BUTTON_NEUTRAL).getText();
        String dismissButton = (String) dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText();
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, positiveButton, this);
        dialog.setButton(DialogInterface.BUTTON_NEUTRAL, cancelButton, this);
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, dismissButton, this);
        dialog.setOnCancelListener(this);
    }

    /**
     * Display a default dialog or the dialog configure by the user.
     */
    private void showRateDialog() {
        // State is saved before the dialog appears, so the version, the first-run flag and the
        // frequency timestamp are updated even if the user never taps a button.
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(LAST_VERSION_KEY, getAppVersion());
        editor.putBoolean(FIRST_TIME_DIALOG, false);
        editor.putLong(LAST_FREQUENCY_SHOW, new Date().getTime());
        editor.apply();
        if (dialogBuilder != null) {
            showDialog(dialogBuilder);
        } else {
            showDefaultDialog();
        }
    }

    /**
     * Show a rate dialog if the configurations are satisfied.
     *
     * @return this
     */
    public EMMARate init() {
        // The callback runs only when nothing is shown; a shown dialog reports through the click
        // and cancel listeners instead.
        if (checkIfAlertWillBeShown()) {
            showRateDialog();
        } else if (notShowCallback != null) {
            notShowCallback.then();
        }
        return this;
    }

    /**
     * Automatically triggered when the user cancels the alert.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        if (cancelListener != null) {
            cancelListener.onCancel(dialog);
        }
    }

    /**
     * Automatically triggered when the user click on any button of the Alert displayed.
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        SharedPreferences.Editor editor = preferences.edit();
        switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
                try {
                    // Uses the id from setApplicationId; if it was never set, the link contains
                    // "null".
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + applicationId));
                    EMMALog.d("market://details?id=" + getApplicationName(context.getApplicationContext()));
                    if (REQUEST_CODE != null) {
                        context.startActivityForResult(intent, REQUEST_CODE);
                    } else {
                        context.startActivity(intent);
                        if (clickListener != null) clickListener.onClick(dialog, which);
                    }
                } catch (ActivityNotFoundException e) {
                    // Without a store app the click listener is not called, but the dialog is
                    // still dismissed below.
                    EMMALog.d("No Play Store installed");
                }
                break;
            case DialogInterface.BUTTON_NEUTRAL:
                // Makes the next init() show the dialog again; checkIfAlertWillBeShown clears the
                // flag when it does.
                editor.putBoolean(REMIND_ME_LATER, true);
                if (clickListener != null) clickListener.onClick(dialog, which);
                break;
            case DialogInterface.BUTTON_NEGATIVE:
                if (clickListener != null) clickListener.onClick(dialog, which);
                break;
        }
        // The editor is applied for every button, but only the neutral branch writes anything.
        editor.apply();
        dialog.dismiss();
    }

    /**
     * Recover the Activity result in the corresponding Request Code configured.
     *
     * @param requestCode the class request code
     * @return this
     */
    public EMMARate setActivityOnResultCode(int requestCode) {
        this.REQUEST_CODE = requestCode;
        return this;
    }

    /**
     * Set the actual application identifier.
     *
     * @return this
     */
    public EMMARate setApplicationId(String applicationId) {
        this.applicationId = applicationId;
        return this;
    }

    /**
     * Set a custom dialog to display, otherwise a default will shown.
     *
     * @param dialog the configured dialog to be shown
     * @return this
     */
    public EMMARate setCustomDialog(Builder dialog) {
        this.dialogBuilder = dialog;
        return this;
    }

    /**
     * This is triggered when the rate dialog is rejected to be shown.
     *
     * @param callback the callback to run when the dialog is not shown
     * @return this
     */
    public EMMARate setNotShowCallback(NotShowCallback callback) {
        this.notShowCallback = callback;
        return this;
    }

    /**
     * Add a listener for when the dialog be cancelled.
     *
     * @param listener the listener associated with the dialog
     * @return this
     */
    public EMMARate setOnCancelListener(DialogInterface.OnCancelListener listener) {
        this.cancelListener = listener;
        return this;
    }

    /**
     * Add a listener that will be called when a button of the dialog be presses.
     *
     * @param listener the listener associated with the dialog
     *                 button.
     * @return this
     */
    public EMMARate setOnClickListener(DialogInterface.OnClickListener listener) {
        this.clickListener = listener;
        return this;
    }

    /**
     * Set the alert to be displayed with a custom frequency.
     *
     * @param hours the hours to wait before showing the alert again
     * @return this
     */
    public EMMARate setRateFrequency(int hours) {
        this.rateFrequency = hours;
        return this;
    }

    /**
     * Set the alert to be shown after an update of the app
     *
     * @param afterUpdateVersion boolean for showing the alert after update.
     * @return this
     */
    public EMMARate setShowAfterUpdateVersion(boolean afterUpdateVersion) {
        this.afterUpdateVersion = afterUpdateVersion;
        return this;
    }

    /**
     * Set a custom message for the rate dialog. Use this method if you want to set the dialog strings
     * for your own.
     *
     * @param title   of the dialog
     * @param message of the dialog
     * @param rate    message for the button to rate
     * @param later   message for the button remeber later
     * @param dismiss message for the button to dismiss
     * @return this
     */
    public EMMARate whitCustomMessage(String title, String message, String rate, String later, String dismiss) {
        this.title = title;
        this.message = message;
        this.rate = rate;
        this.later = later;
        this.dismiss = dismiss;
        customMessage = true;
        return this;
    }
}
