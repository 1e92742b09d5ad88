package locationinternal;

import android.location.Location;

import com.google.android.gms.common.api.Status;

/**
 * Stand-in for the Play services location service's location callback (not available here): the
 * in-process service calls it with a status and a location, which may be null.
 */
public abstract class LocationResultCallbackStub {
    public abstract void onLocationResult(Status status, Location location);
}
