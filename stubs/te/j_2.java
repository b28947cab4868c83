// Stand-in for the Tealium 5.x SDK (not served) dispatcher (R8 name te.j_2): receives each dispatch
// (app.event.ModelEvent) and trace change (app.event.UrlEvent) from the messenger. No tag
// management service is reached; dispatches are written to the log at the configured level.
package te;

import android.util.Log;

import app.listener.PageListener;
import app.listener.SessionListener;
import app.model.Session;

public final class j_2 implements SessionListener, PageListener {
    private static final String TAG = "Tealium";
    public final f config;
    public final me.c_2 messenger;
    /** The trace id joined last; null when none. */
    public volatile String traceId;

    public j_2(f config, me.c_2 messenger) {
        this.config = config;
        this.messenger = messenger;
    }

    @Override
    public void onSession(Session model) {
        if (config.i.b <= Log.DEBUG) {
            Log.d(TAG, "dispatch " + model.data + (traceId == null ? "" : " trace " + traceId));
        }
    }

    @Override
    public void onPage(String url, boolean flag) {
        traceId = url;
    }
}
