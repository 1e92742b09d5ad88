/*
 * Wraps a settings-check request so it can be run against the connected location service, with the
 * service's reply sent back to the caller's task.
 */
package location.service;

import com.google.android.gms.common.api.internal.RemoteCall;

import com.google.android.gms.tasks.TaskCompletionSource;

public final class CheckSettingsCall implements RemoteCall {
    public final SettingsCheckRequest request;

    public CheckSettingsCall(SettingsCheckRequest request) {
        this.request = request;
    }

    @Override
    public final void accept(Object service, Object source) {
        locationinternal.LocationServiceClient serviceClient = (locationinternal.LocationServiceClient) service;
        TaskCompletionSource taskSource = (TaskCompletionSource) source;
        // The TaskResultHolder wrapping the task source is what later completes or fails the task;
        // the third argument is passed as null.
        serviceClient.checkLocationSettings(this.request, new TaskResultHolder(taskSource), null);
    }
}
