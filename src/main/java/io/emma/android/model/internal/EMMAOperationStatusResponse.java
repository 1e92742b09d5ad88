/*
 * Server status for one transmitted operation, identified by type, action and id, with helpers
 * that classify the numeric status string.
 */
package io.emma.android.model.internal;

import io.emma.android.model.EMMAResponse;
import io.emma.android.utils.EMMALog;

/**
 * Status response of a transmitted operation
 * <p>
 */
public class EMMAOperationStatusResponse {
    public EMMAResponse response;
    public String type;
    public String action;
    public String id;

    public boolean isServerError() {
        boolean serverError = false;

        if (response != null) {
            try {
                // A null or unparseable status string is logged and counts as no server error;
                // "503" gives true and "404" gives false.
                int status = Integer.parseInt(response.status);

                if (status >= 500) {
                    serverError = true;
                }
            } catch (Exception e) {
                EMMALog.e("Transmitted object status error: " + e.getMessage());
            }
        }

        return serverError;
    }

    public boolean isTransmittedOk() {
        boolean transmittedOk = false;

        if (response != null) {
            try {
                int status = Integer.parseInt(response.status);

                // Only 200 through 299 counts as success; a null response or an unparseable status
                // gives false.
                if ((status >= 200) && (status < 300)) {
                    transmittedOk = true;
                }

            } catch (Exception e) {
                EMMALog.e("Transmitted object status error: " + e.getMessage());
            }
        }

        return transmittedOk;
    }
}
