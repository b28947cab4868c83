/*
 * Sends a parental PIN action as an operation: setting a param leads the base class to call
 * buildRequest, which wraps the param's action and PIN in a ParentalPinRequest and enqueues it
 * with listener as the callback. A success response moves the state to success, and an error moves
 * it to errorPromptNeeded with the error kept. No activation states are used.
 */
package com.alroto.android.starzcommon.operationhelper;

import com.android.volley.VolleyError;

import app.network2.RequestQueueManager;

import com.alroto.android.starzcommon.thread.ApiRequest;
import com.alroto.android.starzcommon.thread.ParentalPinRequest;
import com.alroto.android.starzcommon.thread.ResponseCallback;
import com.alroto.android.starzcommon.util.AppUtil;

import com.android.volley.Request;

public final class PinActionHelper extends OperationViewModel<Request, PinActionHelper.PinActionParam> {

    public static final class PinActionParam {
        public final ParentalPinRequest.PinAction action;
        public final String pin;

        public PinActionParam(ParentalPinRequest.PinAction action, String pin) {
            this.action = action;
            this.pin = pin;
        }

        @Override
        public String toString() {
            return "Param{" +
                    "action=" + action +
                    ", parentalControlPin='" + pin + '\'' +
                    '}';
        }
    }

    /**
     * Both outcomes clear request before setting the state, so a later cancelRequest sees no
     * pending request.
     */
    public final ResponseCallback listener = new ResponseCallback() {
        @Override
        public void onParsed(Object response, boolean parsedFromCache, ApiRequest.RequestParams requestParam) {
            String result = (String) response;
        }

        @Override
        public boolean isValid(boolean fromCache) {
            return true;
        }

        @Override
        public void onSuccess(Object response, ApiRequest.RequestParams requestParam) {
            String result = (String) response;
            request = null;
            state.setState(null, state.success);
        }

        @Override
        public void onError(VolleyError error, ApiRequest.RequestParams requestParam) {
            request = null;
            state.setState(error, state.errorPromptNeeded);
        }
    };

    @Override
    public final Request buildRequest() {
        // Uses the param stored by setParam. Each start builds a new PinOperation from its action
        // and PIN.
        PinActionParam param = this.param;
        ParentalPinRequest.PinOperation pinOperation = new ParentalPinRequest.PinOperation(param.action, param.pin);
        ParentalPinRequest parentalPinRequest = new ParentalPinRequest(AppUtil.appContext, listener, pinOperation);
        RequestQueueManager.instance.enqueue(parentalPinRequest);
        return parentalPinRequest;
    }
}
