package app.listener;

import java.util.EventListener;

/**
 * Told when an error was raised.
 */
public interface ErrorListener extends EventListener {
    void onError();
}
