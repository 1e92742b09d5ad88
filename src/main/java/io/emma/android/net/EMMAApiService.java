package io.emma.android.net;

import al.a_2;
import al.o_2;

import io.emma.android.model.EMMAResponse;
import io.emma.android.model.internal.EMMAInternalEventRequest;
import io.emma.android.model.internal.EMMAOperation;
import io.emma.android.model.internal.EMMAOperationsResponse;

import yk.b_2;

interface EMMAApiService {
    /**
     * Unlike sendOperation, this request parameter carries no body annotation.
     */
    @o_2("/ws/trackevent")
    b_2<EMMAResponse> trackEvent(EMMAInternalEventRequest request);

    @o_2("/ws/tracker")
    b_2<EMMAOperationsResponse> sendOperation(@a_2 EMMAOperation operation);
}
