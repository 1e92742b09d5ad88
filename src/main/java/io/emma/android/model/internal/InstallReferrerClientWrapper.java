/*
 * Picks the Google or Huawei referrer adapter from the referrer type and forwards calls to it. For
 * any other type no adapter is made, and the guarded methods fall back: startConnection does
 * nothing, the codes are -1 and 0, and getInstallReferrer returns null.
 */
package io.emma.android.model.internal;

import android.content.Context;
import android.os.RemoteException;

import io.emma.android.enums.EMMAReferrerType;
import io.emma.android.interfaces.InstallReferrerClientWrapperFacade;
import io.emma.android.interfaces.InstallReferrerStateListenerWrapper;

public class InstallReferrerClientWrapper {
  private InstallReferrerClientWrapperFacade clientWrapperFacade;

  public InstallReferrerClientWrapper(Context context, EMMAReferrerType type) {
    if (type == EMMAReferrerType.GOOGLE) {
      clientWrapperFacade = new GoogleInstallReferrerClientWrapper(context);
    } else if (type == EMMAReferrerType.HUAWEI) {
      clientWrapperFacade = new HuaweiInstallReferrerClientWrapper(context);
    }
  }

  public void startConnection(final InstallReferrerStateListenerWrapper listenerWrapper) {
    if (isValid()) {
      clientWrapperFacade.startConnection(listenerWrapper);
    }
  }

  public void endConnection() {
    clientWrapperFacade.endConnection();
  }

  public int getDisconnectedCode() {
    // The fallbacks -1 and 0 are the same codes the Huawei adapter returns.
    return isValid() ? clientWrapperFacade.getDisconnectedCode() : -1;
  }

  public int getSuccessCode() {
    return isValid() ? clientWrapperFacade.getSuccessCode() : 0;
  }

  public ReferrerDetailsWrapper getInstallReferrer() throws RemoteException {
    return isValid() ? clientWrapperFacade.getInstallReferrer() : null;
  }

  private boolean isValid() {
    return clientWrapperFacade != null;
  }
}
