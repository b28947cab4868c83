// Stand-in for the Tealium 5.x SDK (not served) "dispatch sent" notification (R8 name oe.b_2): tells
// the dispatch listeners (com.tealium.internal.listeners.DispatchListener) about a dispatch.
package oe;

import com.tealium.internal.data.Session;
import com.tealium.internal.listeners.DispatchListener;

import java.util.HashMap;

@SuppressWarnings({"rawtypes", "unchecked"})
public final class b_2 extends app.event.Event {
    public final app.model.Session dispatch;

    public b_2(app.model.Session dispatch) {
        super(DispatchListener.class);
        this.dispatch = dispatch;
    }

    @Override
    public void dispatch(java.util.EventListener listener) {
        ((DispatchListener) listener).onDispatch(new Session(dispatch.getSessionId(), new HashMap(dispatch.data)));
    }
}
