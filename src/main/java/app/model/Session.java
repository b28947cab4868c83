package app.model;

import java.util.HashMap;

/**
 * One tracking dispatch of the session: the data sent with it, keyed by attribute name. The
 * session id is the "tealium_session_id" value, null when it was not set.
 */
public final class Session {

    public final HashMap<String, Object> data;

    public Session(HashMap<String, Object> data) {
        this.data = data == null ? new HashMap<String, Object>() : data;
    }

    public final String getSessionId() {
        Object id = data.get("tealium_session_id");
        return id == null ? null : id.toString();
    }
}
