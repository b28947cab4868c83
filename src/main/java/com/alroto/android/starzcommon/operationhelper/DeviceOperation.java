/*
 * Sends an activation-code request built from the operation's param and maps the outcome onto the
 * state. An error moves to errorPromptNeeded and a response moves to success, and each clears the
 * request first. onParsed only turns the result into a string.
 */
package com.alroto.android.starzcommon.operationhelper;

import com.android.volley.VolleyError;

import app.content.UserActivation;
import app.network2.RequestQueueManager;
import app.request.ActivationCodeRequest;
import com.alroto.android.starzcommon.thread.ApiRequest;
import com.alroto.android.starzcommon.thread.ResponseCallback;
import com.alroto.android.starzcommon.util.AppUtil;

public final class DeviceOperation extends OperationViewModel<Object, ActivationCodeRequest.ActivationCodeParams> {

    public final ResponseCallback<UserActivation> listener = new ResponseCallback<UserActivation>() {
        @Override
        public final void onError(VolleyError t, ApiRequest.RequestParams params) {
            String tag = DeviceOperation.this.tag;
            String msg = t.toString();
            // Cleared before the transition, so an observer of the new state sees no request in
            // flight.
            request = null;
            state.transitionTo(t, state.errorPromptNeeded);
        }

        @Override
        public final void onSuccess(UserActivation userAccount, ApiRequest.RequestParams params) {
            String tag = DeviceOperation.this.tag;
            String msg = userAccount.toString();
            request = null;
            state.transitionTo(null, state.success);
        }

        @Override
        public final void onParsed(UserActivation fromCache, boolean fromCredentialUpdate, ApiRequest.RequestParams params) {
            String tag = DeviceOperation.this.tag;
            String msg = fromCache.toString();
        }

        @Override
        public final boolean isValid(boolean loggedOut) {
            return true;
        }
    };

    @Override
    public final Object buildRequest() {
        // The param is passed unchanged to the request.
        ActivationCodeRequest req = new ActivationCodeRequest(AppUtil.appContext, listener, param);
        RequestQueueManager.instance.enqueue(req);
        return req;
    }
}
