/*
 * Location calls are answered in process from LocationManager instead of by binding to the Play
 * services app. The listeners map, keyed by each holder's listener key, is shared by
 * requestListenerUpdates, drop, removeListenerUpdates and disconnect, so whichever of them takes a
 * registration out of the map first is the one that removes it from LocationManager.
 */
package locationinternal;

import android.app.PendingIntent;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.Feature;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.internal.BaseImplementation;
import com.google.android.gms.common.api.internal.ConnectionCallbacks;
import com.google.android.gms.common.api.internal.ListenerHolder;
import com.google.android.gms.common.api.internal.OnConnectionFailedListener;
import com.google.android.gms.common.internal.BaseGmsClient;
import com.google.android.gms.common.internal.ClientSettings;
import com.google.android.gms.common.internal.IAccountAccessor;
import com.google.android.gms.location.LastLocationRequest;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationSettingsStatusCodes;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import location.service.LocationSettingsResult;
import location.service.LocationSettingsStates;
import location.service.SettingsCheckRequest;

/**
 * Stand-in for the Play services location service, a host program that isn't on these machines.
 * It runs in this process, needs no Play services app, and answers every call from Android's
 * LocationManager: the providers that are present and enabled, their last known fixes and their
 * updates.
 */
public class LocationServiceClient implements Api.Client {
    private final Context context;
    private final Looper looper;
    private final LocationManager locationManager;
    private final Map<ListenerHolder.ListenerKey, LocationListener> listeners = new HashMap<>();
    private boolean connected;

    /**
     * The client settings, connection callbacks, failure listener and service name are ignored,
     * unlike the Play services client, which keeps the callbacks and reports connection and
     * failure to them.
     */
    public LocationServiceClient(Context context, Looper looper, ClientSettings clientSettings, ConnectionCallbacks connectionCallbacks, OnConnectionFailedListener onConnectionFailedListener, String serviceName) {
        this.context = context;
        this.looper = looper;
        this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * Answers whether the providers that the requests need are usable: success, a status with a
     * resolution (the settings screen) when a needed provider is present but off, or a status
     * without one when it is missing.
     */
    public void checkLocationSettings(SettingsCheckRequest request, BaseImplementation.ResultHolder holder, String tag) {
        boolean gpsPresent = locationManager.getAllProviders().contains(LocationManager.GPS_PROVIDER);
        boolean networkPresent = locationManager.getAllProviders().contains(LocationManager.NETWORK_PROVIDER);
        boolean blePresent = context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
        boolean gpsUsable = gpsPresent && locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean networkUsable = networkPresent && locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        BluetoothManager bluetooth = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        boolean bleUsable = blePresent && bluetooth != null && bluetooth.getAdapter() != null && bluetooth.getAdapter().isEnabled();

        boolean needGps = false;
        boolean needAny = false;
        for (LocationRequest locationRequest : request.getLocationRequests()) {
            if (locationRequest.getPriority() == LocationRequest.PRIORITY_HIGH_ACCURACY) {
                needGps = true;
            } else if (locationRequest.getPriority() != LocationRequest.PRIORITY_NO_POWER) {
                needAny = true;
            }
        }
        boolean needBle = request.getNeedBle();
        boolean missing = (needGps && !gpsUsable) || (needAny && !gpsUsable && !networkUsable) || (needBle && !bleUsable);
        boolean present = (!needGps || gpsPresent) && (!needAny || gpsPresent || networkPresent) && (!needBle || blePresent);

        Status status;
        if (!missing) {
            status = Status.RESULT_SUCCESS;
        } else if (present) {
            PendingIntent settings = PendingIntent.getActivity(context, 0, new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), PendingIntent.FLAG_IMMUTABLE);
            status = new Status(LocationSettingsStatusCodes.RESOLUTION_REQUIRED, "A needed location provider is off", settings);
        } else {
            status = new Status(LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE, "A needed location provider is missing");
        }
        holder.setResult(new LocationSettingsResult(status, new LocationSettingsStates(gpsUsable, networkUsable, bleUsable, gpsPresent, networkPresent, blePresent)));
    }

    /**
     * Gives the newest fix that an enabled provider holds, or null.
     */
    public void getLastLocation(LastLocationRequest request, LocationResultCallbackStub callback) {
        Location last = null;
        for (String provider : locationManager.getProviders(true)) {
            Location location = locationManager.getLastKnownLocation(provider);
            if (location != null && (last == null || location.getTime() > last.getTime())) {
                last = location;
            }
        }
        callback.onLocationResult(Status.RESULT_SUCCESS, last);
    }

    /**
     * Registers for the updates of the provider that the request's priority asks for and hands
     * each fix to the listener in the holder, until the request's number of updates or its expiry
     * is used up; then the updates are removed and the callback hears onRemoved.
     */
    public void requestListenerUpdates(LocationUpdateRequest request, final ListenerHolder holder, final StatusCallbackStub callback) {
        final LocationRequest locationRequest = request.getLocationRequest();
        String provider = locationRequest.getPriority() == LocationRequest.PRIORITY_HIGH_ACCURACY ? LocationManager.GPS_PROVIDER
                : locationRequest.getPriority() == LocationRequest.PRIORITY_NO_POWER ? LocationManager.PASSIVE_PROVIDER : LocationManager.NETWORK_PROVIDER;
        LocationListener listener = new LocationListener() {
            private int delivered;

            @Override
            public void onLocationChanged(final Location location) {
                if (SystemClock.elapsedRealtime() >= locationRequest.getExpirationTime()) {
                    drop(holder.getListenerKey(), this, callback);
                    return;
                }
                if (delivered == locationRequest.getNumUpdates()) {
                    return;
                }
                // The last fix is handed over before the registration is dropped, which clears the holder.
                final boolean last = ++delivered == locationRequest.getNumUpdates();
                final LocationListener self = this;
                holder.notifyListener(new ListenerHolder.Notifier<com.google.android.gms.location.LocationListener>() {
                    @Override
                    public void notifyListener(com.google.android.gms.location.LocationListener appListener) {
                        appListener.onLocationChanged(location);
                        onNotifyListenerFailed();
                    }

                    @Override
                    public void onNotifyListenerFailed() {
                        if (last) {
                            drop(holder.getListenerKey(), self, callback);
                        }
                    }
                });
            }
        };
        try {
            locationManager.requestLocationUpdates(provider, locationRequest.getInterval(), locationRequest.getSmallestDisplacement(), listener, looper);
        } catch (IllegalArgumentException | SecurityException e) {
            callback.onStatusResult(new StatusResult(new Status(CommonStatusCodes.ERROR, e.getMessage())));
            return;
        }
        synchronized (listeners) {
            listeners.put(holder.getListenerKey(), listener);
        }
        if (locationRequest.getExpirationTime() != Long.MAX_VALUE) {
            new Handler(looper).postDelayed(() -> drop(holder.getListenerKey(), listener, callback),
                    Math.max(0, locationRequest.getExpirationTime() - SystemClock.elapsedRealtime()));
        }
        callback.onStatusResult(new StatusResult(Status.RESULT_SUCCESS));
    }

    /**
     * Removes a registration that is still there, and tells its callback.
     */
    private void drop(ListenerHolder.ListenerKey key, LocationListener listener, StatusCallbackStub callback) {
        synchronized (listeners) {
            if (listeners.get(key) != listener) {
                return;
            }
            listeners.remove(key);
        }
        locationManager.removeUpdates(listener);
        callback.onRemoved();
    }

    public void removeListenerUpdates(ListenerHolder.ListenerKey key, StatusCallbackStub callback) {
        LocationListener listener;
        synchronized (listeners) {
            listener = listeners.remove(key);
        }
        if (listener != null) {
            locationManager.removeUpdates(listener);
        }
        callback.onStatusResult(new StatusResult(Status.RESULT_SUCCESS));
    }

    public void removePendingIntentUpdates(LocationUpdateRequest request, PendingIntent pendingIntent, StatusCallbackStub callback) {
        locationManager.removeUpdates(pendingIntent);
        callback.onStatusResult(new StatusResult(Status.RESULT_SUCCESS));
    }

    /**
     * Marks the client connected and reports success at once, whereas the Play services client
     * binds to a service in the Play services app and can report a failure.
     */
    @Override
    public void connect(BaseGmsClient.ConnectionProgressReportCallbacks callbacks) {
        connected = true;
        callbacks.onReportServiceBinding(ConnectionResult.RESULT_SUCCESS);
    }

    @Override
    public void disconnect() {
        synchronized (listeners) {
            for (LocationListener listener : listeners.values()) {
                locationManager.removeUpdates(listener);
            }
            listeners.clear();
        }
        connected = false;
    }

    @Override
    public void disconnect(String reason) {
        disconnect();
    }

    @Override
    public boolean isConnected() {
        return connected;
    }

    @Override
    public boolean isConnecting() {
        return false;
    }

    /**
     * Gives false, unlike the Play services client, which gives true.
     */
    @Override
    public boolean requiresGooglePlayServices() {
        return false;
    }

    @Override
    public boolean requiresSignIn() {
        return false;
    }

    @Override
    public boolean requiresAccount() {
        return false;
    }

    @Override
    public boolean providesSignIn() {
        return false;
    }

    @Override
    public void onUserSignOut(BaseGmsClient.SignOutCallbacks callbacks) {
        callbacks.onSignOutComplete();
    }

    @Override
    public void getRemoteService(IAccountAccessor accountAccessor, Set<Scope> scopes) {
    }

    @Override
    public Set<Scope> getScopesForConnectionlessNonSignIn() {
        return Collections.emptySet();
    }

    @Override
    public Feature[] getAvailableFeatures() {
        return new Feature[0];
    }

    @Override
    public Feature[] getRequiredFeatures() {
        return new Feature[0];
    }

    @Override
    public int getMinApkVersion() {
        return 0;
    }

    @Override
    public Intent getSignInIntent() {
        return null;
    }

    /**
     * Null, unlike a connected Play services client, which gives the binder of the service it is
     * bound to.
     */
    @Override
    public IBinder getServiceBrokerBinder() {
        return null;
    }

    /**
     * The app's own package, where the Play services client names the Play services package.
     */
    @Override
    public String getEndpointPackageName() {
        return context.getPackageName();
    }

    @Override
    public String getLastDisconnectMessage() {
        return null;
    }

    @Override
    public void dump(String prefix, FileDescriptor fd, PrintWriter writer, String[] args) {
    }
}
