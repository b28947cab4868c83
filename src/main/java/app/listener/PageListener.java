package app.listener;

import java.util.EventListener;

/**
 * Told a page URL and whether it was loaded.
 */
public interface PageListener extends EventListener {
    void onPage(String url, boolean flag);
}
