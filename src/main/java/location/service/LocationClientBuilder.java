/*
 * Supplies the builder the Api layer uses to create a location client when a connection is needed.
 */
package location.service;

import android.content.Context;
import android.os.Looper;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.internal.ConnectionCallbacks;
import com.google.android.gms.common.api.internal.OnConnectionFailedListener;
import com.google.android.gms.common.internal.ClientSettings;

final class LocationClientBuilder extends Api.AbstractClientBuilder {
    LocationClientBuilder() {
    }

    @Override
    public final Api.Client buildClient(Context context, Looper looper, ClientSettings clientSettings, Object obj, ConnectionCallbacks connectionCallbacks, OnConnectionFailedListener onConnectionFailedListener) {
        // Each call returns a new LocationServiceClient bound to the given context and looper,
        // with the connection callbacks and failure listener receiving its connect and failure
        // events.
        return new locationinternal.LocationServiceClient(context, looper, clientSettings, connectionCallbacks, onConnectionFailedListener, "locationServices");
    }
}
