/*
 * Tests location tracking, runtime permission requests and the rate dialog under Robolectric.
 * Location fixes come from the shadow LocationManager, and the CityGeocoder shadow turns every fix
 * into an address for whatever city the test has set. The result is checked through the update
 * callback, the device's location info and the params of later event requests. Permission tests
 * call checkPermission on a host activity, answer each request with answerPermission, and compare
 * the Answers callback's record in the order of arrival. Rate tests press the AlertDialog's
 * buttons and idle the main looper so that the work posted by each click runs before the checks.
 */
package io.emma.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import io.emma.android.controllers.EMMAController;
import io.emma.android.controllers.EMMALocationController;
import io.emma.android.model.EMMAEventRequest;
import io.emma.android.model.EMMARate;
import io.emma.android.model.internal.EMMAUserLocationInfo;

public class LocationPermissionRateJobsTest extends SdkTestBase {

    /**
     * Empty activity that the tests build and set up so that a resumed activity exists; location
     * tests pause and resume it around the permission answer.
     */
    public static class HostActivity extends Activity {
    }

    /**
     * Builds a network-provider fix at the given latitude, always at longitude -3.7, stamped with
     * the given wall-clock time and with the current elapsed-realtime reading.
     */
    private static Location fix(double latitude, long time) {
        Location location = new Location(LocationManager.NETWORK_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(-3.7);
        location.setTime(time);
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return location;
    }

    /**
     * The test below expects emma_city, emma_state and emma_country to come from these three
     * fields. For example, "Madrid" becomes locality Madrid, admin area "Community of Madrid" and
     * country Spain.
     */
    private static Address address(String city) {
        Address address = new Address(Locale.ENGLISH);
        address.setLocality(city);
        address.setAdminArea("Community of " + city);
        address.setCountryName("Spain");
        return address;
    }

    /** The geocoding service is not here: this one places every fix in the city a test names. */
    @Implements(Geocoder.class)
    public static class CityGeocoder {
        /**
         * Static so that a test can change it between fixes without holding the shadow instance;
         * each shadowed call reads whatever value is set at that moment.
         */
        static String city;

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            return List.of(address(city));
        }
    }

    @Test
    @Config(shadows = CityGeocoder.class)
    public void locationIsAskedFoundGeocodedAndSentWithTheRequestsThatFollow() {
        EMMAController controller = startedSession();
        ActivityController<HostActivity> host = Robolectric.buildActivity(HostActivity.class).setup();
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        long now = System.currentTimeMillis();
        // The last known network fix, at latitude 40.4 and the current time, is what tracking is
        // expected to find first.
        shadowOf(locations).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix(40.4, now));
        CityGeocoder.city = "Madrid";
        List<EMMAUserLocationInfo> heard = new ArrayList<>();
        EMMALocationController location = controller.getDeviceController().getLocationController();
        // Records every location update that the SDK passes back, in arrival order.
        location.setUserLocationUpdatedCallback(heard::add);

        // Tracking first asks for fine location. The host is paused while the answer is given and
        // resumed afterwards, as it would be behind a system permission dialog.
        location.startTrackingLocationWithPermission();
        host.pause();
        answerPermission(host.get(), Manifest.permission.ACCESS_FINE_LOCATION, PackageManager.PERMISSION_GRANTED);
        host.resume();

        // Waits for a geocoded update: the first one heard already has latitude 40.4.
        await("the geocoded fix", () -> heard.stream().anyMatch(info -> "Madrid".equals(info.getCity())));
        assertEquals(40.4, heard.get(0).getLocation().getLatitude(), 0.0);
        // An event tracked after the fix carries the location. Its event/none request params
        // include latitude 40.4 and the geocoded city, state and country.
        EMMA.getInstance().trackEvent(new EMMAEventRequest("with_location"));
        await("the event", () -> events("with_location").size() == 1);
        JsonObject params = requests("event/none").stream()
                .map(r -> r.getAsJsonObject("content").getAsJsonObject("params"))
                .filter(p -> p.get("eventName").getAsString().equals("with_location")).findFirst().get();
        assertEquals(40.4, params.get("latitude").getAsDouble(), 0.0);
        assertEquals("Madrid", params.get("emma_city").getAsString());
        assertEquals("Community of Madrid", params.get("emma_state").getAsString());
        assertEquals("Spain", params.get("emma_country").getAsString());

        // The geocoder switches to Toledo before a fix at 39.9 that is stamped two hours later
        // (now + 7,200,000 ms). The device's location info is then expected to follow the new fix.
        CityGeocoder.city = "Toledo";
        shadowOf(locations).simulateLocation(fix(39.9, now + 2 * 3600000L));
        await("the new fix", () -> "Toledo".equals(controller.getDevice().getLocationInfo().getCity()));
        assertEquals(39.9, location.getCurrentLocation().getLatitude(), 0.0);
    }

    @Test
    public void deniedLocationStartsNothing() {
        EMMAController controller = startedSession();
        ActivityController<HostActivity> host = Robolectric.buildActivity(HostActivity.class).setup();
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix(40.4, System.currentTimeMillis()));
        List<EMMAUserLocationInfo> heard = new ArrayList<>();
        EMMALocationController location = controller.getDeviceController().getLocationController();
        location.setUserLocationUpdatedCallback(heard::add);

        location.startTrackingLocationWithPermission();
        host.pause();
        // Denying fine location means no update reaches the callback and the device keeps no
        // location info.
        answerPermission(host.get(), Manifest.permission.ACCESS_FINE_LOCATION, PackageManager.PERMISSION_DENIED);
        host.resume();
        await("nothing", () -> true);

        assertTrue(heard.isEmpty());
        assertNull(controller.getDevice().getLocationInfo());
    }

    @Test
    public void permissionsAreGrantedAtOnceWhenHeldAndOtherwiseAskedOneAfterAnother() {
        EMMAController controller = startedSession();
        Activity host = Robolectric.buildActivity(HostActivity.class).setup().get();
        // Camera is held before any request, so its check is answered at once with "granted ...
        // false". The other two checks record nothing until they are answered.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        Answers answers = new Answers();

        controller.getPermissionsController().checkPermission(Manifest.permission.CAMERA, answers);
        controller.getPermissionsController().checkPermission(Manifest.permission.RECORD_AUDIO, answers);
        controller.getPermissionsController().checkPermission(Manifest.permission.READ_CONTACTS, answers);
        assertEquals(List.of("granted " + Manifest.permission.CAMERA + " false"), answers.heard);

        // Answers are given one after another, and the activity returned by the first answer hosts
        // the second. The record shows each request as waiting and then answered, in the order the
        // checks were made.
        Activity first = answerPermission(host, Manifest.permission.RECORD_AUDIO, PackageManager.PERMISSION_GRANTED);
        answerPermission(first, Manifest.permission.READ_CONTACTS, PackageManager.PERMISSION_DENIED);

        assertEquals(List.of("granted " + Manifest.permission.CAMERA + " false", "waiting " + Manifest.permission.RECORD_AUDIO,
                "granted " + Manifest.permission.RECORD_AUDIO + " true", "waiting " + Manifest.permission.READ_CONTACTS,
                "denied " + Manifest.permission.READ_CONTACTS), answers.heard);
    }

    @Test
    public void deniedPermissionWithRationaleReportsTheRationaleAndTheQueueGoesOn() {
        EMMAController controller = startedSession();
        Activity host = Robolectric.buildActivity(HostActivity.class).setup().get();
        Answers answers = new Answers();

        controller.getPermissionsController().checkPermission(Manifest.permission.CAMERA, answers);
        controller.getPermissionsController().checkPermission(Manifest.permission.RECORD_AUDIO, answers);
        controller.getPermissionsController().checkPermission(Manifest.permission.READ_CONTACTS, answers);
        // Every queued permission is set to show a rationale before the first one is denied.
        for (String permission : List.of(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_CONTACTS)) {
            shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(permission, true);
        }
        // Denying camera reports its rationale first. The two still-queued permissions then each
        // report a rationale, in either order (hence the set comparison), without a waiting entry:
        // four entries in all.
        answerPermission(host, Manifest.permission.CAMERA, PackageManager.PERMISSION_DENIED);

        assertEquals(List.of("waiting " + Manifest.permission.CAMERA, "rationale " + Manifest.permission.CAMERA), answers.heard.subList(0, 2));
        assertEquals(Set.of("rationale " + Manifest.permission.RECORD_AUDIO, "rationale " + Manifest.permission.READ_CONTACTS),
                Set.copyOf(answers.heard.subList(2, answers.heard.size())));
        assertEquals(4, answers.heard.size());
    }

    @Test
    public void ratePromptShowsItsTextsAndRateOpensTheStore() {
        Activity host = Robolectric.buildActivity(HostActivity.class).setup().get();

        new EMMARate(host).setApplicationId("com.example.shop").init();

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Rate " + app.getPackageName(), shadowOf(dialog).getTitle().toString());
        assertEquals("Rate!", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper lets the click's work run before the started activity is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("market://details?id=com.example.shop", shadowOf(host).getNextStartedActivity().getDataString());
    }

    @Test
    public void rateLaterAsksAgainAndDismissDoesNot() {
        Activity host = Robolectric.buildActivity(HostActivity.class).setup().get();
        List<String> notShown = new ArrayList<>();

        new EMMARate(host).init();
        // The neutral button postpones: the next init shows the dialog again, this time with the
        // custom title.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        new EMMARate(host).whitCustomMessage("Like it?", "Tell us", "Yes", "Soon", "Never").init();
        AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(again.isShowing());
        assertEquals("Like it?", shadowOf(again).getTitle().toString());
        // The negative button dismisses for good: the third init shows no dialog and calls the
        // not-shown callback once.
        again.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        new EMMARate(host).setNotShowCallback(() -> notShown.add("not shown")).init();
        assertEquals(List.of("not shown"), notShown);
    }
}
