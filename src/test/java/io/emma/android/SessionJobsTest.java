/*
 * Checks session start-up end to end: what the SDK sends to the back end when a session starts,
 * and when it must send nothing. Each test starts a session from a variant of the shared
 * configuration. It then drives events, activities or the opt-out flag, and awaits the server's
 * recorded users, events and requests. A nested listener records request callbacks, and a nested
 * activity sets its title, which the screen-tracking tests expect as the screen name.
 */
package io.emma.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Looper;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import io.emma.android.controllers.EMMAConfig;
import io.emma.android.controllers.EMMAController;
import io.emma.android.interfaces.EMMARequestListener;
import io.emma.android.model.EMMAEventRequest;

public class SessionJobsTest extends SdkTestBase {

    @Test
    public void startSessionUpdatesTheUserAndRecordsTheInstallOnce() {
        List<String> started = new ArrayList<>();
        // The start listener must be heard exactly once, and it is checked only after the user
        // update has been awaited.
        EMMAController controller = startSession(() -> started.add("started"));

        await("the user update", () -> onlyUser() != null);
        assertEquals(Collections.singletonList("started"), started);
        // The UDID the SDK holds must equal the udid field the server stored for its only user.
        String udid = controller.getDataController().getUDID();
        assertEquals(udid, onlyUser().get("udid").getAsString());
        int eid = onlyUser().get("eid").getAsInt();
        // The internal id is set only once the server's reply has been handled, so it is awaited
        // rather than asserted at once.
        await("the internal id", () -> controller.getUserController().getUserId() == eid);

        await("the install event", () -> events("emma_auto_event").size() == 1);
        JsonObject install = events("emma_auto_event").get(0).getAsJsonObject("attributes");
        assertEquals("e_install_event", install.get("e_auto_event_type").getAsString());
        assertNotNull(install.get("e_install_date"));

        EMMA.getInstance().trackEvent(new EMMAEventRequest("after_update"));
        await("the event with the internal id", () -> events("after_update").size() == 1);
        // An event sent after the update carries the server's eid, showing the reply was applied
        // before the queue sent it.
        assertEquals(eid, events("after_update").get(0).get("eid").getAsInt());

        // A second startSession sends a second user update but must not record another install
        // event.
        startSession(null);
        await("the second user update", () -> requests("updateuser").size() == 2);
        EMMA.getInstance().trackEvent(new EMMAEventRequest("second_session"));
        // Waiting for this event first means the second session's queued work has been sent before
        // the install count is checked.
        await("the second session's event", () -> events("second_session").size() == 1);
        assertEquals(1, events("emma_auto_event").size());
    }

    @Test
    public void backgroundSessionOnlyUpdatesTheUser() {
        EMMA.getInstance().startSessionBackground(app, configuration(API_KEY).build());

        await("the user update", () -> requests("updateuser").size() == 1);
        EMMA.getInstance().trackEvent(new EMMAEventRequest("marker"));
        // The marker is awaited so the zero counts below are checked after the queue has flushed.
        // Without it, they could pass only because nothing had been sent yet.
        await("a later event", () -> events("marker").size() == 1);
        assertEquals(0, events("emma_auto_event").size());
        assertEquals(0, events("emma_start_session").size());
    }

    @Test
    public void malformedSessionKeyStartsNoSession() {
        // "short" replaces the valid key, and the event tracked afterwards must not be sent
        // either.
        EMMA.getInstance().startSession(app, configuration(API_KEY).setSessionKey("short").build(), null);
        EMMA.getInstance().trackEvent(new EMMAEventRequest("never_sent"));
        // There is no event to wait for, so the test sleeps 1.5 s and then idles the looper once
        // through an always-true await before checking that nothing arrived.
        sleep(1500);
        await("nothing", () -> true);

        assertNull(EMMA.getInstance().getController());
        assertTrue(logged("Session not started: the configuration has no valid session key"));
        assertEquals(0, recorded("requests").size());
    }

    @Test
    public void deviceIdAsksForTheAdvertisingIdUnlessTheFamiliesPolicyIsActive() {
        EMMA.getInstance().startSession(app, configuration(API_KEY).setFamiliesPolicyTreatment(true).build(), null);
        await("the user update", () -> onlyUser() != null);
        assertFalse(logged("No advertising id"));
        // With the families policy on, the device id is reported as "uuid" and no advertising-id
        // lookup is logged.
        assertEquals("uuid", onlyUser().get("udid_type").getAsString());

        // The stored advertising id is removed and the policy turned off. The next start must then
        // register a second user on the server and log that no advertising id was found.
        app.getSharedPreferences("kEMMAFilesName", Context.MODE_PRIVATE).edit().remove("eMMa_GoogleAID").commit();
        EMMA.getInstance().startSession(app, configuration(API_KEY).setFamiliesPolicyTreatment(false).build(), null);
        await("a second device's user update", () -> backend.state().getAsJsonObject("users").size() == 2);
        assertTrue(logged("No advertising id"));
    }

    @Test
    public void trackedEventReachesTheBackEndAndItsListener() {
        startSession(null);
        RecordingListener listener = new RecordingListener();
        EMMAEventRequest request = new EMMAEventRequest("purchase_screen");
        // The cast makes singletonMap produce Map<String, Object>, the type setAttributes is given
        // here.
        request.setAttributes(Collections.singletonMap("plan", (Object) "gold"));
        // The custom id is what the listener receives, so its entries read "started my-request"
        // and "success my-request".
        request.setCustomId("my-request");
        request.setRequestListener(listener);

        EMMA.getInstance().trackEvent(request);

        await("the listener's success", () -> listener.heard.contains("success my-request"));
        assertEquals("started my-request", listener.heard.get(0));
        assertEquals(1, events("purchase_screen").size());
        // The listener must stay in the app, so the recorded request body has no requestListener
        // key.
        assertFalse(requests("event/none").get(0).getAsJsonObject("content").has("requestListener"));
        assertEquals("gold", events("purchase_screen").get(0).getAsJsonObject("attributes").get("plan").getAsString());
    }

    /** A listener the app might keep state in; it must stay in the app. */
    public static class RecordingListener implements EMMARequestListener {
        /**
         * Entries read callback then id, in the order the SDK calls them, so the first must be the
         * start.
         */
        final List<String> heard = new ArrayList<>();

        @Override
        public void onStarted(String id) {
            heard.add("started " + id);
        }

        @Override
        public void onSuccess(String id, boolean hasResponse) {
            heard.add("success " + id);
        }

        @Override
        public void onFailed(String id) {
            heard.add("failed " + id);
        }
    }

    @Test
    public void lifecycleRecordsTheScreenAndTheSessionTime() {
        EMMA.getInstance().startSession(app, configuration(API_KEY).trackScreenEvents(true).build(), null);

        // setup runs the activity through create, start and resume. Its title "Home screen" is the
        // screen name the SDK must report.
        ActivityController<TitledActivity> activity = Robolectric.buildActivity(TitledActivity.class).setup();
        await("the screen event", () -> events("emma_auto_event").stream()
                .anyMatch(e -> e.getAsJsonObject("attributes").has("e_screen_name")));
        JsonObject screen = events("emma_auto_event").stream()
                .filter(e -> e.getAsJsonObject("attributes").has("e_screen_name")).findFirst().get();
        assertEquals("Home screen", screen.getAsJsonObject("attributes").get("e_screen_name").getAsString());
        assertEquals("e_screen_event", screen.getAsJsonObject("attributes").get("e_event_type").getAsString());

        // Sleeping just over one second before pausing makes the real session time exceed 1.0,
        // which the last assertion checks.
        sleep(1100);
        activity.pause();
        // idleFor moves the looper's clock 200 ms ahead, so tasks posted on pause with a delay up
        // to that run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        await("the session time", () -> events("emma_app_session").size() == 1);
        assertTrue(events("emma_app_session").get(0).getAsJsonObject("attributes").get("e_session_time").getAsDouble() > 1.0);
    }

    @Test
    public void dashboardScreenEventIsTrackedWhenItsScreenStarts() {
        // The server will return one active screen event named like the activity's title. Its
        // token is the name it is recorded under.
        JsonObject home = new JsonObject();
        home.addProperty("id", 1);
        home.addProperty("token", "home_token");
        home.addProperty("name", "Home screen");
        home.addProperty("category", "screen");
        home.addProperty("active", true);
        JsonArray screens = new JsonArray();
        screens.add(home);
        backend.setScreenEvents(screens);
        EMMA.getInstance().startSession(app, configuration(API_KEY).trackScreenEvents(true).build(), null);

        Robolectric.buildActivity(TitledActivity.class).setup();
        await("the session start", () -> events("emma_start_session").size() == 1);
        // A short sleep and one idle let the session start's reply be handled before the first
        // activity is checked for no dashboard event.
        sleep(200);
        await("its reply", () -> true);
        assertTrue(events("home_token").isEmpty());
        // Only a screen started after that reply may record the dashboard event once.
        Robolectric.buildActivity(TitledActivity.class).setup();

        await("the dashboard event", () -> events("home_token").size() == 1);
    }

    public static class TitledActivity extends Activity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setTitle("Home screen");
        }
    }

    @Test
    public void optedOutUserSendsNothing() {
        EMMAController controller = startSession(null);
        await("the user update", () -> requests("updateuser").size() == 1);
        await("the install event", () -> events("emma_auto_event").size() == 1);
        // The baseline is taken after the install event, so all start-up requests are already
        // counted in it.
        int before = recorded("requests").size();

        // After this call with true, the event, user update and forced flush below must add no
        // request in the next 1.5 s.
        EMMAConfig.getInstance(app).saveUserTracking(true);
        EMMA.getInstance().trackEvent(new EMMAEventRequest("after_opt_out"));
        controller.getUserController().updateUser(false);
        controller.getOperationQueue().flush();
        sleep(1500);
        await("nothing", () -> true);

        assertEquals(before, recorded("requests").size());
    }

    @Test
    public void wrongApiKeyIsRefusedAndTheEventStaysQueued() {
        EMMA.getInstance().startSession(app, configuration("999999999").build(), null);
        EMMA.getInstance().trackEvent(new EMMAEventRequest("refused"));

        // Two or more sends of the same event show it stayed queued and was retried after the
        // refusal, not dropped.
        await("the event sent twice", () -> requests("event/none").stream()
                .filter(r -> r.getAsJsonObject("content").getAsJsonObject("params").get("eventName").getAsString().equals("refused"))
                .count() >= 2);
        // "allowed" is the server's verdict on each request. Both the first event send and the
        // first user update were refused, and no event was stored.
        assertFalse(requests("event/none").get(0).get("allowed").getAsBoolean());
        assertTrue(recorded("events").isEmpty());
        assertFalse(requests("updateuser").get(0).get("allowed").getAsBoolean());
    }
}
