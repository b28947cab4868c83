/*
 * Carries one boolean to BooleanListener.onFlag, set once in the constructor; both true and false
 * are accepted.
 */
package app.event;

import app.listener.BooleanListener;

import java.util.EventListener;

public final class BooleanEvent extends Event {

    public final boolean flag;

    public BooleanEvent(boolean flag) {
        super(BooleanListener.class);
        this.flag = flag;
    }

    @Override
    public final void dispatch(EventListener listener) {
        ((BooleanListener) listener).onFlag(flag);
    }

}
