/*
 * Interface over an install referrer client covering connecting, reading referrer details, ending
 * the connection, and the success and disconnected response codes.
 */
package io.emma.android.interfaces;

import android.os.RemoteException;

import io.emma.android.model.internal.ReferrerDetailsWrapper;

public interface InstallReferrerClientWrapperFacade {
    void endConnection();
    int getDisconnectedCode();
    ReferrerDetailsWrapper getInstallReferrer() throws RemoteException;
    int getSuccessCode();
    void startConnection(InstallReferrerStateListenerWrapper installReferrerStateListenerWrapper);
}
