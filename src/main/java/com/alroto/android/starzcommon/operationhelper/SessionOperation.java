/*
 * Runs a user account request and, on success, reloads the user info through UserDataManager,
 * passing a SessionObserver bound to this operation. Request errors move the state to
 * errorPromptNeeded. This listener never sets success itself; the reload reports to callback.
 * onCleared removes that observer.
 */
package com.alroto.android.starzcommon.operationhelper;

import com.android.volley.VolleyError;

import app.activation.UserDataManager;
import app.content.UserAccount;
import app.network2.RequestQueueManager;
import app.operation.SessionObserver;
import app.request.UserAccountRequest;
import com.alroto.android.starzcommon.thread.ApiRequest;
import com.alroto.android.starzcommon.thread.ResponseCallback;
import com.alroto.android.starzcommon.util.AppUtil;

import java.util.Objects;

public final class SessionOperation extends OperationViewModel<Object, UserAccountRequest.RequestAccount> {
    public final ResponseCallback<UserAccount> listener = new ResponseCallback<UserAccount>() {
        @Override
        public final void onError(VolleyError t, ApiRequest.RequestParams params) {
            request = null;
            String tag = SessionOperation.this.tag;
            String msg = Objects.toString(params);
            state.transitionTo(t, state.errorPromptNeeded);
        }

        @Override
        public final void onSuccess(UserAccount userAccount, ApiRequest.RequestParams params) {
            String tag = SessionOperation.this.tag;
            String msg = Objects.toString(params);
            // callback is declared below listener but is initialized when the object is built,
            // before any response can arrive.
            UserDataManager.getInstance().info.load(callback, null, true, null);
        }

        @Override
        public final void onParsed(UserAccount fromCache, boolean fromCredentialUpdate, ApiRequest.RequestParams params) {
            String tag = SessionOperation.this.tag;
            String msg = Objects.toString(params);
        }

        @Override
        public final boolean isValid(boolean loggedOut) {
            return true;
        }
    };

    @Override
    public final void onCleared() {
        super.onCleared();
        // Removing the observer stops a reload that finishes after clearing from reaching this
        // operation.
        UserDataManager.getInstance().removeObserver(callback);
    }

    public final SessionObserver callback = new SessionObserver(this, 0);

    @Override
    public final Object buildRequest() {
        UserAccountRequest r = new UserAccountRequest(AppUtil.appContext, listener, param);
        RequestQueueManager.instance.enqueue(r);
        return r;
    }
}
