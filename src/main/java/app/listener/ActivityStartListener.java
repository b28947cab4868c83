package app.listener;

import java.util.EventListener;

/**
 * Told when a tracked activity starts.
 */
public interface ActivityStartListener extends EventListener {
    void onStart();
}
