package app.listener;

import java.util.EventListener;

/**
 * Told when the tracked session's activity is recorded.
 */
public interface ActivityListener extends EventListener {
    void onActivity();
}
