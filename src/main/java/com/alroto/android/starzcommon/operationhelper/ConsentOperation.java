/*
 * Applies a cookie-consent choice for performance and advertising categories. When the app config
 * has CCPA enabled and the user is not authenticated, the choice is stored locally with a
 * timestamp and a flag, and success is reported without any network call. In every other case a
 * CookieRequest is sent, and its listener moves the state to success or errorPromptNeeded. A
 * parsed response marks the configuration loader dirty.
 */
package com.alroto.android.starzcommon.operationhelper;

import android.preference.PreferenceManager;


import com.android.volley.VolleyError;

import app.activation.AuthManager;
import app.activation.LoaderRegistry;
import app.content.AppConfig;
import app.content.BaseModel;
import app.network2.RequestQueueManager;
import com.alroto.android.starzcommon.thread.ApiRequest;
import com.alroto.android.starzcommon.thread.CookieRequest;
import com.alroto.android.starzcommon.thread.ResponseCallback;
import com.alroto.android.starzcommon.util.AppUtil;

import java.util.Objects;

public final class ConsentOperation extends OperationViewModel<Object, ConsentOperation.ConsentParam> {

    /**
     * The only constructor fixes action at 1, which buildRequest checks before taking the local
     * path.
     */
    public static final class ConsentParam {
        @Override
        public final String toString() {
            return "Param{" +
                    "action=" + action +
                    ", performanceEnabled=" + performanceEnabled +
                    ", advertisingEnabled=" + advertisingEnabled +
                    '}';
        }

        public final int action;
        public final boolean performanceEnabled;
        public final boolean advertisingEnabled;

        public ConsentParam(boolean performanceAccepted, boolean adsAccepted) {
            this.action = 1;
            this.performanceEnabled = performanceAccepted;
            this.advertisingEnabled = adsAccepted;
        }
    }

    /**
     * Callback for the network path only; the local path reports success directly from
     * buildRequest.
     */
    public final ResponseCallback<Boolean> listener = new ResponseCallback<Boolean>() {
        @Override
        public final void onError(VolleyError t, ApiRequest.RequestParams params) {
            String tag = ConsentOperation.this.tag;
            String msg = Objects.toString(params);
            request = null;
            state.transitionTo(t, state.errorPromptNeeded);
        }

        @Override
        public final void onSuccess(Boolean fromCache, ApiRequest.RequestParams params) {
            String tag = ConsentOperation.this.tag;
            String msg = Objects.toString(params);
            request = null;
            state.transitionTo(null, state.success);
        }

        @Override
        public final void onParsed(Boolean fromCache, boolean fromCredentialUpdate, ApiRequest.RequestParams params) {
            String tag = ConsentOperation.this.tag;
            String msg = Objects.toString(params);
            // A parsed response marks the configuration loader dirty, so it loads again.
            LoaderRegistry.getInstance().configurationLoader.setDirty(true);
        }

        @Override
        public final boolean isValid(boolean loggedOut) {
            return true;
        }
    };

    @Override
    public final Object buildRequest() {
        CookieRequest r = null;
        // The local param is non-null only when CCPA is enabled and nobody is signed in; otherwise
        // it is null and the network path runs.
        ConsentParam param = BaseModel.getOrCreate(null, AppConfig.class, null, false).ccpaEnabled && !AuthManager.getInstance().isAuthenticated() ? this.param : null;
        boolean validSet = param != null && param.action == 1;
        if (validSet) {
            // Each category's accepted flag is saved separately through the app context.
            AppConfig.CookiesCategory.setAccepted(AppConfig.CookiesCategory.Performance, param.performanceEnabled, AppUtil.appContext);
            AppConfig.CookiesCategory.setAccepted(AppConfig.CookiesCategory.Ads, param.advertisingEnabled, AppUtil.appContext);
        }
        if (validSet) {
            // Records when the unauthenticated choice was made and sets the delivery flag; commit
            // writes synchronously, so both values are stored before success is reported.
            PreferenceManager.getDefaultSharedPreferences(AppUtil.appContext).edit()
                    .putLong("com.alroto.unauth.only.last.time", System.currentTimeMillis())
                    .putBoolean("com.alroto.auth.only.need.cpra.delivery", true)
                    .commit();
            // On the local path nothing was enqueued, so the request reference is cleared and null
            // is returned.
            request = null;
            state.transitionTo(null, state.success);
        } else {
            // Reads the field this.param, not the local copy, because the local copy is null on
            // this path.
            r = new CookieRequest(AppUtil.appContext, listener,
                    new CookieRequest.CookieOperation(1, false, this.param.performanceEnabled, this.param.advertisingEnabled));
            RequestQueueManager.instance.enqueue(r);
        }
        return r;
    }
}
