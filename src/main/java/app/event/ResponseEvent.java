/*
 * Signals a response to ResponseListener.onResponse, which takes no arguments. The constructor
 * throws IllegalArgumentException if URL, method, headers or payload is null, or if code is 0; any
 * nonzero code, negative included, passes.
 */
package app.event;

import app.listener.ResponseListener;

import java.util.EventListener;
import java.util.List;
import java.util.Map;

public final class ResponseEvent extends Event {

    public ResponseEvent(String urlString, String method, int code, Map<String, List<String>> headers, byte[] payload) {
        super(ResponseListener.class);
        if (urlString == null || method == null || code == 0 || headers == null || payload == null) {
            throw new IllegalArgumentException();
        }
    }

    @Override
    public final void dispatch(EventListener listener) {
        ((ResponseListener) listener).onResponse();
    }

}
