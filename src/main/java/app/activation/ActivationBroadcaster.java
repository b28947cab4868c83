/*
 * Advertises an activation code on the local network through Android NSD (DNS-SD) and serves it
 * over TCP, and on the other side discovers such services and reads the code back. A lazily
 * created singleton holds the shared state: the current NsdServiceInfo, registration, server
 * socket, pending task and the list of found services. startBroadcast registers a service on a
 * fixed port, and RegistrationHandler then runs a server ActivationTask that writes the code to
 * each connecting client. startDiscovery keeps foundServices in step with found and lost services,
 * and ResolveHandler swaps in the resolved service info and runs a client task that reads one
 * line.
 */
package app.activation;

import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Build;
import android.text.TextUtils;

import com.leanplum.fcm.R;
import com.alroto.android.starzcommon.util.AppUtil;
import com.alroto.handheld.ui.StringCheckRunnable;
import com.alroto.handheld.ui.DeviceDiscoveryListener;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Objects;

public final class ActivationBroadcaster {
  /**
   * Created by getInstance; ResolveHandler also reaches the broadcaster through getInstance rather
   * than its owner field.
   */
  public static ActivationBroadcaster instance;
  public final String logTag = AppUtil.describeObject(this);
  public final NsdManager nsdManager = (NsdManager) AppUtil.appContext.getSystemService(Context.NSD_SERVICE);
  public RegistrationHandler registration;
  public NsdServiceInfo serviceInfo;
  /**
   * Counts EADDRINUSE bind failures. startBroadcast resets it only when it tears down an existing
   * registration, and the retry path clears registration first, so consecutive retries keep
   * accumulating.
   */
  public int retryCount = 0;
  /**
   * Guarded by synchronizing on the list itself; names are compared case-insensitively, so each
   * service name is held once.
   */
  public final ArrayList<NsdServiceInfo> foundServices = new ArrayList<>();
  public BroadcastListener listener = null;
  public ActivationTask task = null;
  public ServerSocket serverSocket = null;
  /**
   * When set, the next onDiscoveryStopped clears it and starts discovery again with the same
   * listener.
   */
  public boolean restartDiscovery = false;
  public String currentName = null;
  public boolean discoveryStopFailed = false;
  public final ResolveHandler resolveListener = new ResolveHandler(this);
  public final NsdManager.DiscoveryListener discoveryListener = new NsdManager.DiscoveryListener() {

    @Override
    public final void onDiscoveryStarted(final String regType) {
      final String logTag = ActivationBroadcaster.this.logTag;
      // Each start of discovery prompts the listener to resolve its next service.
      if (ActivationBroadcaster.this.listener != null) ((DeviceDiscoveryListener) ActivationBroadcaster.this.listener).resolveNext();
    }

    @Override
    public final void onDiscoveryStopped(final String serviceType) {
      final String logTag = ActivationBroadcaster.this.logTag;
      if (ActivationBroadcaster.this.restartDiscovery && ActivationBroadcaster.this.listener != null) {
        ActivationBroadcaster.this.restartDiscovery = false;
        ActivationBroadcaster.this.startDiscovery(ActivationBroadcaster.this.listener);
      }
    }

    @Override
    public final void onServiceFound(final NsdServiceInfo info) {
      final String logTag = ActivationBroadcaster.this.logTag;
      Objects.toString(info);

      // Only the activation service type is kept, including the trailing dot; other types are
      // ignored.
      if (info.getServiceType().equals("_nsd_activate_starz._tcp.")) {
        boolean found = false;
        synchronized (ActivationBroadcaster.this.foundServices) {
          for (int i = 0; i < ActivationBroadcaster.this.foundServices.size(); i ++) {
            if (ActivationBroadcaster.this.foundServices.get(i).getServiceName().equalsIgnoreCase(info.getServiceName())) {
              found = true;
              break;
            }
          }
          // A service whose name differs only in case from a stored one is not added again.
          if (!found) ActivationBroadcaster.this.foundServices.add(info);
        }
        // The listener receives the whole list, even when nothing was added.
        if (ActivationBroadcaster.this.listener != null) {
          ((DeviceDiscoveryListener) ActivationBroadcaster.this.listener).onServicesUpdated(ActivationBroadcaster.this.foundServices);
        }
      } else {
        final String logTag1 = ActivationBroadcaster.this.logTag;
        info.getServiceType();
      }
    }

    @Override
    public final void onServiceLost(final NsdServiceInfo info) {
      final String logTag = ActivationBroadcaster.this.logTag;
      Objects.toString(info);
      // Removes the first stored entry with the same name, ignoring case; an unknown name leaves
      // the list unchanged but the listener is still notified.
      synchronized (ActivationBroadcaster.this.foundServices) {
        NsdServiceInfo remove = null;
        for (int i = 0; i < ActivationBroadcaster.this.foundServices.size(); i ++) {
          final NsdServiceInfo candidate = ActivationBroadcaster.this.foundServices.get(i);
          if (candidate.getServiceName().equalsIgnoreCase(info.getServiceName())) {
            remove = candidate;
            break;
          }
        }
        if (remove != null) ActivationBroadcaster.this.foundServices.remove(remove);
      }
      if (ActivationBroadcaster.this.listener != null) {
        ((DeviceDiscoveryListener) ActivationBroadcaster.this.listener).onServicesUpdated(ActivationBroadcaster.this.foundServices);
      }
    }

    @Override
    public final void onStartDiscoveryFailed(final String serviceType, final int errorCode) {
      final String logTag = ActivationBroadcaster.this.logTag;
      // Stops discovery with the same listener after a failed start.
      ActivationBroadcaster.this.nsdManager.stopServiceDiscovery(this);
    }

    @Override
    public final void onStopDiscoveryFailed(final String serviceType, final int errorCode) {
      final String logTag = ActivationBroadcaster.this.logTag;
    }
  };

  /**
   * Synchronized so concurrent first calls create a single instance.
   */
  public static synchronized ActivationBroadcaster getInstance() {
    if (instance == null) instance = new ActivationBroadcaster();
    return instance;
  }

  public final void startBroadcast(final String activationCode) {
    // Tears down a running broadcast before registering a new one, so only one registration and
    // server socket exist at a time.
    if (registration != null) {
      // Off the main thread (for example, the retry path in ActivationTask.run) the calling thread
      // marks itself interrupted. Closing the server socket makes a blocked accept in a running
      // server task throw.
      if (!AppUtil.isMainThread()) Thread.currentThread().interrupt();
      if (serverSocket != null) {
        try {
          serverSocket.close();
        } catch (final IOException ignored) {
        }
      }
      if (registration != null) nsdManager.unregisterService(registration);
      serviceInfo = null;
      registration = null;
      serverSocket = null;
      task = null;
      retryCount = 0;
    }
    serviceInfo = new NsdServiceInfo();
    final String appName = AppUtil.appContext.getString(R.string.app_name);
    // A null or empty code leaves the name ending in an underscore.
    final String code = !TextUtils.isEmpty(activationCode) ? activationCode : "";
    // For app name App, model M1, device d1 and code 42 the name is App_M1_d1_42.
    serviceInfo.setServiceName(appName + "_" + Build.MODEL + "_" + Build.DEVICE + "_" + code);
    serviceInfo.getServiceName();
    serviceInfo.setServiceType("_nsd_activate_starz._tcp.");
    // The server task binds to this same port, read back from serviceInfo.
    serviceInfo.setPort(36673);
    // Not run here; RegistrationHandler.onServiceRegistered starts it once NSD confirms the
    // registration.
    task = new ActivationTask(true);
    task.message = activationCode;
    registration = new RegistrationHandler(this);
    nsdManager.registerService(serviceInfo, NsdManager.PROTOCOL_DNS_SD, registration);
  }

  public final void startDiscovery(final BroadcastListener listener) {
    this.listener = listener;
    ((DeviceDiscoveryListener) listener).resolveIndex = 0;
    try {
      // NsdManager throws IllegalArgumentException when the discovery listener is already in use;
      // it is ignored, so calling again while discovery runs does nothing.
      nsdManager.discoverServices("_nsd_activate_starz._tcp.", NsdManager.PROTOCOL_DNS_SD, discoveryListener);
    } catch (final IllegalArgumentException ignored) {
    }
  }

  /**
   * Server mode serves the activation code over TCP; client mode connects to a resolved service
   * and reads one line from it.
   */
  public final class ActivationTask implements Runnable {
    public String message = null;
    public boolean restart = false;
    public final boolean server;

    public ActivationTask(final boolean server) {
      this.server = server;
    }

    @Override public final void run() {
      final ActivationBroadcaster broadcaster = ActivationBroadcaster.this;
      PrintWriter pw = null;
      InetSocketAddress address;
      Socket socket = null;
      BufferedReader reader = null;
      try {
        // A null serviceInfo means the broadcast was torn down before this task ran.
        if (broadcaster.serviceInfo == null) return;
        if (server && !TextUtils.isEmpty(message)) {
          // The server socket is kept across runs and recreated only after it is closed and
          // nulled; the reuse-address option has to be set before bind.
          if (broadcaster.serverSocket == null)  {
            broadcaster.serverSocket = new ServerSocket();
            broadcaster.serverSocket.setReuseAddress(true);
          }
          restart = false;
          address = new InetSocketAddress(broadcaster.serviceInfo.getPort());
          // A port still in use throws BindException, which triggers the retry below.
          broadcaster.serverSocket.bind(address);
          broadcaster.retryCount = 0;
          // Hand the activation code to every client that connects until interrupted
          while (true) {
            // The interrupt flag is only checked between connections; a blocked accept ends only
            // when the socket closes.
            if (Thread.currentThread().isInterrupted()) {
              break;
            }
            broadcaster.serviceInfo.getPort();
            socket = broadcaster.serverSocket.accept();
            reader = new BufferedReader(new InputStreamReader(socket.getInputStream()));
            pw = new PrintWriter(socket.getOutputStream());
            // Exchange per client: the server writes the code followed by CRLF, waits for one
            // reply line, then closes the connection.
            pw.write(message + "\r\n");
            pw.flush();
            TextUtils.isEmpty(reader.readLine());
            socket.close();
          }
        } else if (!server) {
          // serviceInfo here is the resolved service set by ResolveHandler, so its host is known.
          socket = new Socket(broadcaster.serviceInfo.getHost().getHostAddress(), broadcaster.serviceInfo.getPort());
          reader = new BufferedReader(new InputStreamReader(socket.getInputStream()));
          pw = new PrintWriter(socket.getOutputStream());
          String deviceName = reader.readLine();
          if (!TextUtils.isEmpty(deviceName)) {
            // Echoes the line back, which releases the server waiting in readLine.
            pw.write(deviceName + "\r\n");
            pw.flush();
            if (broadcaster.listener != null) ((DeviceDiscoveryListener) broadcaster.listener).onDeviceNameResolved(deviceName);
          } else {
            // An empty or missing line is reported to the listener on the UI thread as an empty
            // string.
            if (broadcaster.listener != null) AppUtil.runOnUiThread(new StringCheckRunnable((DeviceDiscoveryListener) broadcaster.listener, ""));
          }
        }
      } catch (final BindException e) {
        final String logTag = broadcaster.logTag;
        broadcaster.serviceInfo.getPort();
        e.toString();
        // Only EADDRINUSE in server mode is retried. From 0, failures 1 through 16 restart the
        // broadcast; the 17th reports an error to the listener instead.
        if (e.getMessage() != null && e.getMessage().contains("EADDRINUSE") && server) {
          broadcaster.retryCount ++;
          if (broadcaster.retryCount <= 16) {
            if (!AppUtil.isMainThread()) Thread.currentThread().interrupt();
            if (broadcaster.serverSocket != null) {
              try {
                broadcaster.serverSocket.close();
              } catch (final IOException ignored) {
              }
            }
            if (broadcaster.registration != null) broadcaster.nsdManager.unregisterService(broadcaster.registration);
            broadcaster.serviceInfo = null;
            broadcaster.registration = null;
            broadcaster.serverSocket = null;
            // The restart runs after the finally block, once this connection's resources are
            // closed.
            restart = true;
          } else {
            if (broadcaster.listener != null) AppUtil.runOnUiThread(new StringCheckRunnable((DeviceDiscoveryListener) broadcaster.listener, "Cannot Broadcast Activation Code"));
          }
        }
      } catch (final SocketException e) {
        // Also reached when accept is interrupted by closing the socket; nulling it makes the next
        // server run create a fresh one.
        if (broadcaster.serverSocket != null) {
          try {
            broadcaster.serverSocket.close();
          } catch (final IOException ignored) {
          }
        }
        broadcaster.serverSocket = null;
        // A refused client connection is reported like an empty reply.
        if (e.getMessage() != null && e.getMessage().contains("ECONNREFUSED")) {
          if (broadcaster.listener != null) AppUtil.runOnUiThread(new StringCheckRunnable((DeviceDiscoveryListener) broadcaster.listener, ""));
        } else {
          e.toString();
        }
      } catch (final IOException e) {
        final String logTag = broadcaster.logTag;
      } finally {
        if (pw != null) pw.close();
        try {
          if (reader != null) reader.close();
          if (socket != null) socket.close();
        } catch (final IOException e) {
          final String logTag = broadcaster.logTag;
        }
      }
      // Re-registers with the same code, which builds a new task and server socket.
      if (server && restart) {
        broadcaster.startBroadcast(message);
      }
    }
  }

  /**
   * Implementations are cast to DeviceDiscoveryListener wherever they are called.
   */
  public interface BroadcastListener {
    void onServicesUpdated(ArrayList<NsdServiceInfo> deviceServices);

    void onDeviceNameResolved(String deviceName);
  }
}
