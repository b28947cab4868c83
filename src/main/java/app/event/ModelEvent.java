/*
 * Delivers a Session to SessionListener.onSession. The constructor throws IllegalArgumentException
 * for a null model, so every dispatched event carries a session.
 */
package app.event;

import app.listener.SessionListener;
import app.model.Session;

import java.util.EventListener;

public final class ModelEvent extends Event {

    public final Session model;

    public ModelEvent(Session model) {
        super(SessionListener.class);
        this.model = model;
        if (model == null) {
            throw new IllegalArgumentException();
        }
    }

    @Override
    public final void dispatch(EventListener listener) {
        ((SessionListener) listener).onSession(model);
    }

}
