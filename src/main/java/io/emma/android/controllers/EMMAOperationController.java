/*
 * Sends operations to the EMMA API through a single client built in the constructor from the API
 * URL, user and key that EMMAConfig returns for the application context.
 */
package io.emma.android.controllers;

import io.emma.android.interfaces.EMMAOperationStatusInterface;
import io.emma.android.model.internal.EMMAOperation;
import io.emma.android.net.EMMAApiClient;

public class EMMAOperationController extends EMMABaseController {
    private final EMMAApiClient apiClient;

    /**
     * Controller constructor
     *
     * @param emmaController controller
     */
    public EMMAOperationController(EMMAController emmaController) {
        super(emmaController);
        apiClient = new EMMAApiClient(
                emmaController.getApplicationContext(),
                EMMAConfig.getInstance(emmaController.getApplicationContext()).getAPIUrl(),
                EMMAConfig.getInstance(emmaController.getApplicationContext()).getApiUser(),
                EMMAConfig.getInstance(emmaController.getApplicationContext()).getApiKey()
        );
    }

    /**
     * Synchronized on this controller, so concurrent callers enter sendOperation one at a time,
     * and the callbacks are handed to the client as given.
     */
    public synchronized void execute(EMMAOperation operation, EMMAOperationStatusInterface callbacks) {
        apiClient.sendOperation(operation, callbacks);
    }
}
