package app.listener;

import app.model.Session;

import java.util.EventListener;

/**
 * Told when the tracked session changed.
 */
public interface ModelChangeListener extends EventListener {
    void onModelChanged(Session model);
}
