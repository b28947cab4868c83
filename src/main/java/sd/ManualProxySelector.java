/*
 * ProxySelector that, in debug builds, routes every URI through one HTTP proxy at host:port.
 * Otherwise it defers to the selector that was the default when it was constructed.
 */
package sd;

import com.alroto.android.starzcommon.util.AppUtil;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.Arrays;
import java.util.List;

public final class ManualProxySelector extends java.net.ProxySelector {

    /**
     * Captured at construction, before applyStoredProxy installs this instance, so it holds the
     * previous default.
     */
    public final java.net.ProxySelector systemSelector = java.net.ProxySelector.getDefault();
    public final String host;
    public final int port;

    public ManualProxySelector(final String host, final int port) {
        this.host = host;
        this.port = port;
    }

    @Override
    public void connectFailed(URI uri, SocketAddress sa, IOException ioe) {
        if (AppUtil.isDebug) {
            AppUtil.postOnMainThread(new NoOpRunnable());
        }
    }

    @Override
    public List<java.net.Proxy> select(URI uri) {
        if (!AppUtil.isDebug) {
            return systemSelector.select(uri);
        }

        // A new InetSocketAddress is made on each call, and it tries to resolve host each time.
        return Arrays.asList(new java.net.Proxy(Proxy.Type.HTTP, new InetSocketAddress(host, port)));
    }

}
