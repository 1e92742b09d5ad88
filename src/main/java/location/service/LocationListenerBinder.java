package location.service;

import android.location.Location;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * Binder interface of a location listener.
 */
public interface LocationListenerBinder extends IInterface {
    /**
     * Declares RemoteException because calls may cross a process boundary.
     */
    void onLocationChanged(Location location) throws RemoteException;
}
