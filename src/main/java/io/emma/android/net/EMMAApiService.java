/*
 * Retrofit interface that EMMAApiClient implements at runtime; sendOperation posts an operation as
 * the JSON body to the tracker endpoint and parses the reply as EMMAOperationsResponse.
 */
package io.emma.android.net;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

import io.emma.android.model.EMMAResponse;
import io.emma.android.model.internal.EMMAInternalEventRequest;
import io.emma.android.model.internal.EMMAOperation;
import io.emma.android.model.internal.EMMAOperationsResponse;

interface EMMAApiService {
    @POST("/ws/trackevent")
    Call<EMMAResponse> trackEvent(EMMAInternalEventRequest request);

    @POST("/ws/tracker")
    Call<EMMAOperationsResponse> sendOperation(@Body EMMAOperation operation);
}
