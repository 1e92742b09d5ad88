package location.service;

import android.os.IBinder;
import android.os.IInterface;

import locationinternal.BinderStub;

public abstract class LocationListenerStub extends BinderStub implements LocationListenerBinder {
    // Callers in the same process get the local object, others a proxy around the binder.
    public static LocationListenerBinder asInterface(IBinder iBinder) {
        // The descriptor string must match the one the service side registers, or the local lookup
        // always falls through to a proxy.
        IInterface local = iBinder.queryLocalInterface("com.google.android.gms.location.ILocationListener");
        if (local instanceof LocationListenerBinder) {
            return (LocationListenerBinder) local;
        }
        return new LocationListenerProxy(iBinder);
    }

    protected LocationListenerStub() {
        super("com.google.android.gms.location.ILocationListener");
    }
}
