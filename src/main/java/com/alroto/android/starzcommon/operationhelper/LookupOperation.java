/*
 * Fetches bridge settings and keeps them in result only when they carry a non-empty bridgeToken. A
 * response with no settings or an empty token is handled like a failure: the state moves to
 * errorPromptNeeded with no VolleyError and result is cleared. The operation takes no param.
 */
package com.alroto.android.starzcommon.operationhelper;

import android.text.TextUtils;

import com.android.volley.VolleyError;

import app.content.BridgeSettings;
import app.network2.RequestQueueManager;
import app.request.BridgeTokenRequest;
import com.alroto.android.starzcommon.thread.ApiRequest;
import com.alroto.android.starzcommon.thread.ResponseCallback;
import com.alroto.android.starzcommon.util.AppUtil;

import java.util.Objects;

public final class LookupOperation extends OperationViewModel<Object, Void> {
    /**
     * Null until a response with a token arrives, and reset to null on each failure path.
     */
    public BridgeSettings result;

    public final ResponseCallback<BridgeSettings> listener = new ResponseCallback<BridgeSettings>() {
        @Override
        public final void onError(VolleyError t, ApiRequest.RequestParams params) {
            String tag = LookupOperation.this.tag;
            String msg = Objects.toString(params);
            request = null;
            state.transitionTo(t, state.errorPromptNeeded);
            // Cleared after the transition, so an observer that reads result during transitionTo
            // still sees the earlier value.
            result = null;
        }

        @Override
        public final void onSuccess(BridgeSettings fromCache, ApiRequest.RequestParams params) {
            request = null;
            if (fromCache != null && !TextUtils.isEmpty(fromCache.bridgeToken)){
                // Set before the transition, so success observers can read it.
                result = fromCache;
                state.transitionTo(null, state.success);
            }else {
                // An empty token reaches the error state with a null error, so observers cannot
                // rely on a VolleyError being present.
                state.transitionTo(null, state.errorPromptNeeded);
                result = null;
            }
        }

        @Override
        public final void onParsed(BridgeSettings fromCache, boolean fromCredentialUpdate, ApiRequest.RequestParams params) {
        }

        @Override
        public final boolean isValid(boolean loggedOut) {
            return true;
        }
    };

    @Override
    public final Object buildRequest() {
        BridgeTokenRequest r = new BridgeTokenRequest(AppUtil.appContext, listener);
        RequestQueueManager.instance.enqueue(r);
        return r;
    }
}
