/*
 * Sends a parental-control CHANGE for a profile, with its rating fields and a string value, and
 * waits for the user's parental controls data to reload before it reports success. PinEntryState
 * adds a retry loop to the inherited states. When the server returns error 1503, the state moves
 * to wrongPinState; a positive answer there moves to pinStartedState, and a positive, non-empty
 * input there is written into param.profileName and moves to pinReceivedState. profileObserver is
 * registered in onStart, removed in onCleared and on request errors, and ends the operation once
 * parentalControls is loaded or on failure.
 */
package com.alroto.android.starzcommon.operationhelper;

import android.text.TextUtils;

import androidx.lifecycle.Observer;
import androidx.lifecycle.LifecycleOwner;

import com.android.volley.VolleyError;

import app.activation.ActivationRequest;
import app.activation.UserDataManager;
import app.content.UserProfile;
import app.network.ErrorUtils;
import app.network2.RequestQueueManager;

import com.alroto.android.starzcommon.thread.ApiRequest;
import com.alroto.android.starzcommon.thread.ParentalControlRequest;
import com.alroto.android.starzcommon.thread.ParentalControlRequest.ParentalControlAction;
import com.alroto.android.starzcommon.thread.ParentalControlRequest.ParentalControlOperation;
import com.alroto.android.starzcommon.thread.ParentalControlRequest.ParentalRating;
import com.alroto.android.starzcommon.thread.ResponseCallback;
import com.alroto.android.starzcommon.util.AppUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class ProfilePinOperation extends OperationViewModel<Object, ProfilePinOperation.ProfileParams> {

    //------------------------------------------------------------------------------------------------------------------------------
    public static final class PinEntryState extends OperationState  {
        /**
         * Entered from pinCallback's onError on code 1503.
         */
        public final State wrongPinState = State.needed(this, "PINEntryWasWrong!TryAgain!");
        public final State pinStartedState = State.started(this, "PINEntryStarted");
        public final State pinReceivedState = State.received(this, "PINEntryReceived");

        public PinEntryState(OperationViewModel owner) { super(owner); }

        @Override
        public boolean transition(Boolean isPositive, Object input, LifecycleOwner owner, boolean force) {
            State next = null;
            // Returns false when canTransition refuses, before the base class or this class moves
            // any state.
            if (!super.canTransition(input, owner, force)) return false;
            // States the base class handles never reach the wrong-PIN handling below.
            if (super.transition(isPositive, input, owner, force)) return true;

            // A null isPositive counts as negative, so it dismisses the prompt.
            if (getState() == wrongPinState) {
                if (isPositive != null  && isPositive) next = pinStartedState;
                else                                   next = promptInputDismissed;
            } else if (getState() == pinStartedState) {
                String newPin = (String)input;
                // Example: input "1234" with isPositive true is stored and moves to
                // pinReceivedState; "" or a null or false isPositive dismisses.
                if (!TextUtils.isEmpty(newPin) && isPositive != null && isPositive) {
                    ((ProfilePinOperation) this.owner).param.profileName = newPin;
                    next = pinReceivedState;
                } else                                                              next = promptInputDismissed;
            } else {
                // Any other current state is left to the base class only.
                return false; //don't transition
            }

            transitionTo(null, next);
            return true;
        }
    }
    //------------------------------------------------------------------------------------------------------------------------------
    public static final class ProfileParams {
        public final ParentalControlAction action;
        public final UserProfile       profile;
        /**
         * Not final, because PinEntryState overwrites it with the newly entered value.
         */
        public          String         profileName;
        public final List<ParentalRating>  fields;

        public ProfileParams(UserProfile profile, ArrayList<ParentalRating> parentalValues, String profileName) {
            // The action is always CHANGE; buildRequest also uses CHANGE directly rather than
            // reading this field.
            this.action = ParentalControlAction.CHANGE;
            this.profile = profile;
            this.profileName = profileName;
            this.fields = parentalValues;
        }
        @Override
        public String toString() {
            return "Profile:action:" + action + "," + profile;
        }
    }

    //------------------------------------------------------------------------------------------------------------------------------
    public final ResponseCallback pinCallback = new ResponseCallback<Map>() {
        @Override public boolean isValid(boolean isOncreate)                                  { return true; }

        @Override public void onError(VolleyError error, ApiRequest.RequestParams tag) {
            // Unregisters profileObserver before the state moves to the retry prompt or the
            // error prompt.
            UserDataManager.getInstance().removeObserver(profileObserver);

            request = null;
            // 1503: the entered PIN was wrong
            if (ErrorUtils.getErrorCode(error) == 1503) state.transitionTo(error, ((PinEntryState) state).wrongPinState);
            else                                         state.transitionTo(error, state.errorPromptNeeded);
        }

        @Override public void onSuccess(Map data, ApiRequest.RequestParams tag) {
            // When refresh() returns false the operation finishes here; otherwise request stays
            // set and profileObserver ends the operation once parentalControls is loaded.
            if (!UserDataManager.getInstance().parentalControls.refresh()) {
                request = null;
                state.transitionTo(null, state.success);
            }
        }
        @Override public void onParsed(Map data, boolean doMore, ApiRequest.RequestParams tag) {
        }
    };

    public final Observer<ActivationRequest.ActivationResult> profileObserver = new Observer<ActivationRequest.ActivationResult>() {
        @Override
        public void onChanged(ActivationRequest.ActivationResult result) {
            // Any reported failure ends the operation with the error prompt, even after the
            // request itself succeeded.
            if (result.isFailed())                                                                            {
                request = null;
                state.transitionTo(result.error, state.errorPromptNeeded);
            } else if (result.isComplete()) {
                // Completion of other data does not count; success waits for parentalControls to
                // be loaded.
                if (UserDataManager.getInstance().parentalControls.isLoaded()) {

                    request = null;
                    state.transitionTo(null, state.success);
                }
            }
        }
    };

    //######################SUB CONTROLLER - end#################################

    @Override public void onStart() {
        super.onStart();
        // Paired with the removal in onCleared and in pinCallback's onError.
        UserDataManager.getInstance().addObserver(profileObserver);
    }

    @Override public void onCleared() {
        super.onCleared();
        // Unregisters the observer that onStart registers.
        UserDataManager.getInstance().removeObserver(profileObserver);
    }

    /**
     * pinCallback casts state to PinEntryState to reach wrongPinState, which works because this
     * override supplies the state.
     */
    @Override public PinEntryState createState()                { return new PinEntryState(this); }

    @Override public Object buildRequest() {
        ParentalControlAction action = ParentalControlAction.CHANGE;
        // param.profileName goes in as the last argument, so a value written by PinEntryState is
        // sent by the next request built.
        ParentalControlOperation event =  new ParentalControlOperation(action, param.profile, param.fields, param.profileName);
        ParentalControlRequest request = new ParentalControlRequest(AppUtil.appContext, pinCallback, event);

        // Observes before enqueueing, so the reload triggered in onSuccess is seen by
        // profileObserver.
        UserDataManager.getInstance().parentalControls.observe(profileObserver);

        RequestQueueManager.instance.enqueue(request);

        return request;
    }

}
