package io.emma.android.model.internal;

import java.util.List;

/**
 * Session configuration from the server: the events defined in the dashboard.
 */
public class EMMASessionConfigResponse {
    /**
     * Null until set, so check it before iterating.
     */
    public List<EMMADashboardEvent> events;
}
