/*
 * Tests location classes that answer Google Play services location calls from what Android's
 * LocationManager reports. Each test grants fine and coarse location and enables the GPS and
 * network providers. It then changes provider state through Robolectric's shadow and checks the
 * tasks that SettingsClient and FusedLocationClient return, pumping the main looper until they
 * complete. After each test any static GoogleApiManager field is cleared. The last test checks how
 * LocationListenerStub turns a binder into a listener.
 */
package location.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Binder;
import android.os.Looper;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.common.api.internal.GoogleApiManager;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.tasks.Task;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LocationServiceJobsTest {
    private Application app;
    private ShadowLocationManager locations;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        locations = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
    }

    /** The API manager is a process-wide singleton that keeps the first test's Application; each test has its own. */
    @After
    public void forgetApiManager() throws Exception {
        // Every static field typed GoogleApiManager is nulled, whatever its name, and fields of
        // other types are left alone.
        for (Field field : GoogleApiManager.class.getDeclaredFields()) {
            if (Modifier.isStatic(field.getModifiers()) && field.getType() == GoogleApiManager.class) {
                field.setAccessible(true);
                field.set(null, null);
            }
        }
    }

    private static <T> Task<T> await(Task<T> task) throws InterruptedException {
        // Up to 500 rounds of a 10 ms sleep, about 5 seconds, before failing. The task is returned
        // so callers can read its result directly.
        for (int i = 0; i < 500 && !task.isComplete(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue("task did not complete", task.isComplete());
        return task;
    }

    private static Location fix(String provider, double latitude, long time) {
        // Longitude is fixed at 2.0, so latitude tells fixes apart in assertions and time decides
        // which is newest.
        Location location = new Location(provider);
        location.setLatitude(latitude);
        location.setLongitude(2.0);
        location.setTime(time);
        return location;
    }

    private static SettingsCheckRequest request(int priority, boolean needBle) {
        // Wraps a single request of the given priority, with the middle flag always false.
        return new SettingsCheckRequest(Collections.singletonList(LocationRequest.create().setPriority(priority)), false, needBle);
    }

    @Test
    public void settingsCheckSucceedsWithTheProvidersStates() throws Exception {
        // Network off with GPS on: GPS is usable, network is not, and both still count as present.
        locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);

        Task<SettingsCheckResponse> task = await(new SettingsClient(app).checkLocationSettings(request(LocationRequest.PRIORITY_HIGH_ACCURACY, false)));

        assertTrue(String.valueOf(task.getException()), task.isSuccessful());
        LocationSettingsStates states = task.getResult().getLocationSettingsStates();
        assertTrue(states.isGpsUsable());
        assertFalse(states.isNetworkLocationUsable());
        assertTrue(states.isGpsPresent());
        assertTrue(states.isNetworkLocationPresent());
    }

    @Test
    public void settingsCheckFailsResolvablyWhenOffAndPlainlyWhenMissing() throws Exception {
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        // GPS off for a high-accuracy request fails with RESOLUTION_REQUIRED as a
        // ResolvableApiException.
        Task<SettingsCheckResponse> off = await(new SettingsClient(app).checkLocationSettings(request(LocationRequest.PRIORITY_HIGH_ACCURACY, false)));
        assertTrue(off.getException() instanceof ResolvableApiException);
        assertEquals(LocationSettingsStatusCodes.RESOLUTION_REQUIRED, ((ApiException) off.getException()).getStatusCode());

        // The second check uses low-power priority and asks for BLE, which the device now lacks.
        // That fails as a plain ApiException with SETTINGS_CHANGE_UNAVAILABLE.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
        Task<SettingsCheckResponse> missing = await(new SettingsClient(app).checkLocationSettings(request(LocationRequest.PRIORITY_LOW_POWER, true)));
        assertTrue(missing.getException() instanceof ApiException);
        assertFalse(missing.getException() instanceof ResolvableApiException);
        assertEquals(LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE, ((ApiException) missing.getException()).getStatusCode());
    }

    @Test
    public void lastLocationIsTheNewestFixOrNull() throws Exception {
        FusedLocationClient client = new FusedLocationClient(app);
        // With no known fix from any provider, the result is null rather than a failed task.
        assertNull(await(client.getLastLocation()).getResult());

        // Network fix at time 1000 and GPS fix at 2000: the newer GPS fix, latitude 41.0, is
        // returned though network was set first.
        locations.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix(LocationManager.NETWORK_PROVIDER, 40.0, 1000));
        locations.setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(LocationManager.GPS_PROVIDER, 41.0, 2000));

        assertEquals(41.0, await(client.getLastLocation()).getResult().getLatitude(), 0.0);
    }

    @Test
    public void updatesReachTheListenerUntilRemoved() throws Exception {
        FusedLocationClient client = new FusedLocationClient(app);
        List<Location> received = new ArrayList<>();
        LocationListener listener = received::add;
        LocationRequest request = LocationRequest.create().setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY).setInterval(0);

        assertTrue(await(client.requestLocationUpdates(request, listener, Looper.getMainLooper())).isSuccessful());
        locations.simulateLocation(fix(LocationManager.GPS_PROVIDER, 42.0, 3000));
        // Updates arrive on the main looper passed in, so it is idled up to 100 times until the
        // first fix lands.
        for (int i = 0; i < 100 && received.isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertEquals(1, received.size());
        assertEquals(42.0, received.get(0).getLatitude(), 0.0);

        Task<Void> removal = await(client.removeLocationUpdates(listener));
        assertTrue(removal.isSuccessful());
        assertNull(removal.getResult());
        // After removal, a new simulated fix must not reach the listener, and the count stays 1.
        locations.simulateLocation(fix(LocationManager.GPS_PROVIDER, 43.0, 4000));
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, received.size());

        // Removing by a PendingIntent that was never registered still completes successfully.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(app, 0, new Intent("fix"), PendingIntent.FLAG_IMMUTABLE);
        assertTrue(await(client.removeLocationUpdates(pendingIntent)).isSuccessful());
    }

    @Test
    public void updatesStopAtTheirCountOrExpiryAndTheRegistrationIsDropped() throws Exception {
        FusedLocationClient client = new FusedLocationClient(app);
        List<Location> received = new ArrayList<>();
        LocationListener listener = received::add;
        // setNumUpdates(1) limits this request to one delivery.
        LocationRequest once = LocationRequest.create().setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY).setInterval(0).setNumUpdates(1);

        assertTrue(await(client.requestLocationUpdates(once, listener, Looper.getMainLooper())).isSuccessful());
        locations.simulateLocation(fix(LocationManager.GPS_PROVIDER, 42.0, 3000));
        for (int i = 0; i < 100 && received.isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        locations.simulateLocation(fix(LocationManager.GPS_PROVIDER, 43.0, 4000));
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, received.size());
        // After its single update the registration is dropped from LocationManager too, leaving
        // the shadow with no listeners.
        assertTrue(locations.getLocationUpdateListeners().isEmpty());

        // The 50 ms expiry has passed once the looper is moved 100 ms ahead, so the fix at 44.0 is
        // never delivered.
        LocationRequest brief = LocationRequest.create().setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY).setInterval(0).setExpirationDuration(50);
        assertTrue(await(client.requestLocationUpdates(brief, listener, Looper.getMainLooper())).isSuccessful());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        locations.simulateLocation(fix(LocationManager.GPS_PROVIDER, 44.0, 5000));
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, received.size());
    }

    @Test
    public void asInterfaceGivesTheLocalStubOrAProxy() {
        LocationListenerStub stub = new LocationListenerStub() {
            @Override
            public void onLocationChanged(Location location) {
            }
        };

        // A binder from a local stub gives back that same stub. A plain Binder gets a
        // LocationListenerProxy.
        assertSame(stub, LocationListenerStub.asInterface(stub.asBinder()));
        assertTrue(LocationListenerStub.asInterface(new Binder()) instanceof LocationListenerProxy);
    }
}
