/*
 * Sends a history change and then waits for the continue-watching data to refresh before reporting
 * success. Setting a param leads the base class to call buildRequest, which picks the request
 * action from the OperationHistory param and enqueues a HistoryRequest. On success the listener
 * subscribes observer to UserDataManager's continueWatching and forces a refresh; observer's first
 * success or failed result unsubscribes it and moves the state to success. Errors map to
 * activation or error-prompt states instead.
 */
package com.alroto.android.starzcommon.operationhelper;

import androidx.lifecycle.Observer;

import com.android.volley.VolleyError;

import app.activation.ActivationRequest;
import app.activation.UserDataManager;
import app.content.Content;
import app.network.ErrorUtils;
import app.network2.RequestQueueManager;
import app.request.HistoryRequest;

import com.alroto.android.starzcommon.thread.ApiRequest;
import com.alroto.android.starzcommon.thread.ResponseCallback;
import com.alroto.android.starzcommon.util.AppUtil;

import com.android.volley.Request;

import java.util.Collections;
import java.util.List;

public final class OperationHistoryHelper extends OperationViewModel<Request, OperationHistoryHelper.OperationHistory> {

    public final ResponseCallback listener = new ResponseCallback() {
        @Override
        public void onParsed(Object response, boolean parsedFromCache, ApiRequest.RequestParams requestParam) {
            List<?> contents = (List<?>) response;
        }

        @Override
        public boolean isValid(boolean fromCache) {
            return true;
        }

        @Override
        public void onSuccess(Object response, ApiRequest.RequestParams requestParam) {
            List<?> contents = (List<?>) response;
            request = null;

            HistoryRequest.HistoryRequestParams params = (HistoryRequest.HistoryRequestParams) requestParam;
            // Actions 3, 4 and 5 are the ones buildRequest can produce, so each successful
            // response starts the refresh. The state stays inProgress until observer sees the
            // refresh result, rather than becoming success at once.
            if (params.action == 3
                    || params.action == 4
                    || params.action == 5) {
                // The order is: subscribe, drop the cached list, then reload it.
                UserDataManager.getInstance().continueWatching.observe(observer);
                UserDataManager.getInstance().continueWatching.invalidate();
                UserDataManager.getInstance().continueWatching.refresh();
            }
        }

        @Override
        public void onError(VolleyError error, ApiRequest.RequestParams requestParam) {
            request = null;
            int errorCode = ErrorUtils.getErrorCode(error);
            // This uses the same mapping as the favorites operation: 20003, 10003 and 10002 ask
            // for the auth-choose activation without keeping the error, 10004 keeps it for the
            // login activation, and any other code ends in an error prompt.
            if (errorCode == 20003 || errorCode == 10003) {
                state.setState(null, state.activationNeedAuthChoose);
            }
            else if (errorCode == 10002) {
                state.setState(null, state.activationNeedAuthChoose);
            }
            else if (errorCode == 10004) {
                state.setState(error, state.activationNeedAuthLogin);
            }
            else {
                state.setState(error, state.errorPromptNeeded);
            }
        }
    };

    public final Observer<ActivationRequest.ActivationResult> observer = new Observer<ActivationRequest.ActivationResult>() {

        @Override
        public void onChanged(ActivationRequest.ActivationResult result) {
            // Results that are neither success nor failed are ignored and the observer stays
            // registered. Both settled outcomes end the operation as success.
            if (result.isSuccess()) {
                UserDataManager.getInstance().removeObserver(this);
                state.setState(null, state.success);
            }
            else if (result.isFailed()) {
                UserDataManager.getInstance().removeObserver(this);
                state.setState(null, state.success);
            }
        }
    };

    @Override
    public final void onCleared() {
        // Removed before super.onCleared(), so a late result does not set state on a cleared operation.
        UserDataManager.getInstance().removeObserver(observer);
        super.onCleared();
    }

    @Override
    public final Request buildRequest() {
        OperationHistory operation = param;
        HistoryRequest.HistoryRequestParams params;
        // Example: new OperationHistory() has an empty list and gives action 4 with null items.
        // OperationHistory(list) with one or more items is hidden and gives action 5. An empty
        // list passed to that constructor also gives action 4, because emptiness is checked first.
        if (operation.items.isEmpty()) {
            params = new HistoryRequest.HistoryRequestParams(null, null, false, 4);
        }
        else if (operation.hidden) {
            params = new HistoryRequest.HistoryRequestParams(operation.items, null, false, 5);
        }
        else {
            params = new HistoryRequest.HistoryRequestParams(operation.items, null, false, 3);
        }
        HistoryRequest historyRequest = new HistoryRequest(AppUtil.appContext, listener, params);
        RequestQueueManager.instance.enqueue(historyRequest);
        return historyRequest;
    }

    /**
     * Holds the param for one history operation. Which constructor is used fixes hidden: true when
     * a list is given, false for the no-argument form, which carries an empty list.
     */
    public static final class OperationHistory {

        public final boolean hidden;
        public final List<Content> items;

        public OperationHistory(List<Content> items) {
            this.hidden = true;
            this.items = items;
        }

        public OperationHistory() {
            this.hidden = false;
            this.items = Collections.emptyList();
        }

        @Override
        public String toString() {
            return "OperationHistory{" +
                    "hide?" + hidden +
                    ',' + items +
                    '}';
        }
    }
}
