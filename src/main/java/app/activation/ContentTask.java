/*
 * Base for API requests that return a T and also implement LoadResult. Each constructor passes its
 * arguments straight to ApiRequest. The cache-timestamp setter is locked down, and checkState
 * turns a cancelled request into an IOException that callers can throw mid-parse.
 */
package app.activation;

import android.content.Context;

import com.alroto.android.starzcommon.thread.ApiRequest;
import com.alroto.android.starzcommon.thread.ResponseCallback;

import app.future.FutureResult;

import java.io.IOException;

public abstract class ContentTask<T> extends ApiRequest<T> implements LoadResult<T> {
    public ContentTask(Context context, int method, String url, RequestParams requestParams, ResponseCallback<T> responseCallback) {
        super(context, method, url, requestParams, responseCallback);
    }

    public ContentTask(Context context, int method, String url, RequestParams requestParams, FutureResult<T> responseFuture) {
        super(context, method, url, requestParams, responseFuture);
    }

    @Override
    public final <R extends ApiRequest<T>> R setCacheTimestamp(Long timestamp) {
        // Declared final, so no subclass can change how the timestamp is applied; the caller picks
        // the returned request type R by inference.
        return super.setCacheTimestamp(timestamp);
    }

    /**
     * Throws when the request was cancelled, so a late response is not parsed.
     */
    public final void checkState() throws IOException {
        // The message includes the request's tag, so the exception shows which request was
        // cancelled.
        if (isCanceled())
            throw new IOException("request cancelled: " + tag);
    }

    /**
     * Unlike the two constructors above, this one takes no method argument and adds an
     * AuthResultCallback; both are handed on to ApiRequest.
     */
    public ContentTask(Context context, String url, RequestParams requestParams, FutureResult responseFuture, AuthResultCallback config) {
        super(context, url, requestParams, responseFuture, config);
    }
}
