/*
 * Answers two connectivity questions from a supplied ConnectivityManager: whether a Wi-Fi network
 * is present, and whether the active network is connected. The manager is kept for the object's
 * lifetime and queried afresh on every call, so each result reflects the state at call time.
 */
package network;

import android.annotation.SuppressLint;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.os.Build;

public final class NetworkStatus extends com.google.firebase.perf.config.ConfigurationFlag {
    public final ConnectivityManager connectivityManager;

    public NetworkStatus(ConnectivityManager connectivityManager) {
        this.connectivityManager = connectivityManager;
    }

    /**
     * True when a Wi-Fi network exists. Below API 23 this uses the type lookup; otherwise it
     * scans every network.
     */
    @Override
    @SuppressLint("NewApi")
    public final boolean a() {
        if (Build.VERSION.SDK_INT < 23) {
            NetworkInfo networkInfo = this.connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            return networkInfo != null && networkInfo.isConnected();
        }
        Network[] allNetworks = this.connectivityManager.getAllNetworks();
        // On API 23 and above, only the network type is tested, not isConnected, and the first
        // Wi-Fi match returns. An empty array gives false.
        for (Network network : allNetworks) {
            NetworkInfo info = this.connectivityManager.getNetworkInfo(network);
            if (info != null && info.getType() == ConnectivityManager.TYPE_WIFI) {
                return true;
            }
        }
        return false;
    }

    @Override
    public final boolean b() {
        // getActiveNetworkInfo returns null when there is no default network, which is reported as
        // not connected.
        NetworkInfo networkInfo = this.connectivityManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }
}
