/*
 * Volley error listener that passes an error to an optional callback, only when the callback
 * reports itself valid, and then always to the fallback future.
 */
package com.alroto.android.starzcommon.thread;

import com.android.volley.VolleyError;

import app.activation.AuthResultCallback;

import com.android.volley.Response;

import app.future.FutureResult;

public final class ErrorCallbackListener implements Response.ErrorListener {

	public final ResponseCallback callback;
	public final ApiRequest.RequestParams operation;
	public final FutureResult fallbackListener;

	public ErrorCallbackListener(AuthResultCallback callback, ApiRequest.RequestParams operation, FutureResult fallbackListener) {
		this.callback = callback;
        this.operation = operation;
        this.fallbackListener = fallbackListener;
	}

	@Override
	public final void onErrorResponse(VolleyError error) {
		if (callback != null) {
			// `isValid(false)` gates delivery; an invalid callback gets nothing.
			if (callback.isValid(false)) {
				callback.onError(error, operation);
			}
		}

		// Runs whether or not the callback was notified; `fallbackListener` must be non-null.
		fallbackListener.onErrorResponse(error);
	}
}
