/*
 * Receives NSD registration callbacks for the service advertised by ActivationBroadcaster. Only a
 * successful registration acts; the failure and unregistration callbacks change no state.
 */
package app.activation;

import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;

import com.alroto.android.starzcommon.util.AppUtil;

import java.util.Objects;

public final class RegistrationHandler implements NsdManager.RegistrationListener {
  public final ActivationBroadcaster owner;

  public RegistrationHandler(final ActivationBroadcaster owner) {
    this.owner = owner;
  }

  @Override public final void onRegistrationFailed(final NsdServiceInfo serviceInfo, final int errorCode) {
    final ActivationBroadcaster owner = this.owner;
    final String logTag = owner.logTag;
  }

  @Override public final void onServiceRegistered(final NsdServiceInfo registeredInfo) {
    final ActivationBroadcaster owner = this.owner;
    // NSD may rename a service to resolve a name conflict, so the registered name is copied back
    // into the shared info.
    owner.serviceInfo.setServiceName(registeredInfo.getServiceName());
    Objects.toString(owner.serviceInfo);
    // The server task starts only once the service is advertised.
    if (owner.task != null) AppUtil.backgroundExecutor.execute(owner.task);
  }

  @Override public final void onServiceUnregistered(final NsdServiceInfo serviceInfo) {
    final ActivationBroadcaster owner = this.owner;
    final String logTag = owner.logTag;
    Objects.toString(serviceInfo);
  }

  @Override public final void onUnregistrationFailed(final NsdServiceInfo serviceInfo, final int errorCode) {
    final ActivationBroadcaster owner = this.owner;
    final String logTag = owner.logTag;
  }
}
