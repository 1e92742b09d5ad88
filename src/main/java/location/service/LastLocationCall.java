/*
 * Runs a last-known-location query against the connected service and completes the caller's task
 * with the location it reports.
 */
package location.service;

import com.google.android.gms.common.api.internal.RemoteCall;
import com.google.android.gms.location.LastLocationRequest;
import com.google.android.gms.tasks.TaskCompletionSource;

import locationinternal.LocationServiceClient;

public final class LastLocationCall implements RemoteCall {
    public final FusedLocationClient client;

    public LastLocationCall(FusedLocationClient client) {
        this.client = client;
    }

    @Override
    public final void accept(Object service, Object taskSource) {
        LocationServiceClient serviceClient = (LocationServiceClient) service;
        TaskCompletionSource completionSource = (TaskCompletionSource) taskSource;
        // A default-built LastLocationRequest is sent on every run, so no caller options reach the
        // service; the reply goes to a LastLocationCallback holding the task source.
        serviceClient.getLastLocation(new LastLocationRequest.Builder().build(), new LastLocationCallback(this.client, completionSource));
    }
}
