package com.alroto.android.starzcommon.thread;

import com.android.volley.VolleyError;

import app.activation.AuthResultCallback;

import v2.l_2;

/**
 * Passes a failure to the callback only when isValid(false) holds. It then always passes it to
 * fallbackListener, which must not be null.
 */
public final class ErrorCallbackListener implements l_2.a_2 {

	public final ResponseCallback callback;
	public final ApiRequest.RequestParams operation;
	public final w2.k_2 fallbackListener;

	public ErrorCallbackListener(AuthResultCallback callback, ApiRequest.RequestParams operation, w2.k_2 fallbackListener) {
		this.callback = callback;
        this.operation = operation;
        this.fallbackListener = fallbackListener;
	}

	@Override
	public final void c(VolleyError error) {
		if (callback != null) {
			if (callback.isValid(false)) {
				callback.onError(error, operation);
			}
		}

		fallbackListener.c(error);
	}
}
