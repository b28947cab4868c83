/*
 * Callback contract for a request, with separate hooks for error, success and parsed result (the
 * last with a from-cache flag), each given the request's parameters.
 */
package com.alroto.android.starzcommon.thread;

import com.android.volley.VolleyError;

/**
 * Notified with the outcome of a request.
 * */
public interface ResponseCallback<T> {

	void onError(VolleyError volleyError, ApiRequest.RequestParams operation);
    void onSuccess(T result, ApiRequest.RequestParams operation);
    void onParsed(T responseObject, boolean fromCache, ApiRequest.RequestParams operation);

    /**
     * `ErrorCallbackListener` calls this with false and skips `onError` when it returns false.
     */
    boolean isValid(boolean mayContainStaleValues);
}
