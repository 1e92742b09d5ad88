/*
 * Wraps a LocationSettingsResult as the answer to a settings check; getLocationSettingsStates
 * reads the states straight from the wrapped result.
 */
package location.service;

import com.google.android.gms.common.api.Response;

/**
 * Successful answer of a settings check.
 */
public class SettingsCheckResponse extends Response<LocationSettingsResult> {
    public SettingsCheckResponse(LocationSettingsResult result) {
        super(result);
    }

    public LocationSettingsStates getLocationSettingsStates() {
        return getResult().getLocationSettingsStates();
    }
}
