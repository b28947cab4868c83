/*
 * Abstract ApiRequest that also implements LoadResult; both constructors pass their arguments
 * straight to ApiRequest and differ only in whether the response goes to a ResponseCallback or a
 * FutureResult.
 */
package app.core;

import android.content.Context;

import com.alroto.android.starzcommon.thread.ApiRequest;
import com.alroto.android.starzcommon.thread.ResponseCallback;

import app.activation.LoadResult;
import app.future.FutureResult;

public abstract class AbstractRequest extends ApiRequest implements LoadResult {
    public AbstractRequest(Context context, int method, String url, RequestParams requestParams, ResponseCallback responseCallback) {
        super(context, method, url, requestParams, responseCallback);
    }

    public AbstractRequest(Context context, int method, String url, RequestParams requestParams, FutureResult responseFuture) {
        super(context, method, url, requestParams, responseFuture);
    }
}
