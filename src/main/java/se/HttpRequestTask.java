/*
 * Performs one blocking HTTP request and reports the outcome through its NamedTask.Callback.
 * Headers come from the callback, and for POST and PUT the callback's json is sent as the body. On
 * success the callback gets the real status code and the body text. On an IOException or
 * JSONException it gets status 555 with the stack trace as body, and complete is called in both
 * cases.
 */
package se;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;

/**
 * Runs an HTTP request and reports the status code and response body to the callback.
 */
public final class HttpRequestTask implements Runnable {

    public final String method;
    public final String url;
    public final NamedTask.Callback callback;

    public HttpRequestTask(String method, String url, NamedTask.Callback callback) {
        this.method = method;
        this.url = url;
        this.callback = callback;
    }

    @Override
    public void run() {
        String method = this.method;
        NamedTask.Callback callback = this.callback;
        try {
            URL url = new URL(this.url);
            HttpURLConnection con = (HttpURLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());
            RequestUtil.applyHeaders(callback, con);
            con.setRequestMethod(method);
            con.setDoInput(true);

            // Only POST and PUT send a body; other methods leave output disabled.
            if ("POST".equals(method) || "PUT".equals(method)) {
                con.setDoOutput(true);

                OutputStream out = con.getOutputStream();
                out.write(RequestUtil.toBytes(callback.json));
                out.flush();
                out.close();
            }

            // A 4xx or 5xx reply makes getInputStream throw an IOException, so such responses are
            // reported as 555 rather than with their real code.
            BufferedReader in = new BufferedReader(new InputStreamReader(con.getInputStream()));
            StringBuilder builder = new StringBuilder();
            try {
                String line;
                while ((line = in.readLine()) != null) {
                    // Each line gets a newline appended, so a body of a\r\nb becomes a\nb\n.
                    builder.append(line);
                    builder.append('\n');
                }
            } finally {
                in.close();
            }
            callback.setStatusCode(con.getResponseCode());
            callback.setBody(builder.toString());

            callback.complete();

        } catch (IOException | JSONException e) {
            // report the failure as status 555 with the stack trace as body
            callback.setStatusCode(555);
            StringWriter w = new StringWriter();
            e.printStackTrace(new PrintWriter(w));
            callback.setBody(w.toString());
            callback.complete();
        }

    }

}
