/*
 * Adapts the Google Play install referrer client to the shared facade, so calling code works
 * without knowing which store library is in use. Connection callbacks are passed one to one to the
 * wrapper listener, and referrer details are copied into a ReferrerDetailsWrapper.
 */
package io.emma.android.model.internal;

import android.content.Context;
import android.os.RemoteException;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;

import io.emma.android.interfaces.InstallReferrerClientWrapperFacade;
import io.emma.android.interfaces.InstallReferrerStateListenerWrapper;

public class GoogleInstallReferrerClientWrapper implements InstallReferrerClientWrapperFacade {
  private InstallReferrerClient referrerClient;

  public GoogleInstallReferrerClientWrapper(Context context) {
    referrerClient = InstallReferrerClient.newBuilder(context).build();
  }

  @Override
  public void startConnection(final InstallReferrerStateListenerWrapper listenerWrapper) {
    // The anonymous listener only relays the library's response code and its disconnection. The
    // caller reads their meaning through getSuccessCode and getDisconnectedCode.
    referrerClient.startConnection(new InstallReferrerStateListener() {
      @Override
      public void onInstallReferrerSetupFinished(int i) {
        listenerWrapper.onInstallReferrerSetupFinished(i);
      }

      @Override
      public void onInstallReferrerServiceDisconnected() {
        listenerWrapper.onInstallReferrerServiceDisconnected();
      }
    });
  }

  @Override
  public void endConnection() {
    referrerClient.endConnection();
  }

  @Override
  public int getSuccessCode() {
    return InstallReferrerClient.InstallReferrerResponse.OK;
  }

  @Override
  public int getDisconnectedCode() {
    return InstallReferrerClient.InstallReferrerResponse.SERVICE_DISCONNECTED;
  }

  @Override
  public ReferrerDetailsWrapper getInstallReferrer() throws RemoteException {
    // The library call can throw RemoteException; its result is copied into a
    // ReferrerDetailsWrapper.
    return ReferrerDetailsWrapper.createFromGoogle(referrerClient.getInstallReferrer());
  }
}
