/*
 * Runs the example app under Robolectric against a local back end, polls the back end's state
 * until the event tracked by ExampleActivity appears, then prints the users and events it
 * recorded. The back end starts once before the test and closes after it, and its URL reaches the
 * app through a system property.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import backend.BackendServer;

/**
 * The README's start command: Robolectric hosts the example app against the back-end stand-in,
 * and this prints what the back end recorded.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ExampleApplication.class)
public class ExampleRun {
    private static BackendServer backend;

    @BeforeClass
    public static void startBackend() throws Exception {
        backend = BackendServer.start(0, "exampleUser", "123456789");
        // This must be set before the test creates ExampleApplication, which reads the property in
        // onCreate for the SDK's base URL.
        System.setProperty("example.backend", backend.baseUrl());
    }

    @AfterClass
    public static void stopBackend() {
        backend.close();
    }

    @Test
    public void run() throws Exception {
        Robolectric.buildActivity(ExampleActivity.class).setup();
        JsonObject state = new JsonObject();
        // Polls at most 300 times, about 6 seconds of sleeping in all; each round runs queued
        // main-looper work so the SDK can proceed, then fetches the back end's state again.
        for (int i = 0; i < 300 && !state.toString().contains("example_opened"); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
            // The state endpoint's URL is made from the base URL by replacing its /ws/ segment.
            try (InputStream in = new URL(System.getProperty("example.backend").replace("/ws/", "/backend/state")).openStream()) {
                state = JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("Back end recorded users: " + new GsonBuilder().setPrettyPrinting().create().toJson(state.get("users")));
        for (JsonElement event : state.getAsJsonArray("events")) {
            JsonObject e = event.getAsJsonObject();
            System.out.println("Back end recorded event " + e.get("name") + " from user " + e.get("eid") + ": " + e.get("attributes"));
        }
    }
}
