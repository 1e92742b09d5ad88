/*
 * One-shot activity that asks the system for the single permission named in its intent extra and
 * relays the outcome to a listener kept in a static field. The listener, if one is registered,
 * first hears that the request is waiting. It then hears that the permission was granted, denied,
 * or needs a rationale, after which the activity finishes.
 */
package io.emma.android.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.core.app.ActivityCompat;

import io.emma.android.interfaces.EMMAPermissionInterface;

/**
 * Asks the system for one permission, reports the answer to the listener and finishes.
 */
public class PermissionsActivity extends Activity {

    private static final String EXTRA_PERMISSION = "EMMAPermission";

    /**
     * Static, so it is shared by every instance and outlives them; the latest registration
     * replaces the previous one.
     */
    private static EMMAPermissionInterface listener;

    private String permission;

    public static void setPermissionControllerListener(EMMAPermissionInterface permissionListener) {
        listener = permissionListener;
    }

    public static Intent createIntent(Context context, String permission) {
        return new Intent(context, PermissionsActivity.class).putExtra(EXTRA_PERMISSION, permission);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        permission = getIntent().getStringExtra(EXTRA_PERMISSION);
        // Request code 1 is fixed. The result handler ignores the code because this is the only
        // request made.
        ActivityCompat.requestPermissions(this, new String[]{permission}, 1);
        if (listener != null) {
            listener.onPermissionWaitingForAction(permission);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (listener != null) {
            // An empty grantResults, which Android returns when the request is interrupted, counts
            // as not granted.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                listener.onPermissionGranted(permission, true);
            } else if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                listener.onPermissionShouldShowRequestPermissionRationale(permission);
            } else {
                listener.onPermissionDenied(permission);
            }
        }
        finish();
    }
}
