/*
 * Hands a Session to ModelChangeListener.onModelChanged. Unlike ModelEvent, it does no null check,
 * so a null model reaches the listener unchanged.
 */
package app.event;

import app.listener.ModelChangeListener;
import app.model.Session;

import java.util.EventListener;

public final class ModelChangeEvent extends Event {

    public final Session model;

    public ModelChangeEvent(Session model) {
        super(ModelChangeListener.class);
        this.model = model;
    }

    @Override
    public final void dispatch(EventListener listener) {
        ((ModelChangeListener) listener).onModelChanged(model);
    }

}
