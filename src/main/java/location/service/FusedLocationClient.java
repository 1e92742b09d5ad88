package location.service;

import android.content.Context;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApi;

/**
 * Client for the fused location service, bound to the location API with no options.
 */
public class FusedLocationClient extends GoogleApi<Api.ApiOptions.NoOptions> {
    public FusedLocationClient(Context context) {
        super(context, LocationApi.API, Api.ApiOptions.NO_OPTIONS, Settings.DEFAULT_SETTINGS);
    }
}
