/*
 * Runs one HttpRequest on the calling thread as a JSON call. It opens a connection instrumented by
 * Firebase Performance and sets the method, a JSON Content-Type and the request's headers. It
 * writes the body if one is present, then reads the response unless the method is HEAD. Results go
 * to the listener's onResponse and any throwable goes to onError, while a finally block
 * disconnects on every path.
 */
package network;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;

import java.io.DataOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * <p>http请求流程</p>
 */
public final class HttpRequestRunnable implements Runnable {
    public final HttpRequest request;

    public HttpRequestRunnable(HttpRequest request) {
        this.request = request;
    }

    @Override
    public final void run() {
        Throwable error;
        DataOutputStream dataOutputStream;
        HttpURLConnection httpURLConnection = null;
        HttpRequest httpRequest = this.request;
        try {
            String url = httpRequest.url;
            String method = httpRequest.method;
            httpURLConnection = (HttpURLConnection) FirebasePerfUrlConnection.instrument(new URL(url).openConnection());
            httpURLConnection.setRequestMethod(method);
            // Set before the custom headers, so a Content-Type entry in the header map overrides
            // the JSON default.
            httpURLConnection.setRequestProperty("Content-Type", "application/json");
            HashMap headers = httpRequest.headers;
            if (headers != null) {
                for (Map.Entry entry : (Set<Map.Entry>) headers.entrySet()) {
                    httpURLConnection.setRequestProperty((String) entry.getKey(), (String) entry.getValue());
                }
            }
            boolean doInput = !"HEAD".equals(method);
            httpURLConnection.setDoInput(doInput);
            // Output is enabled only when a body exists. Without one nothing is written, and the
            // request goes out when the input stream or response code is requested.
            if (httpRequest.body != null) {
                httpURLConnection.setDoOutput(true);

                dataOutputStream = new DataOutputStream(httpURLConnection.getOutputStream());
                // The body is serialized with JSONObject.toString and encoded as UTF-8, so a body
                // of {"a":1} goes out as the seven bytes of that text.
                dataOutputStream.write(httpRequest.body.toString().getBytes(StandardCharsets.UTF_8));
                dataOutputStream.flush();
                dataOutputStream.close();
            }
            // Reading the input stream throws IOException for status 400 and above, which routes
            // those responses to onError.
            byte[] responseBody = doInput ? HttpRequest.readAll(httpURLConnection.getInputStream()) : null;
            HttpRequest.ResponseListener responseListener = httpRequest.listener;
            if (responseListener != null) {
                responseListener.onResponse(httpRequest.url, httpRequest.method, httpURLConnection.getResponseCode(), httpURLConnection.getHeaderFields(), responseBody);
            }
        } catch (Throwable e) {
            error = e;
            HttpRequest.ResponseListener responseListener = httpRequest.listener;
            if (responseListener != null) {
                // An exception from onResponse also lands here, so a listener can see onResponse
                // followed by onError for the same request.
                responseListener.onError(httpRequest.url, error);
            }
        } finally {
            if (httpURLConnection != null) {
                httpURLConnection.disconnect();
            }
        }
    }
}
