/*
 * Runs Android runtime permission requests one at a time, so only one permission screen is open.
 * checkPermission answers at once when the permission is already granted or needs a rationale.
 * Otherwise it stores the caller's listener in a shared map and, unless another request is
 * running, opens PermissionsActivity with this controller as its listener. The result callbacks
 * forward to the stored listener and then call checkIfPendingPermissionRequests, which starts the
 * next stored request. The map, the busy flag and the lock all live in the companion object, so
 * every instance shares them.
 */
package io.emma.android.controllers

import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import io.emma.android.activities.PermissionsActivity
import io.emma.android.interfaces.EMMAPermissionInterface
import io.emma.android.utils.EMMALog
import java.util.concurrent.ConcurrentHashMap

class EMMAPermissionsController(emmaController: EMMAController) : EMMABaseController(emmaController),
    EMMAPermissionInterface {

    override fun onPermissionGranted(permission: String, granted: Boolean) {
        try {
            synchronized(syncObject) {
                // The listener is looked up before checkIfPendingPermissionRequests removes its
                // entry; a permission with no stored listener only moves the queue on.
                permissionsRequest[permission]?.onPermissionGranted(permission, granted)
                checkIfPendingPermissionRequests(permission)
            }
        } catch (e: Throwable) {
            EMMALog.e("Error removing pending permission request")
        }
    }

    override fun onPermissionShouldShowRequestPermissionRationale(permission: String) {
        try {
            synchronized(syncObject) {
                permissionsRequest[permission]?.onPermissionShouldShowRequestPermissionRationale(permission)
                checkIfPendingPermissionRequests(permission)
            }
        } catch (e: Throwable) {
            EMMALog.e("Error removing pending permission request")
        }
    }

    override fun onPermissionDenied(permission: String) {
        try {
            synchronized(syncObject) {
                permissionsRequest[permission]?.onPermissionDenied(permission)
                checkIfPendingPermissionRequests(permission)
            }
        } catch (e: Throwable) {
            EMMALog.e("Error removing pending permission request")
        }
    }

    override fun onPermissionWaitingForAction(permission: String) {
        try {
            synchronized(syncObject) {
                // Waiting leaves the entry stored and the busy flag set, so no next request starts
                // yet.
                permissionsRequest[permission]?.onPermissionWaitingForAction(permission)
            }
        } catch (e: Throwable) {
            EMMALog.e("Error removing pending permission request")
        }
    }

    fun checkPermission(permission: String, permissionInterface: EMMAPermissionInterface) {
        synchronized(syncObject) {
            try {
                if (isPermissionGranted(mainController.applicationContext, permission)) {
                    //Permission already granted
                    permissionInterface.onPermissionGranted(permission, false)
                    EMMALog.d("Permission $permission is already granted")
                    return
                }

                val applicationContext = mainController.currentActivity
                // With no current activity, or one that is finishing, the request is neither
                // stored nor answered, so its listener gets no callback.
                if (applicationContext == null || applicationContext.isFinishing) {
                    EMMALog.w("Execution permission method must be on activity main thread")
                    //Service context or isFinishing
                    return
                }

                if (shouldPermissionRationale(applicationContext, permission)) {
                    //shouldPermissionRationale
                    permissionInterface.onPermissionShouldShowRequestPermissionRationale(permission)
                    EMMALog.d("Permission $permission shouldPermissionRationale")
                    return
                }

                //Add permission as pendent to execute
                permissionsRequest[permission] = permissionInterface

                // The listener is stored before this check, so a request that arrives while
                // another runs is kept for later. A second request for the same permission
                // replaces the earlier listener.
                if (isWaitingForExecution) {
                    //Is executing permission
                    EMMALog.d("Executing permission. Waiting for $permission")
                    return
                }

                // Set before the activity starts so that requests made in the meantime are queued
                // instead of opening a second screen.
                isWaitingForExecution = true

                //Call permission controller
                PermissionsActivity.setPermissionControllerListener(this)

                val intent = PermissionsActivity.createIntent(applicationContext, permission)
                applicationContext.startActivity(intent)
            } catch (e: Throwable) {
                EMMALog.e(e)
            }

        }
    }

    /**
     * Runs inside syncObject from the result callbacks; it clears the busy flag and the finished
     * entry, then starts the next pending permission, so requests run one at a time. A pending one
     * that is answered at once (already granted, or needing a rationale) is taken off, and the
     * one after it is started.
     */
    private fun checkIfPendingPermissionRequests(s: String) {
        isWaitingForExecution = false

        permissionsRequest.remove(s)

        while (permissionsRequest.isNotEmpty() && !isWaitingForExecution) {
            // ConcurrentHashMap iterates in hash order, not insertion order, so pending requests
            // are not served first-in first-out.
            val last = permissionsRequest.entries.last()
            // checkPermission puts it back when it opens the permission screen for it.
            permissionsRequest.remove(last.key)
            // synchronized is reentrant, so this nested call takes the syncObject lock its caller
            // already holds.
            checkPermission(last.key, last.value)
        }
    }

    companion object {

        private val syncObject = Object()

        /**
         * Read and written only inside syncObject blocks.
         */
        private var isWaitingForExecution = false

        private val permissionsRequest: ConcurrentHashMap<String, EMMAPermissionInterface> =
            ConcurrentHashMap<String, EMMAPermissionInterface>()

        fun isPermissionGranted(context: Context, permission: String): Boolean =
            ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED

        fun shouldPermissionRationale(activity: Activity, permission: String): Boolean =
            ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)
    }

}
