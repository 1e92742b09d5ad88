/*
 * Activity launched from a notification that shows nothing. It unpacks the marshalled notification
 * from the intent, stores it along with which button was tapped, reports the push as seen, and
 * then opens either the notification's target activity or the app's launcher activity. It finishes
 * itself in onCreate whether or not the intent carried a notification.
 */
package io.emma.android.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import io.emma.android.controllers.EMMADataController;
import io.emma.android.controllers.EMMAPushController;
import io.emma.android.model.internal.EMMANotification;
import io.emma.android.utils.EMMALog;
import io.emma.android.utils.EMMAParcelableUtils;

/**
 * Started by a tapped notification or one of its buttons: stores the notification and the
 * button, marks the push as seen and opens the app. It shows nothing.
 */
public class EMMAInternalPushActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The notification arrives as marshalled Parcel bytes under this key. An intent without it
        // only finishes.
        byte[] marshalled = getIntent().getByteArrayExtra("EMMANotification");
        if (marshalled != null) {
            EMMANotification notification = EMMAParcelableUtils.unMarshall(marshalled, EMMANotification.CREATOR);
            EMMADataController dataController = new EMMADataController(getApplicationContext());
            dataController.saveNotificationData(notification);

            // The action holds the tapped button's index as a decimal string. A body tap has a
            // non-numeric or null action, and parseInt(null) also throws NumberFormatException, so
            // -1 is kept and stored.
            int actionIndex = -1;
            try {
                actionIndex = Integer.parseInt(getIntent().getAction());
            } catch (NumberFormatException e) {
                EMMALog.d("Notification opened from its body");
            }
            dataController.applyIntValueToKey("EMMAPushOpenFromAction", actionIndex);
            EMMAPushController.markPushAsSeen(getApplicationContext(), notification.getId(), getIntent().getStringExtra("EMMAPushActionId"));

            // Prefers the activity class the notification names. Otherwise it uses the launcher
            // intent, which can be null, hence the check below.
            Intent open = notification.getActivityToExecute() != null
                    ? new Intent(this, notification.getActivityToExecute())
                    : getPackageManager().getLaunchIntentForPackage(getPackageName());
            if (open != null) {
                startActivity(open);
            }
        }
        finish();
    }
}
