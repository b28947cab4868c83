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
  public static ActivationBroadcaster instance;
  public final String logTag = AppUtil.describeObject(this);
  public final NsdManager nsdManager = (NsdManager) AppUtil.appContext.getSystemService(Context.NSD_SERVICE);
  public RegistrationHandler registration;
  public NsdServiceInfo serviceInfo;
  public int retryCount = 0;
  public final ArrayList<NsdServiceInfo> foundServices = new ArrayList<>();
  public BroadcastListener listener = null;
  public ActivationTask task = null;
  public ServerSocket serverSocket = null;
  public boolean restartDiscovery = false;
  public String currentName = null;
  public boolean discoveryStopFailed = false;
  public final ResolveHandler resolveListener = new ResolveHandler(this);
  public final NsdManager.DiscoveryListener discoveryListener = new NsdManager.DiscoveryListener() {

    @Override
    public final void onDiscoveryStarted(final String regType) {
      final String logTag = ActivationBroadcaster.this.logTag;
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

      if (info.getServiceType().equals("_nsd_activate_starz._tcp.")) {
        boolean found = false;
        synchronized (ActivationBroadcaster.this.foundServices) {
          for (int i = 0; i < ActivationBroadcaster.this.foundServices.size(); i ++) {
            if (ActivationBroadcaster.this.foundServices.get(i).getServiceName().equalsIgnoreCase(info.getServiceName())) {
              found = true;
              break;
            }
          }
          if (!found) ActivationBroadcaster.this.foundServices.add(info);
        }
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
      ActivationBroadcaster.this.nsdManager.stopServiceDiscovery(this);
    }

    @Override
    public final void onStopDiscoveryFailed(final String serviceType, final int errorCode) {
      final String logTag = ActivationBroadcaster.this.logTag;
    }
  };

  public static synchronized ActivationBroadcaster getInstance() {
    if (instance == null) instance = new ActivationBroadcaster();
    return instance;
  }

  public final void startBroadcast(final String activationCode) {
    if (registration != null) {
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
    final String code = !TextUtils.isEmpty(activationCode) ? activationCode : "";
    serviceInfo.setServiceName(appName + "_" + Build.MODEL + "_" + Build.DEVICE + "_" + code);
    serviceInfo.getServiceName();
    serviceInfo.setServiceType("_nsd_activate_starz._tcp.");
    serviceInfo.setPort(36673);
    task = new ActivationTask(true);
    task.message = activationCode;
    registration = new RegistrationHandler(this);
    nsdManager.registerService(serviceInfo, NsdManager.PROTOCOL_DNS_SD, registration);
  }

  public final void startDiscovery(final BroadcastListener listener) {
    this.listener = listener;
    ((DeviceDiscoveryListener) listener).resolveIndex = 0;
    try {
      nsdManager.discoverServices("_nsd_activate_starz._tcp.", NsdManager.PROTOCOL_DNS_SD, discoveryListener);
    } catch (final IllegalArgumentException ignored) {
    }
  }

  public final class ActivationTask implements Runnable {
    public String message = null;
    public boolean restart = false;
    public final boolean server;

    public ActivationTask(final boolean server) {
      this.server = server;
    }

    @Override public final void run() {
      final ActivationBroadcaster obj = ActivationBroadcaster.this;
      PrintWriter pw = null;
      InetSocketAddress address;
      Socket socket = null;
      BufferedReader reader = null;
      try {
        if (obj.serviceInfo == null) return;
        if (server && !TextUtils.isEmpty(message)) {
          if (obj.serverSocket == null)  {
            obj.serverSocket = new ServerSocket();
            obj.serverSocket.setReuseAddress(true);
          }
          restart = false;
          address = new InetSocketAddress(obj.serviceInfo.getPort());
          obj.serverSocket.bind(address);
          obj.retryCount = 0;
          // Hand the activation code to every client that connects until interrupted
          while (true) {
            if (Thread.currentThread().isInterrupted()) {
              break;
            }
            obj.serviceInfo.getPort();
            socket = obj.serverSocket.accept();
            reader = new BufferedReader(new InputStreamReader(socket.getInputStream()));
            pw = new PrintWriter(socket.getOutputStream());
            pw.write(message + "\r\n");
            pw.flush();
            TextUtils.isEmpty(reader.readLine());
            socket.close();
          }
        } else if (!server) {
          socket = new Socket(obj.serviceInfo.getHost().getHostAddress(), obj.serviceInfo.getPort());
          reader = new BufferedReader(new InputStreamReader(socket.getInputStream()));
          pw = new PrintWriter(socket.getOutputStream());
          String s = reader.readLine();
          if (!TextUtils.isEmpty(s)) {
            pw.write(s + "\r\n");
            pw.flush();
            if (obj.listener != null) ((DeviceDiscoveryListener) obj.listener).onDeviceNameResolved(s);
          } else {
            if (obj.listener != null) AppUtil.runOnUiThread(new StringCheckRunnable((DeviceDiscoveryListener) obj.listener, ""));
          }
        }
      } catch (final BindException bE) {
        final String logTag = obj.logTag;
        obj.serviceInfo.getPort();
        bE.toString();
        if (bE.getMessage() != null && bE.getMessage().contains("EADDRINUSE") && server) {
          obj.retryCount ++;
          if (obj.retryCount <= 16) {
            if (!AppUtil.isMainThread()) Thread.currentThread().interrupt();
            if (obj.serverSocket != null) {
              try {
                obj.serverSocket.close();
              } catch (final IOException ignored) {
              }
            }
            if (obj.registration != null) obj.nsdManager.unregisterService(obj.registration);
            obj.serviceInfo = null;
            obj.registration = null;
            obj.serverSocket = null;
            restart = true;
          } else {
            if (obj.listener != null) AppUtil.runOnUiThread(new StringCheckRunnable((DeviceDiscoveryListener) obj.listener, "Cannot Broadcast Activation Code"));
          }
        }
      } catch (final SocketException sE) {
        if (obj.serverSocket != null) {
          try {
            obj.serverSocket.close();
          } catch (final IOException ignored) {
          }
        }
        obj.serverSocket = null;
        if (sE.getMessage() != null && sE.getMessage().contains("ECONNREFUSED")) {
          if (obj.listener != null) AppUtil.runOnUiThread(new StringCheckRunnable((DeviceDiscoveryListener) obj.listener, ""));
        } else {
          sE.toString();
        }
      } catch (final IOException bE3) {
        final String logTag = obj.logTag;
      } finally {
        if (pw != null) pw.close();
        try {
          if (reader != null) reader.close();
          if (socket != null) socket.close();
        } catch (final IOException ioE) {
          final String logTag = obj.logTag;
        }
      }
      if (server && restart) {
        obj.startBroadcast(message);
      }
    }
  }

  public interface BroadcastListener {
    void onServicesUpdated(ArrayList<NsdServiceInfo> deviceServices);

    void onDeviceNameResolved(String deviceName);
  }
}
