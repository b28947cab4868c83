package app.network2;

import android.content.Context;

import com.alroto.android.starzcommon.thread.ApiRequest;
import com.alroto.android.starzcommon.thread.PlaybackRequest;
import com.alroto.android.starzcommon.util.AppUtil;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Objects;

import netcore.Request;
import netcore.RequestQueue;
import netcore.RetryPolicy;

import nettoolbox.ByteArrayPool;
import nettoolbox.DiskCache;

public final class RequestQueueManager {
    public static RequestQueueManager instance;
    public final HashSet plainRequests = new HashSet();
    public final HashSet typedRequests = new HashSet();
    public final HashSet otherRequests = new HashSet();
    public final RequestQueue primaryQueue;
    public final RequestQueue secondaryQueue;
    public final RequestQueue fallbackQueue;

    public RequestQueueManager() {
        RequestQueue mainQueue = createQueue(AppUtil.appContext);
        this.primaryQueue = mainQueue;
        ActiveRequestCleaner cleaner = new ActiveRequestCleaner(this);
        synchronized (mainQueue.finishedListeners) {
            mainQueue.finishedListeners.add(cleaner);
        }

        RequestQueue secQueue = createQueue(AppUtil.appContext);
        this.secondaryQueue = secQueue;
        secQueue.addRequestFinishedListener(new PendingRequestCleaner(this));

        RequestQueue fbQueue = createQueue(AppUtil.appContext);
        this.fallbackQueue = fbQueue;
        fbQueue.addRequestFinishedListener(new PlainRequestCleaner(this));
    }

    public static RequestQueue createQueue(Context context) {
        ByteArrayPool pool = new ByteArrayPool(new ByteWrapper(0));
        CacheDirProvider provider = new CacheDirProvider(context);
        DiskCache diskCache = new DiskCache(provider);

        RequestQueue queue = new RequestQueue(diskCache, pool, 4);
        queue.start();
        return queue;
    }

    public final boolean enqueue(Request request) {
        if (request == null || request.isCanceled()) {
            return false;
        }

        RetryPolicy retryPolicy = new RetryPolicy(30000);
        request.retryPolicy = retryPolicy;

        ApiRequest apiRequest;
        if (request instanceof ApiRequest) {
            apiRequest = (ApiRequest) request;
        } else {
            apiRequest = null;
        }

        if (apiRequest != null) {
            if (apiRequest.completed) {
                request.toString();
                return true;
            }

            boolean hasSession = (apiRequest.session != null);
            if (hasSession) {
                synchronized (this.typedRequests) {
                    Collection<com.alroto.android.starzcommon.thread.ApiRequest> dupes = apiRequest.findDuplicates(this.typedRequests);
                    if (!dupes.isEmpty()) {
                        request.toString();
                        dupes.toString();
                    }

                    if (!apiRequest.shouldSkipStart(AppUtil.appContext) || apiRequest.isBlocked(AppUtil.appContext)) {
                        request.toString();
                        return false;
                    }

                    apiRequest.shouldCache = false;
                    this.typedRequests.add(apiRequest);
                }
            } else {
                synchronized (this.plainRequests) {
                    Collection<com.alroto.android.starzcommon.thread.ApiRequest> dupes = apiRequest.findDuplicates(this.plainRequests);
                    if (!dupes.isEmpty()) {
                        request.toString();
                        dupes.toString();
                    }

                    if (!apiRequest.shouldSkipStart(AppUtil.appContext) || apiRequest.isBlocked(AppUtil.appContext)) {
                        request.toString();
                        return false;
                    }

                    apiRequest.shouldCache = false;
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
                apiRequest.markStopped();
            }
            return true;
        } else {
            this.fallbackQueue.add(request);
            request.toString();
            Objects.toString(apiRequest);

            if (apiRequest != null) {
                apiRequest.markStopped();
            }
            return true;
        }
    }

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
