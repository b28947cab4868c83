/*
 * Sends a URL and a flag to PageListener.onPage.
 */
package app.event;

import android.text.TextUtils;

import app.listener.PageListener;

import java.util.EventListener;

public final class UrlEvent extends Event {

    public final String url;
    public final boolean flag;

    public UrlEvent(String urlString, boolean flag) {
        super(PageListener.class);
        // TextUtils.isEmpty is true for both null and zero-length input, so listeners see null in
        // either case; any non-empty string is kept as given.
        url = TextUtils.isEmpty(urlString) ? null : urlString;
        this.flag = flag;
    }

    @Override
    public final void dispatch(EventListener listener) {
        ((PageListener) listener).onPage(url, flag);
    }

}
