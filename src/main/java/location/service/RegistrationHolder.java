/*
 * Bundles the client, the registration call and the listener holder so one callback can reach all
 * three when the service reports the registration removed.
 */
package location.service;

import com.google.android.gms.common.api.internal.ListenerHolder;

public final class RegistrationHolder {
    public final FusedLocationClient client;
    public final ListenerRegistrationCall registration;
    public final ListenerHolder listenerHolder;

    public RegistrationHolder(FusedLocationClient client, ListenerRegistrationCall registration, ListenerHolder listenerHolder) {
        this.client = client;
        this.registration = registration;
        this.listenerHolder = listenerHolder;
    }
}
