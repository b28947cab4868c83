/*
 * Routes Volley requests onto three started queues and tracks which ApiRequests are in flight.
 * enqueue sends ApiRequests with a future to secondaryQueue and records them in typedRequests. It
 * sends other ApiRequests to primaryQueue and records them in plainRequests, and sends every other
 * request to fallbackQueue. A cleaner listener on each queue removes finished requests from the
 * matching set, under that set's own monitor. collectTypedRequests takes a snapshot of the tracked
 * PlaybackRequest instances.
 */
package app.network2;

import android.content.Context;

import com.alroto.android.starzcommon.thread.ApiRequest;
import com.alroto.android.starzcommon.thread.PlaybackRequest;
import com.alroto.android.starzcommon.util.AppUtil;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Objects;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.RetryPolicy;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.HurlStack;

import com.android.volley.toolbox.ByteArrayPool;
import com.android.volley.toolbox.DiskBasedCache;

public final class RequestQueueManager {
    public static RequestQueueManager instance;
    public final HashSet plainRequests = new HashSet();
    public final HashSet typedRequests = new HashSet();
    public final HashSet otherRequests = new HashSet();
    public final RequestQueue primaryQueue;
    public final RequestQueue secondaryQueue;
    public final RequestQueue fallbackQueue;

    /**
     * AppUtil.appContext must be set before construction, because every queue resolves its cache
     * directory from it.
     */
    public RequestQueueManager() {
        RequestQueue mainQueue = createQueue(AppUtil.appContext);
        this.primaryQueue = mainQueue;
        ActiveRequestCleaner cleaner = new ActiveRequestCleaner(this);
        // Each queue gets its cleaner before any request can be enqueued through this class, so no
        // finished event goes unhandled.
        mainQueue.addRequestEventListener(cleaner);

        RequestQueue secQueue = createQueue(AppUtil.appContext);
        this.secondaryQueue = secQueue;
        secQueue.addRequestEventListener(new PendingRequestCleaner(this));

        RequestQueue fbQueue = createQueue(AppUtil.appContext);
        this.fallbackQueue = fbQueue;
        fbQueue.addRequestEventListener(new PlainRequestCleaner(this));
    }

    public static RequestQueue createQueue(Context context) {
        // Each queue has its own HTTP stack, a 4096-byte buffer pool and a disk cache. All three
        // caches point at the same volley directory.
        BasicNetwork pool = new BasicNetwork(new HurlStack(), new ByteArrayPool(4096));
        CacheDirProvider provider = new CacheDirProvider(context);
        DiskBasedCache diskCache = new DiskBasedCache(provider);

        // Each queue runs four network dispatcher threads. start is called here, so added requests
        // are processed at once.
        RequestQueue queue = new RequestQueue(diskCache, pool, 4);
        queue.start();
        return queue;
    }

    /**
     * Returns false for null or canceled requests, and for ApiRequests that fail checkValidity or
     * pass checkRepetitive. Returns true otherwise, including for stopped ApiRequests that are not
     * queued.
     */
    public final boolean enqueue(Request request) {
        if (request == null || request.isCanceled()) {
            return false;
        }

        // Replaces any existing retry policy with a 30000 ms timeout and Volley's default retry
        // count and backoff.
        RetryPolicy retryPolicy = new DefaultRetryPolicy(30000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        request.setRetryPolicy(retryPolicy);

        ApiRequest apiRequest;
        if (request instanceof ApiRequest) {
            apiRequest = (ApiRequest) request;
        } else {
            apiRequest = null;
        }

        if (apiRequest != null) {
            // A stopped request is reported as accepted without being queued.
            if (apiRequest.stopped) {
                request.toString();
                return true;
            }

            boolean hasSession = (apiRequest.future != null);
            if (hasSession) {
                synchronized (this.typedRequests) {
                    // Duplicates do not block the request; only the validity and repetition checks
                    // reject it.
                    Collection<com.alroto.android.starzcommon.thread.ApiRequest> dupes = apiRequest.findDuplicates(this.typedRequests);
                    if (!dupes.isEmpty()) {
                        request.toString();
                        dupes.toString();
                    }

                    if (!apiRequest.checkValidity(AppUtil.appContext) || apiRequest.checkRepetitive(AppUtil.appContext)) {
                        request.toString();
                        return false;
                    }

                    apiRequest.setShouldCache(false);
                    // The request joins the set before it reaches a queue. This way the cleaner's
                    // removal on finish cannot run ahead of the add and leave a stale entry.
                    this.typedRequests.add(apiRequest);
                }
            } else {
                synchronized (this.plainRequests) {
                    Collection<com.alroto.android.starzcommon.thread.ApiRequest> dupes = apiRequest.findDuplicates(this.plainRequests);
                    if (!dupes.isEmpty()) {
                        request.toString();
                        dupes.toString();
                    }

                    if (!apiRequest.checkValidity(AppUtil.appContext) || apiRequest.checkRepetitive(AppUtil.appContext)) {
                        request.toString();
                        return false;
                    }

                    apiRequest.setShouldCache(false);
                    this.plainRequests.add(apiRequest);
                }
            }

            if (hasSession) {
                this.secondaryQueue.add(request);
            } else {
                this.primaryQueue.add(request);
            }

            request.toString();
            Objects.toString(apiRequest);
            if (apiRequest != null) {
                // Called only after queueing. Any request whose stopped flag is set returns early
                // at the top of enqueue.
                apiRequest.markStopped();
            }
            return true;
        } else {
            // Requests that are not ApiRequests are queued without being tracked by this method.
            this.fallbackQueue.add(request);
            request.toString();
            Objects.toString(apiRequest);

            if (apiRequest != null) {
                apiRequest.markStopped();
            }
            return true;
        }
    }

    /**
     * Picks requests whose class is exactly PlaybackRequest, excluding subclasses, from both sets.
     * Each set is locked separately, so the result is not one atomic view of both.
     */
    public final HashSet collectTypedRequests() {
        HashSet<ApiRequest> result = new HashSet<>();

        synchronized (this.plainRequests) {
            Iterator iter = this.plainRequests.iterator();
            while (true) {
                boolean has = iter.hasNext();
                if (!has) {
                    break;
                }
                com.alroto.android.starzcommon.thread.ApiRequest req = (com.alroto.android.starzcommon.thread.ApiRequest) iter.next();
                boolean same = PlaybackRequest.class.equals(req.getClass());
                if (same) {
                    result.add(req);
                }
            }
        }

        synchronized (this.typedRequests) {
            Iterator iter = this.typedRequests.iterator();
            while (true) {
                boolean has = iter.hasNext();
                if (!has) {
                    break;
                }
                com.alroto.android.starzcommon.thread.ApiRequest req = (com.alroto.android.starzcommon.thread.ApiRequest) iter.next();
                boolean same = PlaybackRequest.class.equals(req.getClass());
                if (same) {
                    result.add(req);
                }
            }
        }

        return result;
    }
}
