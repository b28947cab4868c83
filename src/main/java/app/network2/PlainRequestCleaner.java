/*
 * Finishing hook for the fallback queue. On event type 5 it removes any non-null request that is
 * not an ApiRequest from otherRequests; ApiRequests are ignored here.
 */
package app.network2;

import com.android.volley.Request;
import com.android.volley.RequestQueue;

public final class PlainRequestCleaner
        implements RequestQueue.RequestEventListener {
    public final RequestQueueManager manager;

    public PlainRequestCleaner(RequestQueueManager dispatcher) {
        this.manager = dispatcher;
    }

    @Override
    public final void onRequestEvent(Request request, int n) {
        RequestQueueManager dispatcher = this.manager;
        if (!(request instanceof com.alroto.android.starzcommon.thread.ApiRequest)) {
            if (request != null) {
                if (5 == n) {
                    request.toString();
                    // The set's own monitor guards the removal against concurrent access.
                    synchronized (dispatcher.otherRequests) {
                        dispatcher.otherRequests.remove(request);
                        dispatcher.otherRequests.isEmpty();
                        return;
                    }
                }
            }
        }
    }
}
