/*
 * Receives the service's last-location reply and turns it into the outcome of the waiting task.
 */
package location.service;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.internal.TaskUtil;
import com.google.android.gms.tasks.TaskCompletionSource;

import android.location.Location;
import locationinternal.LocationResultCallbackStub;

final class LastLocationCallback extends LocationResultCallbackStub {
    final TaskCompletionSource taskSource;

    LastLocationCallback(FusedLocationClient client, TaskCompletionSource taskSource) {
        this.taskSource = taskSource;
    }

    @Override
    public final void onLocationResult(Status status, Location location) {
        // TaskUtil sets the location as the task result when the status is a success, and
        // otherwise fails the task with an ApiException built from the status.
        TaskUtil.setResultOrApiException(status, location, taskSource);
    }
}
