// Stand-in for a class of the unidentified third-party HTTP SDK that se/ and network/ come from;
// not served: helpers of HttpRequestTask that take the request headers and body from the
// arguments of a call ("headers": an object of name/value strings; "body": a string or object).
package se;

import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public final class RequestUtil {
    private RequestUtil() {
    }

    /**
     * Sets every entry of the call's "headers" object as a request property. Throws
     * JSONException when a header value is not a string-convertible value.
     */
    public static void applyHeaders(NamedTask.Callback callback, HttpURLConnection con) throws JSONException {
        JSONObject headers = callback.json.optJSONObject("headers");
        if (headers == null) {
            return;
        }
        Iterator<String> keys = headers.keys();
        while (keys.hasNext()) {
            String name = keys.next();
            con.setRequestProperty(name, headers.getString(name));
        }
    }

    /**
     * The request body from the call's arguments as UTF-8 bytes: a "body" string as it is, a
     * "body" object as its JSON text, no body as no bytes.
     */
    public static byte[] toBytes(JSONObject json) {
        Object body = json.opt("body");
        if (body == null || body == JSONObject.NULL) {
            return new byte[0];
        }
        return body.toString().getBytes(StandardCharsets.UTF_8);
    }
}
