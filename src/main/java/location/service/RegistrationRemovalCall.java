/*
 * Status callback for a listener-update request that, once the service reports the registration
 * removed, clears the registration's active flag and unregisters the listener from the client.
 */
package location.service;

import com.google.android.gms.common.api.internal.ListenerHolder;

import com.google.android.gms.tasks.TaskCompletionSource;

final class RegistrationRemovalCall extends StatusCallback {
    private final RegistrationHolder registrationHolder;

    public RegistrationRemovalCall(TaskCompletionSource taskSource, RegistrationHolder registrationHolder, byte[] bytes) {
        super(taskSource);
        this.registrationHolder = registrationHolder;
    }

    // Marks the registration inactive and unregisters its listener.
    @Override
    public final void onRemoved() {
        // Clearing the flag first makes LocationCallbackRegistration skip sending another removal
        // for the same registration.
        registrationHolder.registration.setRegistered(false);
        ListenerHolder.ListenerKey listenerKey = registrationHolder.listenerHolder.getListenerKey();
        // With a null key there is nothing to unregister from the client.
        if (listenerKey != null) {
            registrationHolder.client.doUnregisterEventListener(listenerKey);
        }
    }
}
