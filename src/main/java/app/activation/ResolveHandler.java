/*
 * Handles the outcome of resolving a discovered activation service. On failure, the listener gets
 * a DelayedVisibilityTask on the UI thread. On success, the resolved info is stored as the
 * fragment's pendingService and as the broadcaster's serviceInfo, and a client ActivationTask runs
 * in the background to read the device name.
 */
package app.activation;

import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;

import com.alroto.android.starzcommon.util.AppUtil;
import com.alroto.handheld.ui.DelayedVisibilityTask;
import com.alroto.handheld.ui.DeviceDiscoveryListener;

import java.util.Objects;

public final class ResolveHandler implements NsdManager.ResolveListener {
  public final ActivationBroadcaster owner;

  public ResolveHandler(final ActivationBroadcaster owner) {
    this.owner = owner;
  }

  @Override
  public final void onResolveFailed(final NsdServiceInfo serviceInfo, final int errorCode) {
    final ActivationBroadcaster owner = this.owner;
    final String logTag = owner.logTag;
    Objects.toString(serviceInfo);
    if (owner.listener != null) AppUtil.runOnUiThread(new DelayedVisibilityTask((DeviceDiscoveryListener) owner.listener));
  }

  @Override
  public final void onServiceResolved(final NsdServiceInfo serviceInfo) {
    final ActivationBroadcaster owner = this.owner;
    final String logTag = owner.logTag;
    Objects.toString(serviceInfo.getHost());
    serviceInfo.getPort();
    // With no listener, the resolved service is dropped and no client task starts.
    if (owner.listener != null) {
      final DeviceDiscoveryListener test = (DeviceDiscoveryListener) owner.listener;
      test.fragment.pendingService = serviceInfo;
      final ActivationBroadcaster broadcaster = ActivationBroadcaster.getInstance();
      // Overwrites the serviceInfo shared with the broadcasting role, so the client task connects
      // to this host and port.
      broadcaster.serviceInfo = serviceInfo;
      final ActivationBroadcaster.ActivationTask clientTask = broadcaster.task = broadcaster.new ActivationTask(false);
      AppUtil.backgroundExecutor.execute(clientTask);
    }
  }
}
