/*
 * Tracks one event with a single attribute when the screen is created, and prints a line for each
 * request callback the SDK reports back to this activity.
 */
package example;

import android.app.Activity;
import android.os.Bundle;

import java.util.Collections;

import io.emma.android.EMMA;
import io.emma.android.interfaces.EMMARequestListener;
import io.emma.android.model.EMMAEventRequest;

/**
 * The example app's screen: tracks an event when it opens.
 */
public class ExampleActivity extends Activity implements EMMARequestListener {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("Example screen");
        EMMAEventRequest request = new EMMAEventRequest("example_opened");
        // The cast to Object makes singletonMap build a map with Object values instead of String
        // values.
        request.setAttributes(Collections.singletonMap("source", (Object) "example"));
        // The listener is set before trackEvent so that every callback of this request reaches
        // this activity.
        request.setRequestListener(this);
        EMMA.getInstance().trackEvent(request);
    }

    @Override
    public void onStarted(String id) {
        System.out.println("Example: event sending");
    }

    @Override
    public void onSuccess(String id, boolean hasResponse) {
        System.out.println("Example: event recorded");
    }

    @Override
    public void onFailed(String id) {
        System.out.println("Example: event failed");
    }
}
