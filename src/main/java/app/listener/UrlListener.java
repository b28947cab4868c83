package app.listener;

import java.util.EventListener;

/**
 * Told a URL.
 */
public interface UrlListener extends EventListener {
    void onUrl(String url);
}
