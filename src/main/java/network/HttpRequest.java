/*
 * Holds one HTTP call's settings: a non-empty url and method fixed at construction, optional
 * headers and JSON body, and the listener the runnables report to. It also provides the
 * stream-draining helper that both runnables use to read response bodies.
 */
package network;

import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * <p>http 请求封装</p>
 */
public final class HttpRequest {
    public final String url;
    public final String method;
    public HashMap headers;
    public JSONObject body;
    public ResponseListener listener;

    public HttpRequest(String url, String method) {
        this.url = url;
        // url is assigned before the check, but a null or empty url or method still aborts
        // construction with IllegalArgumentException.
        if (TextUtils.isEmpty(url) || TextUtils.isEmpty(method))
            throw new IllegalArgumentException();
        this.method = method;
    }

    /**
     * Copies in 1024-byte chunks until read returns -1, then closes both streams. An empty stream
     * yields a zero-length array.
     */
    public static byte[] readAll(InputStream inputStream) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        while (true) {
            int read = inputStream.read(buffer);
            if (read == -1) {
                break;
            }
            output.write(buffer, 0, read);
        }
        buffer = output.toByteArray();
        output.close();
        inputStream.close();
        return buffer;
    }

    public final void addHeader(String name, String value) {
        if ((TextUtils.isEmpty(name)) || (TextUtils.isEmpty(value)))
            throw new IllegalArgumentException();
        // The map is created on the first header, so headers stays null for requests without any.
        // A repeated name replaces the earlier value.
        if (this.headers == null)
            this.headers = new HashMap();
        this.headers.put(name, value);
    }

    public static abstract interface ResponseListener {
        public abstract void onError(String url, Throwable error);

        public abstract void onResponse(String url, String method, int responseCode, Map<String, List<String>> headers, byte[] body);
    }
}
