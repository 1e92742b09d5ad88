package location.service;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.internal.ApiExceptionUtil;
import com.google.android.gms.tasks.TaskCompletionSource;

import locationinternal.StatusCallbackStub;
import locationinternal.StatusResult;

/**
 * Completes a removal task from the service status.
 */
final class RemovalStatusCallback extends StatusCallbackStub {
    final TaskCompletionSource taskSource;

    RemovalStatusCallback(FusedLocationClient client, TaskCompletionSource taskSource) {
        this.taskSource = taskSource;
    }

    @Override
    public final void onStatusResult(StatusResult result) {
        Status status = result.getStatus();
        // A null status becomes status code 8 with a message so the task still fails rather than
        // hanging.
        if (status == null) {
            this.taskSource.trySetException(new ApiException(new Status(8, "Got null status from location service")));
        } else if (status.getStatusCode() == 0) {
            // Code 0 is success; setResult throws if the task was already completed, unlike the
            // trySetException branches.
            this.taskSource.setResult(Boolean.TRUE);
        } else {
            this.taskSource.trySetException(ApiExceptionUtil.fromStatus(status));
        }
    }

    @Override
    public final void onRemoved() {
    }
}
