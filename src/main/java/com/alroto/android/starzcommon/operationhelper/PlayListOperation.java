/*
 * Sends a wish-list change for a list of content items and turns the reply into transitions of the
 * inherited operation state. buildRequest chooses Put, Delete or DeleteAll from the params,
 * enqueues a WishListRequest and passes playListCallback to receive its result. The callback
 * clears request, then moves state to success, to an activation step or to the error prompt. Every
 * parsed reply also marks the user data queue dirty.
 */
package com.alroto.android.starzcommon.operationhelper;

import com.android.volley.VolleyError;

import app.activation.UserDataManager;
import app.content.Content;
import app.network.ErrorUtils;
import app.network2.RequestQueueManager;
import app.request.WishListRequest;
import app.request.WishListRequest.WishListAction;

import com.alroto.android.starzcommon.thread.ApiRequest;
import com.alroto.android.starzcommon.thread.ResponseCallback;
import com.alroto.android.starzcommon.util.AppUtil;

import java.util.List;

//------------------------------------------------------------------------------------------------------------------------------
public final class PlayListOperation extends OperationViewModel<Object, PlayListOperation.PlayListParams> {

    //------------------------------------------------------------------------------------------------------------------------------
    public static final class PlayListParams {
        /**
         * True selects Put; when false, items decide between Delete and DeleteAll in buildRequest.
         */
        public final boolean       put;
        /**
         * With put false, a null or empty list means DeleteAll rather than Delete.
         */
        public final List<Content> items;

        public PlayListParams(List<Content> items, boolean put) {
            this.put = put;
            this.items = items;
        }
        @Override
        public String toString() { return "PlayList:add:" + put + "," + items; }
    }

    //------------------------------------------------------------------------------------------------------------------------------
    public final ResponseCallback playListCallback = new ResponseCallback<List>() {
        @Override public boolean isValid(boolean isOncreate)                                  { return true; }

        @Override public void onError(VolleyError error, ApiRequest.RequestParams tag) {
            // request is cleared before the switch, so every error branch leaves no request
            // recorded.
            request = null;

            // Codes 20003, 10003 and 10002 go to the auth-choice state with no input; 10004 goes
            // to the login state and carries the error along; any other code goes to the error
            // prompt.
            switch (ErrorUtils.getErrorCode(error)) {
                case 20003:
                case 10003:
                case 10002: {
                    state.transitionTo(null, state.activationNeedAuthChoose); break;
                }
                case 10004: {
                    state.transitionTo(error, state.activationNeedAuthLogin); break;
                }
                default:                              {
                    state.transitionTo(null, state.errorPromptNeeded); break;
                }
            }
        }

        @Override public void onSuccess(List data, ApiRequest.RequestParams operation) {
            request = null;

            // operation is the WishListParams built in buildRequest; a null getIsPut is rejected
            // with a RuntimeException before any transition happens.
            Boolean isPut = ((WishListRequest.WishListParams) operation).getIsPut();
            if (isPut == null) throw new RuntimeException("DEV ERROR - GET IS NOT SUPPORTED HERE");

            state.transitionTo(null, state.success);
        }

        @Override public void onParsed(List data, boolean doMore, ApiRequest.RequestParams tag) {
            // Runs for every parsed reply, whatever the action, so the queue is flagged dirty
            // after Put, Delete and DeleteAll alike.
            UserDataManager.getInstance().queue.setDirty(true);
        }
    };


    //------------------------------------------------------------------------------------------------------------------------------
    public Object buildRequest() {
        // Examples: put=true gives Put whatever items holds; put=false with items [a, b] gives
        // Delete; put=false with null or [] gives DeleteAll.
        WishListRequest request = new WishListRequest(AppUtil.appContext, playListCallback, new WishListRequest.WishListParams(param.items, param.put ? WishListAction.Put : (param.items != null && !param.items.isEmpty() ? WishListAction.Delete : WishListAction.DeleteAll)));

        RequestQueueManager.instance.enqueue(request);

        // The returned object is the same request that was just enqueued.
        return request;
    }

    //------------------------------------------------------------------------------------------------------------------------------
    public void setParam(PlayListParams params)           { super.setParam(params); }
}
