/*
 * Volley error listener that each ApiRequest returns from getErrorListener. It passes the error to
 * the request's callback and then its future, reading both fields at call time.
 */
package com.alroto.android.starzcommon.thread;

import com.android.volley.VolleyError;

import com.android.volley.Response;
import app.future.FutureResult;

public final class ErrorDelivery<T> implements Response.ErrorListener {

    private final ApiRequest<T> apiRequest;

    public ErrorDelivery(ApiRequest<T> request) {
        apiRequest = request;
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        // There is no isValid check here, unlike ApiRequest.deliverError.
        ResponseCallback<T> cb = apiRequest.callback;
        if (cb != null)
            cb.onError(error, apiRequest.params);

        FutureResult<T> fut = apiRequest.future;
        if (fut != null)
            fut.onErrorResponse(error);
    }
}
