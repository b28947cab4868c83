// Stand-in for the Tealium 5.x SDK (not served) messenger / event router (R8 name te.s_2): listeners
// are registered with b(), and d(event) hands an app.event.Event to every listener of its type, one
// event after the other on the shared executor (field d).
package te;

import java.util.EventListener;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ScheduledExecutorService;

public final class s_2 implements me.c_2 {
    public final me.b_2 logger;
    /** The executor the events are delivered on. */
    public final ScheduledExecutorService d;
    private final CopyOnWriteArrayList<EventListener> listeners = new CopyOnWriteArrayList<>();

    public s_2(me.b_2 logger) {
        this.logger = logger;
        this.d = t_2.a;
    }

    public void b(EventListener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    public void d(final app.event.Event event) {
        if (event == null) {
            return;
        }
        d.execute(new Runnable() {
            @Override
            public void run() {
                for (EventListener listener : listeners) {
                    if (event.listenerType.isInstance(listener)) {
                        event.dispatch(listener);
                    }
                }
            }
        });
    }
}
