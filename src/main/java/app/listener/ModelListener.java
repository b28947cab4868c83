package app.listener;

import app.model.Session;

import java.util.EventListener;

/**
 * Told the tracked session a web view works for.
 */
public interface ModelListener extends EventListener {
    void onModel(Session model);
}
