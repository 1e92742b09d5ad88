/*
 * Asks the connected service to stop location updates delivered through a PendingIntent, reporting
 * the outcome to the caller's task.
 */
package location.service;

import android.app.PendingIntent;

import com.google.android.gms.common.api.internal.RemoteCall;

import com.google.android.gms.tasks.TaskCompletionSource;

public final class RemoveUpdatesCall implements RemoteCall {
    public final locationinternal.LocationUpdateRequest callback;
    public final PendingIntent intent;

    public RemoveUpdatesCall(locationinternal.LocationUpdateRequest callback, PendingIntent pendingIntent) {
        this.callback = callback;
        this.intent = pendingIntent;
    }

    @Override
    public final void accept(Object service, Object source) {
        locationinternal.LocationServiceClient serviceClient = (locationinternal.LocationServiceClient) service;
        TaskCompletionSource taskSource = (TaskCompletionSource) source;
        // The update request and intent are passed on as given; the StatusCallback wrapping the
        // task source receives the service's reply and so decides the task's outcome.
        serviceClient.removePendingIntentUpdates(this.callback, this.intent, new StatusCallback(taskSource));
    }
}
