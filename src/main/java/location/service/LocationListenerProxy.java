/*
 * Client-side Binder proxy: each location change is packed into a Parcel and sent one way to the
 * remote listener.
 */
package location.service;

import android.location.Location;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Sends location changes to a listener in another process, as its first call transaction.
 */
final class LocationListenerProxy implements LocationListenerBinder {
    private final IBinder remote;

    LocationListenerProxy(IBinder remote) {
        this.remote = remote;
    }

    @Override
    public IBinder asBinder() {
        return remote;
    }

    @Override
    public void onLocationChanged(Location location) throws RemoteException {
        Parcel data = Parcel.obtain();
        try {
            // The remote stub checks this token before it reads, so it must match the descriptor
            // that stub expects.
            data.writeInterfaceToken("com.google.android.gms.location.ILocationListener");
            data.writeTypedObject(location, 0);
            // FLAG_ONEWAY returns without waiting for the remote side, so no reply Parcel is
            // passed.
            remote.transact(IBinder.FIRST_CALL_TRANSACTION, data, null, IBinder.FLAG_ONEWAY);
        } finally {
            // Recycling in finally returns the Parcel to the pool even when transact throws.
            data.recycle();
        }
    }
}
