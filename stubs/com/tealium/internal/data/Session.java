// Stand-in for one dispatch of the Tealium SDK (not served): the data sent (data) and the
// visitor session it belongs to.
package com.tealium.internal.data;

import java.util.HashMap;

public final class Session {
    public final HashMap data;
    public final String sessionId;

    public Session(String sessionId, HashMap data) {
        this.sessionId = sessionId;
        this.data = data;
    }

    public String getSessionId() {
        return sessionId;
    }

    @Override
    public String toString() {
        return "Session{" + sessionId + ", " + data + "}";
    }
}
