package app.network2;

import java.util.Objects;

import netcore.Request;
import netcore.RequestQueue;

public final class ActiveRequestCleaner
        implements RequestQueue.RequestFinishedListener {
    public final RequestQueueManager manager;

    public ActiveRequestCleaner(RequestQueueManager dispatcher) {
        this.manager = dispatcher;
    }

    @Override
    public final void onRequestFinished(final Request request, int n) {
        RequestQueueManager dispatcher = this.manager;
        if (request instanceof com.alroto.android.starzcommon.thread.ApiRequest) {
            if (5 == n) {
                final com.alroto.android.starzcommon.thread.ApiRequest entry = (com.alroto.android.starzcommon.thread.ApiRequest) request;
                String logTag = entry.logTag;
                Objects.toString(request);
                synchronized (dispatcher.plainRequests) {
                    entry.finished = true;
                    entry.elapsedTime = System.currentTimeMillis() - entry.startTime;
                    entry.finish();
                    dispatcher.plainRequests.remove(request);
                    dispatcher.plainRequests.isEmpty();
                    return;
                }
            }
        }
    }
}
