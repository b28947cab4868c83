package app.listener;

import android.webkit.WebView;

import java.util.EventListener;

/**
 * Told when a web view was created.
 */
public interface WebViewListener extends EventListener {
    void onWebView(WebView webView);
}
