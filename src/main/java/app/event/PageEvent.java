/*
 * Bundles a WebView with a boolean flag and passes both, as stored, to WebPageListener.onWebPage.
 * Neither value is checked, so the WebView may be null.
 */
package app.event;

import android.webkit.WebView;

import app.listener.WebPageListener;

import java.util.EventListener;

public final class PageEvent extends Event {

    public final WebView webView;
    public final boolean flag;

    public PageEvent(WebView webView, boolean flag) {
        super(WebPageListener.class);
        this.webView = webView;
        this.flag = flag;
    }

    @Override
    public final void dispatch(EventListener listener) {
        ((WebPageListener) listener).onWebPage(webView, flag);
    }

}
