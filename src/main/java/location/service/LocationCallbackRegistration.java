/*
 * Sends a listener-update removal to the service and reports the outcome to a task through
 * RemovalStatusCallback. It depends on the registered flag kept by ListenerRegistrationCall, which
 * RegistrationRemovalCall clears once the service reports the registration removed.
 */
package location.service;

import com.google.android.gms.common.api.internal.ListenerHolder;

import com.google.android.gms.tasks.TaskCompletionSource;

final class LocationCallbackRegistration extends ListenerRegistrationCall {
    final FusedLocationClient client;
    final ListenerHolder listenerHolder;

    LocationCallbackRegistration(FusedLocationClient client, ListenerHolder listenerHolder) {
        this.client = client;
        this.listenerHolder = listenerHolder;
    }

    @Override
    public final void accept(Object service, Object source) {
        locationinternal.LocationServiceClient serviceClient = (locationinternal.LocationServiceClient) service;
        TaskCompletionSource taskSource = (TaskCompletionSource) source;
        // Updates are only removed while this registration is still active.
        if (isRegistered()) {
            RemovalStatusCallback removalCallback = new RemovalStatusCallback(this.client, taskSource);
            // A null key means the holder no longer refers to a listener, and then no removal is
            // sent to the service.
            ListenerHolder.ListenerKey listenerKey = this.listenerHolder.getListenerKey();
            if (listenerKey != null) {
                serviceClient.removeListenerUpdates(listenerKey, removalCallback);
            }
        }
    }
}
