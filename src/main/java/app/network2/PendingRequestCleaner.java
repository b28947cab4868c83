/*
 * Finishing hook for requests on the secondary queue. On Volley's request-finished event, type 5,
 * each ApiRequest is marked finished, given its elapsed time since startTime, released and removed
 * from typedRequests.
 */
package app.network2;

import java.util.Objects;

import com.android.volley.Request;
import com.android.volley.RequestQueue;

public final class PendingRequestCleaner
        implements RequestQueue.RequestEventListener {
    public final RequestQueueManager manager;

    public PendingRequestCleaner(RequestQueueManager dispatcher) {
        this.manager = dispatcher;
    }

    @Override
    public final void onRequestEvent(final Request request, int n) {
        RequestQueueManager dispatcher = this.manager;
        if (request instanceof com.alroto.android.starzcommon.thread.ApiRequest) {
            if (5 == n) {
                final com.alroto.android.starzcommon.thread.ApiRequest entry = (com.alroto.android.starzcommon.thread.ApiRequest) request;
                String logTag = entry.tag;
                Objects.toString(request);
                // Holds the typedRequests monitor, the same one enqueue uses while adding, so
                // finishing and adding do not interleave.
                synchronized (dispatcher.typedRequests) {
                    entry.finished = true;
                    entry.totalDuration = System.currentTimeMillis() - entry.startTime;
                    entry.release();
                    dispatcher.typedRequests.remove(request);
                    dispatcher.typedRequests.isEmpty();
                    return;
                }
            }
        }
    }
}
