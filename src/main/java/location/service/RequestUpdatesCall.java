/*
 * Starts listener-based location updates. When run against the connected service it sends the
 * update request and the listener holder, and attaches a RegistrationRemovalCall that keeps the
 * client, registration and holder. That callback later marks the registration inactive and
 * unregisters the listener, which LocationCallbackRegistration checks before sending a removal.
 */
package location.service;

import com.google.android.gms.common.api.internal.ListenerHolder;
import com.google.android.gms.common.api.internal.RemoteCall;

import com.google.android.gms.tasks.TaskCompletionSource;

public final class RequestUpdatesCall implements RemoteCall {
    public final FusedLocationClient client;
    public final ListenerRegistrationCall registration;
    public final ListenerHolder listenerHolder;
    public final locationinternal.LocationUpdateRequest callback;

    public RequestUpdatesCall(FusedLocationClient client, ListenerRegistrationCall registration, ListenerHolder listenerHolder, locationinternal.LocationUpdateRequest callback) {
        this.client = client;
        this.registration = registration;
        this.listenerHolder = listenerHolder;
        this.callback = callback;
    }

    @Override
    public final void accept(Object service, Object source) {
        locationinternal.LocationServiceClient serviceClient = (locationinternal.LocationServiceClient) service;
        TaskCompletionSource taskSource = (TaskCompletionSource) source;
        // A new RegistrationHolder is built on each run, tying this run's removal callback to the
        // same registration object that LocationCallbackRegistration later checks.
        serviceClient.requestListenerUpdates(this.callback, this.listenerHolder, new RegistrationRemovalCall(taskSource, new RegistrationHolder(this.client, this.registration, this.listenerHolder), null));
    }
}
