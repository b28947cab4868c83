/*
 * Passes one URL string to UrlListener.onUrl exactly as the constructor received it, unchecked and
 * possibly null or empty.
 */
package app.event;

import app.listener.UrlListener;

import java.util.EventListener;

public final class StringEvent extends Event {

    public final String urlString;

    public StringEvent(String urlString) {
        super(UrlListener.class);
        this.urlString = urlString;
    }

    @Override
    public final void dispatch(EventListener listener) {
        ((UrlListener) listener).onUrl(urlString);
    }

}
