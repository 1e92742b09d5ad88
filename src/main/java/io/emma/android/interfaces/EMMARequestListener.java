package io.emma.android.interfaces;

/**
 * Follows one request through the queue; the id is the request's custom id, or its own id.
 */
public interface EMMARequestListener {
    /**
     * The same id arrives in all three calls for one request.
     */
    void onStarted(String id);

    void onSuccess(String id, boolean hasResponse);

    void onFailed(String id);
}
