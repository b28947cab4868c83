package app.analytics;

import java.util.Map;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The analytics (metrics) parameters the server configures, by name. Once all are put, commit
 * (or finish) builds their text and JSON forms and picks out the affiliate name and device id.
 */
public final class ParamStore {

    public final Map<String, String> params = new TreeMap<String, String>();
    /** The parameters as "name=value" pairs joined by "&amp;"; null until built. */
    public String builtText;
    /** The parameters as one JSON object; null until built. */
    public JSONObject builtValue;
    public String affiliateName;
    public String deviceId;

    public final synchronized void clear() {
        params.clear();
        builtText = null;
        builtValue = null;
        affiliateName = null;
        deviceId = null;
    }

    public final synchronized void put(String name, String value) {
        params.put(name, value);
    }

    public final synchronized void commit() {
        StringBuilder text = new StringBuilder();
        JSONObject json = new JSONObject();
        for (Map.Entry<String, String> e : params.entrySet()) {
            if (text.length() > 0) text.append('&');
            text.append(e.getKey()).append('=').append(e.getValue());
            try {
                json.put(e.getKey(), e.getValue());
            } catch (JSONException ignored) {
                // a null name cannot be stored; names here are never null
            }
        }
        builtText = text.toString();
        builtValue = json;
        affiliateName = first("affiliateName", "affiliate_name", "affiliate");
        deviceId = first("deviceId", "device_id");
    }

    public final void finish() {
        commit();
    }

    private String first(String... names) {
        for (String name : names) {
            String value = params.get(name);
            if (value != null && !value.isEmpty()) return value;
        }
        return null;
    }
}
