package app.listener;

import java.util.EventListener;

/**
 * Told when a tracked activity stops.
 */
public interface ActivityStopListener extends EventListener {
    void onStop();
}
