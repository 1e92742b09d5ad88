package location.service;

import android.app.PendingIntent;
import android.content.Context;
import android.location.Location;
import android.os.Looper;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApi;
import com.google.android.gms.common.api.internal.ListenerHolder;
import com.google.android.gms.common.api.internal.ListenerHolders;
import com.google.android.gms.common.api.internal.RegistrationMethods;
import com.google.android.gms.common.api.internal.TaskApiCall;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.tasks.Task;

import locationinternal.LocationUpdateRequest;

/**
 * Client for the fused location service, bound to the location API with no options.
 */
public class FusedLocationClient extends GoogleApi<Api.ApiOptions.NoOptions> {
    public FusedLocationClient(Context context) {
        // Every call made through this client goes to LocationApi.API with no options and the
        // default settings.
        super(context, LocationApi.API, Api.ApiOptions.NO_OPTIONS, Settings.DEFAULT_SETTINGS);
    }

    /**
     * The last known location, or null when there is none.
     */
    public Task<Location> getLastLocation() {
        return doRead(TaskApiCall.builder().run(new LastLocationCall(this)).setMethodKey(2414).build());
    }

    /**
     * Delivers the updates that the request asks for to the listener, on the looper.
     */
    public Task<Void> requestLocationUpdates(LocationRequest request, LocationListener listener, Looper looper) {
        // The holder posts callbacks on the given looper and is keyed by the listener and the
        // class's simple name; removal must build its key the same way.
        ListenerHolder holder = ListenerHolders.createListenerHolder(listener, looper, LocationListener.class.getSimpleName());
        // The same removal object is passed into the register call and used as the unregister
        // step, tying both to one holder.
        LocationCallbackRegistration removal = new LocationCallbackRegistration(this, holder);
        return doRegisterEventListener(RegistrationMethods.builder()
                .register(new RequestUpdatesCall(this, removal, holder, new LocationUpdateRequest(request)))
                .unregister(removal)
                .withHolder(holder)
                .setMethodKey(2436)
                .build());
    }

    /**
     * Stops the updates of a listener; the task completes with no result.
     */
    @SuppressWarnings("unchecked")
    public Task<Void> removeLocationUpdates(LocationListener listener) {
        // The key must be built exactly as in requestLocationUpdates, or no registration matches;
        // the raw cast lets the result be mapped to Void.
        return ((Task) doUnregisterEventListener(ListenerHolders.createListenerKey(listener, LocationListener.class.getSimpleName()), 2418))
                .continueWith(NullContinuation.INSTANCE);
    }

    /**
     * Stops the updates sent to a pending intent.
     */
    public Task<Void> removeLocationUpdates(PendingIntent pendingIntent) {
        // The pending intent form has no listener holder, so it is a plain write call with a null
        // first argument and the same method key as the listener removal.
        return doWrite(TaskApiCall.builder().run(new RemoveUpdatesCall(null, pendingIntent)).setMethodKey(2418).build());
    }
}
