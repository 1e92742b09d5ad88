/*
 * Converts the service's settings-check reply into a task outcome: a success becomes a
 * SettingsCheckResponse, and a failure becomes either a resolvable or a plain ApiException.
 */
package location.service;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.internal.BaseImplementation;

import com.google.android.gms.tasks.TaskCompletionSource;

final class TaskResultHolder implements BaseImplementation.ResultHolder {
    private final TaskCompletionSource taskSource;

    public TaskResultHolder(TaskCompletionSource taskSource) {
        this.taskSource = taskSource;
    }

    @Override
    public final void setFailedResult(Status status) {
        // Unlike trySetException, setException throws if the task is already complete.
        this.taskSource.setException(new ApiException(status));
    }

    @Override
    public final void setResult(Object object) {
        // The cast holds only when the service delivers a LocationSettingsResult; any other type
        // throws ClassCastException.
        LocationSettingsResult locationSettingsResult = (LocationSettingsResult) object;
        Status status = locationSettingsResult.getStatus();
        // Success is checked before resolution, so a status with a success code yields a response
        // even when it also carries a resolution.
        if (status.isSuccess()) {
            this.taskSource.setResult(new SettingsCheckResponse(locationSettingsResult));
            return;
        }
        // A failure the user can fix is reported as resolvable.
        if (status.hasResolution()) {
            this.taskSource.setException(new ResolvableApiException(status));
            return;
        }
        this.taskSource.setException(new ApiException(status));
    }
}
