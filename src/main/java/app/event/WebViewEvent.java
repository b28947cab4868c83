/*
 * Carries one of three payloads, an Activity, a Session or a WebView, and routes it to the
 * listener interface chosen by the constructor. Each constructor sets kind and the matching
 * listener class together, so listenerType and the dispatch branch always agree.
 */
package app.event;

import android.app.Activity;
import android.webkit.WebView;

import app.listener.ActivityStopListener;
import app.listener.ModelListener;
import app.listener.WebViewListener;
import app.model.Session;

import java.util.EventListener;

public final class WebViewEvent extends Event {

    private static final int STOP = 0;
    private static final int MODEL = 1;
    private static final int WEBVIEW = 2;

    public final int kind;
    public final Object payload;

    public WebViewEvent(WebView webView) {
        super(WebViewListener.class);
        kind = WEBVIEW;
        payload = webView;
        if (webView == null) {
            throw new IllegalArgumentException();
        }
    }

    /**
     * Unlike the WebView constructor, this one and the Activity constructor accept null.
     */
    public WebViewEvent(Session model) {
        super(ModelListener.class);
        kind = MODEL;
        payload = model;
    }

    public WebViewEvent(Activity activity) {
        super(ActivityStopListener.class);
        kind = STOP;
        payload = activity;
    }

    @Override
    public final void dispatch(EventListener listener) {
        // The Activity of a STOP event is not passed on. The payload casts hold because kind fixes
        // what type was stored.
        switch (kind) {
            case STOP:
                ((ActivityStopListener) listener).onStop();
                break;
            case MODEL:
                ((ModelListener) listener).onModel((Session) payload);
                break;
            default:
                ((WebViewListener) listener).onWebView((WebView) payload);
                break;
        }
    }

}
