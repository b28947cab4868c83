/*
 * Runs one HttpRequest as a call without a request body on the current thread and reports the
 * outcome through the request's listener. It opens a connection wrapped by Firebase Performance
 * instrumentation, applies the method and headers, and reads the whole response unless the method
 * is HEAD. It then hands url, method, status, headers and bytes to onResponse. Any throwable goes
 * to onError instead, and the connection is disconnected on both paths.
 */
package network;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public final class HttpConnectRunnable implements Runnable {
    public final HttpRequest request;

    public HttpConnectRunnable(HttpRequest httpRequest) {
        this.request = httpRequest;
    }

    @Override
    public final void run() {
        Throwable error;
        HttpURLConnection httpURLConnection;
        HttpRequest httpRequest = this.request;
        httpURLConnection = null;
        try {
            String url = httpRequest.url;
            String method = httpRequest.method;
            httpURLConnection = (HttpURLConnection) FirebasePerfUrlConnection.instrument(new URL(url).openConnection());
            httpURLConnection.setRequestMethod(method);
            // Set before the request's own headers, so an Accept-Encoding entry in the header map
            // replaces this default.
            httpURLConnection.setRequestProperty("Accept-Encoding", "*");
            HashMap headers = httpRequest.headers;
            if (headers != null) {
                for (Map.Entry entry : (Set<Map.Entry>) headers.entrySet()) {
                    httpURLConnection.setRequestProperty((String) entry.getKey(), (String) entry.getValue());
                }
            }
            // HEAD responses carry no body, so input is disabled and the listener receives null
            // bytes.
            boolean doInput = !"HEAD".equals(method);
            httpURLConnection.setDoInput(doInput);
            httpURLConnection.setDoOutput(false);
            httpURLConnection.connect();
            // HttpURLConnection.getInputStream throws IOException for status codes of 400 and
            // above, so such responses reach onError, not onResponse.
            byte[] readAll = doInput ? HttpRequest.readAll(httpURLConnection.getInputStream()) : null;
            HttpRequest.ResponseListener responseListener = httpRequest.listener;
            if (responseListener != null) {
                // An exception thrown by onResponse itself is also caught below and reported
                // through onError.
                responseListener.onResponse(httpRequest.url, httpRequest.method, httpURLConnection.getResponseCode(), httpURLConnection.getHeaderFields(), readAll);
            }
            httpURLConnection.disconnect();
        } catch (Throwable e) {
            error = e;
            try {
                HttpRequest.ResponseListener responseListener = httpRequest.listener;
                if (responseListener != null) {
                    responseListener.onError(httpRequest.url, error);
                }
            } finally {
                // The connection is still null when URL parsing or opening failed before
                // assignment, so there is nothing to disconnect.
                if (httpURLConnection != null) {
                    httpURLConnection.disconnect();
                }
            }
        }
    }
}
