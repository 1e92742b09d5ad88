package locationinternal;

import com.google.android.gms.location.LocationRequest;

/**
 * Stand-in for the Play services location service's update request (not available here): the
 * location request that updates are asked for.
 */
public final class LocationUpdateRequest {
    private final LocationRequest locationRequest;

    public LocationUpdateRequest(LocationRequest locationRequest) {
        this.locationRequest = locationRequest;
    }

    public LocationRequest getLocationRequest() {
        return locationRequest;
    }
}
