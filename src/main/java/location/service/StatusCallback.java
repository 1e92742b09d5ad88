/*
 * Bridges the service's status callback to a task: onStatusResult hands the reported status and
 * the task source to TaskUtil, which completes the task on success or fails it with an
 * ApiException; onRemoved does nothing.
 */
package location.service;

import com.google.android.gms.common.api.internal.TaskUtil;
import com.google.android.gms.tasks.TaskCompletionSource;

import locationinternal.StatusCallbackStub;
import locationinternal.StatusResult;

/**
 * Completes a task from the status the service reports.
 */
class StatusCallback extends StatusCallbackStub {
    private final TaskCompletionSource taskSource;

    StatusCallback(TaskCompletionSource taskSource) {
        this.taskSource = taskSource;
    }

    @Override
    public final void onStatusResult(StatusResult result) {
        TaskUtil.setResultOrApiException(result.getStatus(), taskSource);
    }

    @Override
    public void onRemoved() {
    }
}
