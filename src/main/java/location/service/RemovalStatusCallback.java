package location.service;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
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
        // A null status becomes an internal error with a message so the task still fails rather
        // than hanging.
        if (status == null) {
            this.taskSource.trySetException(new ApiException(new Status(CommonStatusCodes.INTERNAL_ERROR, "Got null status from location service")));
        } else if (status.getStatusCode() == CommonStatusCodes.SUCCESS) {
            // setResult throws if the task was already completed, unlike the trySetException
            // branches.
            this.taskSource.setResult(Boolean.TRUE);
        } else {
            this.taskSource.trySetException(ApiExceptionUtil.fromStatus(status));
        }
    }

    @Override
    public final void onRemoved() {
    }
}
