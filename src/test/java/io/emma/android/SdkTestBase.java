/*
 * Gives each SDK test a running back end and the helpers to drive and inspect it. Before each
 * test, reflection wipes the SDK's static state, and a new BackendServer starts with port 0 and
 * the same user and key the SDK will send. After each test the state is wiped again and the server
 * is closed. Tests start sessions pointed at that server through configuration and startSession.
 * They then call await, which pumps the main looper until the server's recorded state shows the
 * expected effect; recorded, onlyUser, events and requests read that state. answerPermission plays
 * the system's part when the SDK opens its permission screen.
 */
package io.emma.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import backend.BackendServer;
import io.emma.android.activities.PermissionsActivity;
import io.emma.android.interfaces.EMMAPermissionInterface;
import retrofit2.Retrofit;
import io.emma.android.controllers.EMMAController;
import io.emma.android.interfaces.EMMASessionStartListener;

/**
 * Runs the SDK against a fresh back-end stand-in on loopback. The SDK keeps process-wide state in
 * static fields, as one app process would; each test gets a new Application, so that state is
 * cleared around every test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestBase {
    static {
        // On Android, Retrofit hands its callbacks to the main thread, as the SDK expects. It
        // tells Android by the VM's name, which the JVM hosting Robolectric does not give.
        String vm = System.getProperty("java.vm.name");
        // Retrofit settles its platform once, when Builder is first touched, so a builder is
        // created while the name reads Dalvik. The real name is put back at once so nothing else
        // sees the swap.
        System.setProperty("java.vm.name", "Dalvik");
        new Retrofit.Builder();
        System.setProperty("java.vm.name", vm);
    }

    /**
     * The session key is API_USER followed by an API key. The server is started with this pair, so
     * configuration(API_KEY) gives a key it accepts, and any other key, such as the wrong-key
     * test's, is refused.
     */
    protected static final String API_USER = "exampleUser";
    protected static final String API_KEY = "123456789";

    protected BackendServer backend;
    protected Application app;

    @Before
    public void startBackend() throws Exception {
        // State is cleared before the Application is fetched and the server started, so nothing
        // queued by an earlier test can reach this test's server.
        clearSdkState();
        app = RuntimeEnvironment.getApplication();
        // Tests ask backend.baseUrl() for the address instead of assuming a port, since port 0 is
        // passed here.
        backend = BackendServer.start(0, API_USER, API_KEY);
    }

    @After
    public void stopBackend() throws Exception {
        // Clearing first stops the SDK's executor and timer, so no queued request is still running
        // when the server closes under it.
        clearSdkState();
        backend.close();
    }

    protected EMMA.Configuration.Builder configuration(String apiKey) {
        // Tests add settings such as trackScreenEvents or setFamiliesPolicyTreatment to this
        // builder before build(), and can call setSessionKey again to replace the key, as the
        // malformed-key test does.
        return new EMMA.Configuration.Builder().setSessionKey(API_USER + apiKey).setUrlBase(backend.baseUrl()).setQueueTime(1);
    }

    protected EMMAController startSession(EMMASessionStartListener listener) {
        EMMA.getInstance().startSession(app, configuration(API_KEY).build(), listener);
        // The controller is read after startSession returns, and it can be null when no session
        // started, as the malformed-key test asserts.
        return EMMA.getInstance().getController();
    }

    /**
     * Starts a session and waits until the SDK holds the internal id the back end gave its user.
     */
    protected EMMAController startedSession() {
        EMMAController controller = startSession(null);
        // onlyUser is null until the server holds exactly one user, so the null test
        // short-circuits before eid is read. The SDK's user id must then equal the eid the server
        // stored.
        await("the user's internal id", () -> onlyUser() != null
                && controller.getUserController().getUserId() == onlyUser().get("eid").getAsInt());
        return controller;
    }

    /**
     * Runs the main looper, where the SDK's network callbacks land, until the condition holds.
     */
    protected static void await(String what, BooleanSupplier condition) {
        // At most 500 rounds of a 20 ms sleep, about 10 seconds plus looper time, before the final
        // assertion fails. If the condition already holds, the loop body never runs.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            // Idling runs every task already due on the paused main looper. Without it, callbacks
            // posted there would never run and the condition could never change.
            shadowOf(Looper.getMainLooper()).idle();
            sleep(20);
        }
        // The condition is checked once more, so one that turned true during the last round still
        // passes.
        assertTrue("timed out waiting for " + what, condition.getAsBoolean());
    }

    /** Hears every permission callback as "what permission". */
    protected static class Answers implements EMMAPermissionInterface {
        /**
         * Entries are kept in callback order, e.g. "granted android.permission.CAMERA true", so a
         * test can compare the whole list.
         */
        final List<String> heard = new ArrayList<>();

        @Override
        public void onPermissionDenied(String permission) {
            heard.add("denied " + permission);
        }

        @Override
        public void onPermissionGranted(String permission, boolean dialogShown) {
            heard.add("granted " + permission + " " + dialogShown);
        }

        @Override
        public void onPermissionShouldShowRequestPermissionRationale(String permission) {
            heard.add("rationale " + permission);
        }

        @Override
        public void onPermissionWaitingForAction(String permission) {
            heard.add("waiting " + permission);
        }
    }

    /**
     * The system's answer to the permission screen that the SDK opened from this activity.
     */
    protected PermissionsActivity answerPermission(Activity from, String permission, int result) {
        // getNextStartedActivity pops intents in start order, and intents without a component are
        // skipped until the explicit one appears. If none is left it returns null and
        // getComponent() throws.
        Intent request = shadowOf(from).getNextStartedActivity();
        while (request.getComponent() == null) {
            request = shadowOf(from).getNextStartedActivity();
        }
        assertEquals(PermissionsActivity.class.getName(), request.getComponent().getClassName());
        // The screen is built from the SDK's own intent and run through setup, so it makes its
        // permission request as the SDK launched it. The next line checks that request's first
        // permission.
        PermissionsActivity screen = Robolectric.buildActivity(PermissionsActivity.class, request).setup().get();
        assertEquals(permission, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
        // Granting in the shadow application keeps the app's permission state in step with the
        // answer the screen is about to receive.
        if (result == PackageManager.PERMISSION_GRANTED) {
            shadowOf(app).grantPermissions(permission);
        }
        // Request code 1 and single-entry arrays are passed directly, and the screen is expected
        // to finish once it has its answer.
        screen.onRequestPermissionsResult(1, new String[]{permission}, new int[]{result});
        assertTrue(screen.isFinishing());
        return screen;
    }

    protected static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Whether the SDK logged a message that starts with this text. */
    protected static boolean logged(String message) {
        // Only logs under the SDK's "eMMa" tag count. A prefix match lets a message with trailing
        // detail still be found.
        return ShadowLog.getLogsForTag("eMMa").stream().anyMatch(log -> log.msg.startsWith(message));
    }

    protected JsonArray recorded(String what) {
        // Reads a named array such as "events" or "requests" from the server's state, which is
        // fetched again on each call so await conditions can see new records.
        return backend.state().getAsJsonArray(what);
    }

    protected JsonObject onlyUser() {
        JsonObject users = backend.state().getAsJsonObject("users");
        // Null both before any user exists and once a second device adds another, so tests
        // expecting two users check the size of the users map instead.
        return users.size() == 1 ? users.entrySet().iterator().next().getValue().getAsJsonObject() : null;
    }

    /**
     * The recorded events with this name.
     */
    protected List<JsonObject> events(String name) {
        List<JsonObject> found = new ArrayList<>();
        for (JsonElement event : recorded("events")) {
            // Each recorded event needs a string name, since one without would throw here.
            if (event.getAsJsonObject().get("name").getAsString().equals(name)) {
                found.add(event.getAsJsonObject());
            }
        }
        return found;
    }

    /**
     * The recorded requests with this name (a form operation, or type/action on the tracker).
     */
    protected List<JsonObject> requests(String name) {
        List<JsonObject> found = new ArrayList<>();
        for (JsonElement request : recorded("requests")) {
            if (request.getAsJsonObject().get("name").getAsString().equals(name)) {
                found.add(request.getAsJsonObject());
            }
        }
        return found;
    }

    private static void clearSdkState() throws Exception {
        // The executor is shut down and awaited for up to 5 seconds before any field is nulled, so
        // no running operation touches state while it is being reset.
        ExecutorService executor = (ExecutorService) staticField("io.emma.android.net.EMMAOperationQueue", "scheduledExecutor");
        if (executor != null) {
            executor.shutdownNow();
            executor.awaitTermination(5, TimeUnit.SECONDS);
        }
        Timer timer = (Timer) staticField("io.emma.android.controllers.EMMAWebServiceController", "timer");
        if (timer != null) {
            // The timer is cancelled before its field is nulled, since an uncancelled Timer keeps
            // its thread and scheduled tasks alive.
            timer.cancel();
        }
        clear("io.emma.android.EMMA", "instance");
        clear("io.emma.android.controllers.EMMAConfig", "INSTANCE");
        Object security = staticField("io.emma.android.controllers.EMMASecurityController", "INSTANCE");
        // The security controller instance is kept and only its whitelist nulled. This needs
        // INSTANCE to be set, because setting an instance field on null throws.
        field("io.emma.android.controllers.EMMASecurityController", "whitelist").set(security, null);
        // The executor field is nulled only after the shutdown above. currentOperationTask is
        // dropped with it.
        clear("io.emma.android.net.EMMAOperationQueue", "scheduledExecutor", "currentOperationTask");
        Map<?, ?> table = (Map<?, ?>) staticField("io.emma.android.net.EMMAOperationQueue", "operationsTable");
        // The operations table and cache are emptied in place rather than nulled. The cache is
        // cleared only when the table exists, and it must then be non-null.
        if (table != null) {
            table.clear();
            ((List<?>) staticField("io.emma.android.net.EMMAOperationQueue", "operationsCache")).clear();
        }
        clear("io.emma.android.controllers.EMMAWebServiceController", "timer", "pendingRequests", "temporalFailedRequests", "failedRequests");
        clear("io.emma.android.controllers.EMMAAttributionController", "attributionCampaigns");
        clear("io.emma.android.controllers.EMMAPushController", "pushTokenInterface", "currentNotificationId");
        clear("io.emma.android.activities.PermissionsActivity", "listener");
        // isWaitingForExecution is set to false and the request map emptied in place, so the
        // permissions controller starts each test idle.
        field("io.emma.android.controllers.EMMAPermissionsController", "isWaitingForExecution").set(null, false);
        ((Map<?, ?>) staticField("io.emma.android.controllers.EMMAPermissionsController", "permissionsRequest")).clear();
    }

    private static Field field(String className, String name) throws Exception {
        // getDeclaredField finds only fields declared on that exact class, and setAccessible lets
        // private ones be read and written.
        Field field = Class.forName(className).getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    private static Object staticField(String className, String name) throws Exception {
        // Passing null as the target works only because every field read this way is static.
        return field(className, name).get(null);
    }

    private static void clear(String className, String... names) throws Exception {
        for (String name : names) {
            // Each named field is set to null, so every field listed here must be static and of a
            // reference type.
            field(className, name).set(null, null);
        }
    }
}
