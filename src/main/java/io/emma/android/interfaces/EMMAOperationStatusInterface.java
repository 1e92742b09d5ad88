/*
 * Callback for the result of sending one EMMAOperation batch to the tracker, with one method for a
 * reply and one for a failure.
 */
package io.emma.android.interfaces;

import io.emma.android.model.internal.EMMAOperation;
import io.emma.android.model.internal.EMMAOperationsResponse;

/**
 * Outcome of sending a batch of operations.
 */
public interface EMMAOperationStatusInterface {
    /**
     * The reply carries one status for each object in the batch passed with it.
     */
    void onObjectsSent(EMMAOperation operation, EMMAOperationsResponse operationsResponse);

    /**
     * Gets the same batch and the error that stopped it.
     */
    void onObjectsFailed(EMMAOperation operation, Throwable e);
}
