package io.emma.android.model.internal;

import java.util.List;

/**
 * The tracker's reply: an overall status and one status per sent object.
 */
public class EMMAOperationsResponse {
    public int status;
    /**
     * Both fields are public and unset by default, so operations may be null.
     */
    public List<EMMAOperationStatusResponse> operations;
}
