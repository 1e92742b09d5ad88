/*
 * Callbacks for the outcome of a permission request, each given the permission name; the grant
 * callback also gets an onCreateEvent flag.
 */
package io.emma.android.interfaces;

public interface EMMAPermissionInterface {
    void onPermissionDenied(String permissionName);

    void onPermissionGranted(String permissionName, boolean onCreateEvent);

    void onPermissionShouldShowRequestPermissionRationale(String permissionName);

    void onPermissionWaitingForAction(String permissionName);
}
