package app.listener;

import android.webkit.WebView;

import java.util.EventListener;

/**
 * Told when a web view page finished loading, and whether it succeeded.
 */
public interface WebPageListener extends EventListener {
    void onWebPage(WebView webView, boolean flag);
}
