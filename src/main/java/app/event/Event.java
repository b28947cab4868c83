package app.event;

import java.util.EventListener;

/**
 *  An abstract Event object containing the relevant data.
 */
public abstract class Event<T extends EventListener> {

    public final Class<T> listenerType;

    public Event(Class<T> type) {
        this.listenerType = type;
    }

    public abstract void dispatch(T listener);
}
