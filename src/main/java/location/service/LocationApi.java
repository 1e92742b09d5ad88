package location.service;

import com.google.android.gms.common.api.Api;

/**
 * The location API whose clients LocationClientBuilder builds.
 */
final class LocationApi {
    static final Api<Api.ApiOptions.NoOptions> API = new Api<>("LocationServices.API", new LocationClientBuilder(), new Api.ClientKey<>());

    /**
     * Private constructor, because the class only holds the static API.
     */
    private LocationApi() {
    }
}
