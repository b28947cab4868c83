/*
 * Runs a favorites request as an operation of the shared base class: setting a param makes the
 * base class call buildRequest, which enqueues a FavoritesRequest whose callback is the listener
 * field. The listener's outcome then moves the OperationState to success, to an activation state
 * or to an error prompt. The FavoriteParam only starts the operation, because the request is built
 * with fixed arguments.
 */
package com.alroto.android.starzcommon.operationhelper;

import com.android.volley.VolleyError;

import app.network.ErrorUtils;
import app.network2.RequestQueueManager;
import app.request.FavoritesRequest;

import com.alroto.android.starzcommon.thread.ApiRequest;
import com.alroto.android.starzcommon.thread.ResponseCallback;
import com.alroto.android.starzcommon.util.AppUtil;

import com.android.volley.Request;

import java.util.List;

public final class FavoriteHelper extends OperationViewModel<Request, FavoriteHelper.FavoriteParam> {

    /**
     * This callback is passed to each request built below. Both outcome callbacks clear request
     * first, so a later cancelRequest finds no pending request. Only then do they publish the
     * final state that the screen's observer reacts to.
     */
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

            FavoritesRequest.FavoriteArtistParams params = (FavoritesRequest.FavoriteArtistParams) requestParam;

            state.setState(null, state.success);
        }

        @Override
        public void onError(VolleyError error, ApiRequest.RequestParams requestParam) {
            request = null;

            FavoritesRequest.FavoriteArtistParams params = (FavoritesRequest.FavoriteArtistParams) requestParam;
            int errorCode = ErrorUtils.getErrorCode(error);
            // Codes 20003, 10003 and 10002 lead to the auth-choose activation state with no error
            // stored, so transition() starts activation without a correlation id. Code 10004 keeps
            // the error, so its correlation id is passed to the login activation. Any other code
            // ends in an error prompt that holds the error.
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

    @Override
    public final Request buildRequest() {
        FavoriteParam checkResult = param;
        // A new request with fixed arguments is built for each start and enqueued here. Returning
        // it non-null is what lets setValue move the state to inProgress.
        FavoritesRequest.FavoriteArtistParams params = new FavoritesRequest.FavoriteArtistParams(null, 3);
        FavoritesRequest favoritesRequest = new FavoritesRequest(AppUtil.appContext, listener, params);
        RequestQueueManager.instance.enqueue(favoritesRequest);
        return favoritesRequest;
    }

    @Override
    public final void setParam(FavoriteParam param) {
        super.setParam(param);
    }

    public static final class FavoriteParam {

        @Override
        public String toString() {
            return "Favorite:add:false,null";
        }
    }
}
