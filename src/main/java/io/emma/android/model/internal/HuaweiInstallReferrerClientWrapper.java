/*
 * Mirrors the Google adapter for the Huawei install referrer client. It builds the client from a
 * Context, relays setup and disconnect callbacks to the wrapper listener, and turns referrer
 * details into a ReferrerDetailsWrapper.
 */
package io.emma.android.model.internal;

import android.content.Context;

import com.huawei.hms.ads.installreferrer.api.InstallReferrerClient;
import com.huawei.hms.ads.installreferrer.api.InstallReferrerStateListener;

import io.emma.android.interfaces.InstallReferrerClientWrapperFacade;
import io.emma.android.interfaces.InstallReferrerStateListenerWrapper;

public class HuaweiInstallReferrerClientWrapper implements InstallReferrerClientWrapperFacade {
  private InstallReferrerClient referrerClient;

  public HuaweiInstallReferrerClientWrapper(Context context) {
    referrerClient = InstallReferrerClient.newBuilder(context).build();
  }

  @Override
  public void startConnection(final InstallReferrerStateListenerWrapper listenerWrapper) {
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
    // Success is the fixed code 0 and disconnection the fixed code -1, not library constants;
    // callers compare setup results against these values.
    return 0;
  }

  @Override
  public int getDisconnectedCode() {
    return -1;
  }

  @Override
  public ReferrerDetailsWrapper getInstallReferrer() {
    // Unlike the Google adapter, this declares no RemoteException.
    return ReferrerDetailsWrapper.createFromHuawei(referrerClient.getInstallReferrer());
  }
}
