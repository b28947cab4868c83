/*
 * Signals an error to ErrorListener.onError, which takes no arguments. The constructor rejects
 * only a null message with IllegalArgumentException, so throwable may be null.
 */
package app.event;

import app.listener.ErrorListener;

import java.util.EventListener;

public final class ErrorEvent extends Event {

    public ErrorEvent(String message, Throwable throwable) {
        super(ErrorListener.class);
        if (message == null) {
            throw new IllegalArgumentException();
        }
    }

    @Override
    public final void dispatch(EventListener listener) {
        ((ErrorListener) listener).onError();
    }

}
