/*
 * Checks location settings through the location API, connecting with no options and running each
 * check as a read call.
 */
package location.service;

import android.content.Context;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApi;
import com.google.android.gms.common.api.internal.TaskApiCall;

import com.google.android.gms.tasks.Task;

public class SettingsClient extends GoogleApi<Api.ApiOptions.NoOptions> {
    public SettingsClient(Context context) {
        super(context, LocationApi.API, Api.ApiOptions.NO_OPTIONS, Settings.DEFAULT_SETTINGS);
    }

    public Task<SettingsCheckResponse> checkLocationSettings(SettingsCheckRequest locationSettingsRequest) {
        // The returned task is completed by the TaskResultHolder that CheckSettingsCall creates
        // around the task source.
        return doRead(TaskApiCall.builder().run(new CheckSettingsCall(locationSettingsRequest)).setMethodKey(2426).build());
    }
}
