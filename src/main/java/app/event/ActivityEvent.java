/*
 * Wraps either a Session or an Activity as an event and routes it to ActivityListener or
 * ActivityStartListener. Each constructor sets kind and the listener class given to Event
 * together, so dispatch casts to the type that listenerType names. Neither callback receives the
 * payload.
 */
package app.event;

import android.app.Activity;

import app.listener.ActivityListener;
import app.listener.ActivityStartListener;
import app.model.Session;

import java.util.EventListener;

public final class ActivityEvent extends Event {

    private static final int START = 0;
    private static final int ACTIVITY = 1;

    public final int kind;
    public final Object payload;

    public ActivityEvent(Session model) {
        super(ActivityListener.class);
        kind = ACTIVITY;
        payload = model;
        if (model == null) {
            throw new IllegalArgumentException();
        }
    }

    public ActivityEvent(Activity activity) {
        super(ActivityStartListener.class);
        kind = START;
        payload = activity;
        if (activity == null) {
            throw new IllegalArgumentException();
        }
    }

    @Override
    public final void dispatch(EventListener listener) {
        // A listener of any type other than listenerType makes the cast throw ClassCastException.
        switch (kind) {
            case START:
                ((ActivityStartListener) listener).onStart();
                break;
            default:
                ((ActivityListener) listener).onActivity();
                break;
        }
    }

}
