package app.listener;

import java.util.EventListener;

/**
 * Told when an HTTP response arrived.
 */
public interface ResponseListener extends EventListener {
    void onResponse();
}
