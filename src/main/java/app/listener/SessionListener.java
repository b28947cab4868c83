package app.listener;

import app.model.Session;

import java.util.EventListener;

/**
 * Told the tracked session when one is sent.
 */
public interface SessionListener extends EventListener {
    void onSession(Session model);
}
