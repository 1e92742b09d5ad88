package example;

import android.app.Application;

import io.emma.android.EMMA;

/**
 * The example app: starts a session against the back end named by the system property
 * example.backend.
 */
public class ExampleApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        EMMA.Configuration configuration = new EMMA.Configuration.Builder()
                .setSessionKey("exampleUser123456789")
                .setUrlBase(System.getProperty("example.backend"))
                .setQueueTime(1)
                .trackScreenEvents(true)
                .build();
        // The callback only prints once the session has started.
        EMMA.getInstance().startSession(this, configuration, () -> System.out.println("Example: session started"));
    }
}
