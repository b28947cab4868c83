/*
 * Provides a lifecycle-scoped ViewModel base that runs a network operation through a LiveData
 * state machine. Screens call the static helpers, which look up the operation by class in the
 * Fragment or Activity scope. submitParam starts it only when idle: setParam moves the state to
 * makeRequest, and OperationState.setValue turns that into a buildRequest call and then
 * inProgress. Subclass callbacks set a final state such as success, an activation state or an
 * error prompt, which the screen's observer answers through transition(). An activation screen's
 * result comes back through onActivityResult, and the cycle ends when the state returns to idle
 * and the pending request is cancelled.
 */
package com.alroto.android.starzcommon.operationhelper;

import android.app.Activity;
import android.os.Bundle;

import androidx.annotation.CallSuper;
import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import app.network.ErrorUtils;
import com.android.volley.VolleyError;

import com.alroto.android.starzcommon.StarzCommonNav;
import com.alroto.android.starzcommon.thread.ApiRequest;
import com.alroto.android.starzcommon.util.AppUtil;

import com.android.volley.Request;

public abstract class OperationViewModel<REQ, PARAM> extends ViewModel {

	/**
	 * Returns the operation only while it is busy. A fresh ViewModel has no state value, which
	 * isIdle counts as idle, so this gives null both before the first start and after a return to
	 * idle. Owners that are not Fragments are cast to FragmentActivity.
	 */
	public static <T extends OperationViewModel> T getOperation(LifecycleOwner lifecycleOwner, Class<T> clazz) {
		ViewModelProvider vmProvider;
		if (lifecycleOwner instanceof Fragment) {
			vmProvider = new ViewModelProvider((Fragment) lifecycleOwner);
		}
		else {
			vmProvider = new ViewModelProvider((FragmentActivity) lifecycleOwner);
		}
		T vm = vmProvider.get(clazz);

		boolean isIdle = vm.state.isIdle();
		return isIdle ? null : vm;
	}

	/**
	 * Refuses a second start while an operation of this class is active in the same scope,
	 * returning false without observing. Otherwise the observer is attached before setParam, so it
	 * receives inProgress and every later state.
	 */
	public static boolean submitParam(
			LifecycleOwner lifecycleOwner, Observer<State> observer,
			Class<? extends OperationViewModel> clazz, Object param) {
		boolean result;
		ViewModelProvider vmProvider;
		if (lifecycleOwner instanceof Fragment) {
			vmProvider = new ViewModelProvider((Fragment) lifecycleOwner);
		}
		else {
			vmProvider = new ViewModelProvider((FragmentActivity) lifecycleOwner);
		}
		OperationViewModel vm = vmProvider.get(clazz);
		boolean isIdle = vm.state.isIdle();
		LiveData<State> liveData = vm.state;
		if (!isIdle) {
			result = false;
		}
		else {
			liveData.observe(lifecycleOwner, observer);
			vm.setParam(param);
			result = true;
		}
		return result;
	}

	/**
	 * Attaches the observer only to the listed operations that are not idle; idle ones get no
	 * observer.
	 */
	public static void observe(LifecycleOwner lifecycleOwner, Observer<State> observer, Class<? extends OperationViewModel>... classNames) {
		for (Class<? extends OperationViewModel> clazz : classNames) {
			ViewModelProvider vmProvider;
			if (lifecycleOwner instanceof Fragment) {
				vmProvider = new ViewModelProvider((Fragment) lifecycleOwner);
			}
			else {
				vmProvider = new ViewModelProvider((FragmentActivity) lifecycleOwner);
			}
			OperationViewModel vm = vmProvider.get(clazz);
			LiveData<State> liveData = vm.state;
			boolean isIdle = vm.state.isIdle();
			if (!isIdle) {
				liveData.observe(lifecycleOwner, observer);
			}
		}
	}

	/**
	 * Gives true as soon as one listed operation is not idle, and false for an empty list.
	 */
	public static boolean hasActive(LifecycleOwner lifecycleOwner, Class<? extends OperationViewModel>... classes) {
		boolean result = false;
		for (Class<? extends OperationViewModel> clazz : classes) {
			ViewModelProvider vmProvider;
			if (lifecycleOwner instanceof Fragment) {
				vmProvider = new ViewModelProvider((Fragment) lifecycleOwner);
			}
			else {
				vmProvider = new ViewModelProvider((FragmentActivity) lifecycleOwner);
			}
			OperationViewModel vm = vmProvider.get(clazz);
			boolean isIdle = vm.state.isIdle();
			if (!isIdle) {
				result = true;
				break;
			}
		}
		return result;
	}

	public static void onActivityResult(LifecycleOwner lifecycleOwner, int requestCode, int resultCode, Class<? extends OperationViewModel>... classes) {
		boolean found = false;
		for (Class<? extends OperationViewModel> clazz : classes) {
			ViewModelProvider vmProvider;
			if (lifecycleOwner instanceof Fragment) {
				vmProvider = new ViewModelProvider((Fragment) lifecycleOwner);
			}
			else {
				vmProvider = new ViewModelProvider((FragmentActivity) lifecycleOwner);
			}
			OperationViewModel vm = vmProvider.get(clazz);
			OperationState state = vm.state;
			State lastState = state.getValue();
			// Only an operation in activationWait consumes the authentication result. For other
			// states or request codes, the short-circuiting && keeps handleActivationResult from
			// being called.
			found |= (requestCode == StarzCommonNav.AUTHENTICATION_REQUEST_CODE && lastState == state.activationWait) && handleActivationResult(vm, resultCode, lifecycleOwner);
		}
	}

	/**
	 * RESULT_OK moves activationWait to activationSuccess, a requesting state, so the request is
	 * rebuilt and sent again; if shouldStart refuses, the state stays at activationWait. Any other
	 * result code forces activationWait to promptInputDismissed. Both paths report true.
	 */
	private static boolean handleActivationResult(OperationViewModel<?, ?> vm, int resultCode, LifecycleOwner lifecycleOwner) {
		boolean handled;
		OperationState state = vm.state;
		if (resultCode == Activity.RESULT_OK) {
			if (vm.shouldStart(lifecycleOwner)) {
				state.transition(true, null, lifecycleOwner, true);
			}
			handled = true;
		} else {
			state.cancelForced(lifecycleOwner);
			handled = true;
		}
		return handled;
	}

	//<editor-fold desc="Live Data Behavior">
	public static class OperationState extends LiveData<State> {
		/**
		 * Each OperationState owns its own State objects and all checks compare by identity, so a
		 * state only has meaning within the operation that created it. Idle, like inProgress, is
		 * neither final nor waiting, so a transition() call with a lifecycle owner rejects it.
		 */
		public final State idle = new State(this, "Idle", false, false, false);
		/**
		 * makeRequest and activationSuccess are never stored as values. setValue() builds the request
		 * instead and switches to inProgress.
		 */
		public final State makeRequest = State.requesting(this, "MakeRequest");
		public final State inProgress = new State(this, "InProgress", false, false, false);

		public final State success = State.terminal(this, "Success");

		public final State specialAction = State.terminal(this, "SpecialAction");

		public final State activationNeedRenew = State.terminal(this, "ActivationNeedRenew");
		public final State activationNeedAuthChoose = State.terminal(this, "ActivationNeedAuthChoose");
		public final State activationNeedAuthLogin = State.terminal(this, "ActivationNeedAuthLogin");
		public final State activationNeedPayUpdate = State.terminal(this, "ActivationNeedPayUpdate");
		public final State activationNeedResumeSubscription = State.terminal(this, "ActivationNeedResumeSubscription");
		public final State activationWait = State.waiting(this, "ActivationWait");
		public final State activationSuccess = State.requesting(this, "ActivationSuccess");
		public final State errorPromptNeeded = State.terminal(this, "ErrorPromptNeeded");

		public final State errorPromptNeededFromBackend = State.terminal(this, "ErrorPromptNeededFromBackend");
		public final State promptWait = State.waiting(this, "PromptWait");
		public final State promptInputDismissed = State.terminal(this, "PromptInputDismissed");

		/**
		 * This is replaced on every setState call, so passing null clears it. transition() reads
		 * it to pass a correlation id to the activation screen.
		 */
		public VolleyError lastError;
		/**
		 * Holds the value the operation had just before its last move to idle. getLastStateIfIdle
		 * exposes it only while the value is still idle.
		 */
		public State lastStateIfIdle;

		public final OperationViewModel owner;

		public OperationState(OperationViewModel owner) {
			this.owner = owner;
		}

		public final State getLastStateIfIdle() {
			return getValue() == idle ? lastStateIfIdle : null;
		}

		/**
		 * Moves out of the current final or waiting state according to userAction and returns
		 * whether the move was allowed. Example: from errorPromptNeeded, userAction true gives
		 * promptWait while false or null gives idle, and an allowed call from promptWait then
		 * gives idle. States with no rule here return false without change.
		 */
		public boolean transition(Boolean userAction, Object from, LifecycleOwner lifecycleOwner, boolean showLastIfWaiting) {
			boolean canTransit = canTransition(from, lifecycleOwner, showLastIfWaiting);
			if (!canTransit) return false;

			State state;
			State current = getValue();
			if (current == errorPromptNeeded || current == errorPromptNeededFromBackend) {
				state = userAction != null && userAction ? promptWait : idle;
			}
			else if (current == activationNeedAuthChoose || current == activationNeedAuthLogin ||
					current == activationNeedRenew || current == activationNeedPayUpdate || current == activationNeedResumeSubscription) {

				int authAction;
				// Each activation state selects a fixed action number for
				// StarzCommonNav.startActivation. The options always set the terms flag and add
				// lastError's correlation id when an error was kept.
				if (current == activationNeedAuthChoose) {
					authAction = 0;
				}
				else if (current == activationNeedAuthLogin) {
					authAction = 3;
				}
				else if (current == activationNeedRenew) {
					authAction = 4;
				}
				else if (current == activationNeedPayUpdate) {
					authAction = 8;
				}
				else if (current == activationNeedResumeSubscription) {
					authAction = 9;
				}
				else {
					authAction = -1;
				}
				if (authAction <= -1) {
					state = errorPromptNeeded;
				}
				else {
					Bundle activationOptions = new Bundle();
					if (lastError != null) {
						String errorId = ErrorUtils.getCorrelationId(lastError);
						activationOptions.putString("com.alroto.android.auth.Activity.ComingFromError", errorId);
					}
					activationOptions.putBoolean("com.alroto.android.auth.Activity.ForceShowTermsNPrivacy", true);
					boolean activationStarted = StarzCommonNav.startActivation(lifecycleOwner, authAction, true, null, activationOptions);
					// If the activation screen cannot be started, the operation falls back to an
					// error prompt instead of waiting for a result.
					if (activationStarted) {
						state = activationWait;
						lastError = null;
					}
					else {
						state = errorPromptNeeded;
					}
				}
			}
			else if (current == activationWait) {
				if (userAction != null && userAction) {
					state = activationSuccess;
				}
				else {
					state = promptInputDismissed;
				}
			}
			else if (current == success || current == promptInputDismissed || current == promptWait) {
				state = idle;
			}
			else if (current == specialAction) {
				// The subclass hook is called with the current owner, then the state becomes
				// success.
				owner.onAttach(lifecycleOwner);
				state = success;
			}
			else {
				return false;
			}

			setState(null, state);
			return canTransit;
		}

		public final void transitionWithRetry(Boolean userAction, LifecycleOwner lifecycleOwner) {
			transition(userAction, null, lifecycleOwner, true);
		}

		public final void cancel(LifecycleOwner lifecycleOwner) {
			transition(false, null, lifecycleOwner, false);
		}

		public final void cancelForced(LifecycleOwner lifecycleOwner) {
			transition(false, null, lifecycleOwner, true);
		}

		public final boolean isIdle() {
			// A null value counts as idle because a new LiveData has no value until the first
			// setState.
			return getValue() == idle || getValue() == null;
		}

		public final void start(LifecycleOwner lifecycleOwner) {
			transition(true, null, lifecycleOwner, false);
		}

		/**
		 * With a lifecycle owner, the current state must be final, or waiting when
		 * showLastIfWaiting is set; with a null owner any non-null state passes. That is why
		 * cancel() leaves activationWait alone while cancelForced() ends it.
		 */
		public final boolean canTransition(Object from, LifecycleOwner to, boolean showLastIfWaiting) {
			State current = getValue();
			if (current == null) {
				return false;
			}
			else if (to != null && !current.isFinal && !(showLastIfWaiting && current.isWaiting)) {
				return false;
			}
			return true;
		}

		public final State getState() {
			return getValue();
		}

		/**
		 * Called when the operation returns to idle; prevState is the state it ended in (a
		 * dismissed or answered prompt, an error prompt, success).
		 */
		public void onPromptClosed(State prevState) {
		}

		/**
		 * The same as setState.
		 */
		public final void transitionTo(VolleyError lastError, State nextState) {
			setState(lastError, nextState);
		}

		// Sets directly on the main thread, posts otherwise
		public final void setState(VolleyError lastError, State nextState) {
			this.lastError = lastError;
			// onPromptClosed runs here, before idle is stored and before setValue cancels the
			// request.
			if (nextState == idle) {
				lastStateIfIdle = getValue();
				onPromptClosed(lastStateIfIdle);
			}
			if (AppUtil.isMainThread()) {
				setValue(nextState);
			}
			else {
				postValue(nextState);
			}
		}

		@Override
		public void setValue(State value) {
			// Requesting states are never stored: the request is built here, and only a non-null
			// request moves the state to inProgress, while a null one leaves the previous value in
			// place. LiveData.postValue ends in setValue on the main thread, so posted values pass
			// through this check as well.
			if (value.isRequesting) {
				owner.request = owner.buildRequest();
				if (owner.request != null) {
					setState(null, inProgress);
				}
				return;
			}

			// Entering idle cancels any pending request quietly, so cancelRequest does not call
			// setState(idle) again.
			if (value == idle) {
				owner.cancelRequest(true, true);
			}

			super.setValue(value);
		}
	}

	public static final class State {
		public final OperationState owner;

		public final boolean isFinal;

		public final boolean isWaiting;//Waiting for external action

		public final boolean isRequesting;//Start request from this state

		public final String name;

		public static State terminal(OperationState owner, String name) {
			return new State(owner, name, false, true, false);
		}

		public static State requesting(OperationState owner, String name) {
			return new State(owner, name, true, false, false);
		}

		public static State waiting(OperationState owner, String name) {
			return new State(owner, name, false, false, true);
		}

		/**
		 * A prompt is needed: final, like terminal.
		 */
		public static State needed(OperationState owner, String name) {
			return terminal(owner, name);
		}

		/**
		 * The prompt is showing: waiting for the user, like waiting.
		 */
		public static State started(OperationState owner, String name) {
			return waiting(owner, name);
		}

		/**
		 * The user answered: the request is made again, like requesting.
		 */
		public static State received(OperationState owner, String name) {
			return requesting(owner, name);
		}

		/**
		 * The arguments come in the order isRequesting, isFinal, isWaiting, unlike the field
		 * order. Each factory above sets exactly one of the three to true.
		 */
		public State(OperationState owner, String name, boolean isRequesting, boolean isFinal, boolean isWaiting) {
			this.owner = owner;
			this.name = name;
			this.isRequesting = isRequesting;
			this.isFinal = isFinal;
			this.isWaiting = isWaiting;
		}

		@NonNull
		@Override
		public final String toString() {
			// Shows the name with isRequesting and isFinal, e.g. Success[false,true]; isWaiting is
			// not shown.
			return name + '[' + isRequesting + ',' + isFinal + ']';
		}
	}

	public OperationState createState() {
		return new OperationState(this);
	}
	//</editor-fold>

	//<editor-fold desc="Data Exposure Interface">
	public interface LiveDataProvider {
		Observer resolveLiveData(String key);
	}

	/**
	 * Asks the owner for the observer registered under key when it is a LiveDataProvider, and
	 * otherwise casts the owner itself to Observer.
	 */
	public static Observer resolveLiveData(LifecycleOwner lifecycleOwner, String key) {
		return (lifecycleOwner instanceof LiveDataProvider) ? ((LiveDataProvider) lifecycleOwner).resolveLiveData(key) : ((Observer) lifecycleOwner);
	}
	//</editor-fold>

	public REQ request;
	public PARAM param;
	public final String tag = AppUtil.describeObject(this);
	public boolean cleared = false;
	/**
	 * Java runs this field initializer, and so the overridable createState, before any subclass
	 * field initializer or constructor body.
	 */
	public final OperationState state = createState();

	@CallSuper
	public void onFinished() {}

	//<editor-fold desc="LiveData Support">
	@Override
	public void onCleared() {
		// Ordinary operations cancel the request and are set back to idle. A ConsentOperation's
		// request is neither cancelled nor is its state changed; only lastError is cleared.
		// onFinished runs only when cancelRequest reports a cancellation made now.
		cleared = true;
		boolean isSingle = isSingleRequest();
		if (cancelRequest(isSingle, !isSingle)) {
			onFinished();
		}
	}

	public boolean isSingleRequest() {
		return !(this instanceof ConsentOperation);
	}

	//Return true if end right at moment, return false if later
	public final boolean cancelRequest(boolean required, boolean quietCancel) {
		boolean result;
		REQ currentRequest = request;
		if (currentRequest instanceof Request) {
			if (required) {
				if (currentRequest instanceof ApiRequest) {
					ApiRequest apiRequest = (ApiRequest) currentRequest;
					boolean isCanceled = apiRequest.isCanceled();
					apiRequest.release();
					apiRequest.cancel();
					result = !isCanceled;
				}
				else {
					((Request) currentRequest).cancel();
					result = true;
				}
			}
			else {
				result = false;
			}
		}
		else {
			result = false;
		}

		if (!quietCancel) {
			state.setState(null, state.idle);
		}
		state.lastError = null;
		return result;
	}

	public final void logState() {
		// Debug output only, no effect on state
	}

	//</editor-fold>

	//<editor-fold desc="In Request Processing Chain">
	public boolean shouldStart(LifecycleOwner lifecycleOwner) {
		return true;
	}

	@CallSuper
	public void onAttach(LifecycleOwner lifecycleOwner) {
	}

	/**
	 * Runs when a new param starts the operation, before its request is built.
	 */
	@CallSuper
	public void onStart() {
	}

	/**
	 * The param is stored before onStart and before makeRequest triggers buildRequest, so
	 * buildRequest reads the new param. On the main thread the request is built and enqueued
	 * within this call.
	 */
	@CallSuper
	public void setParam(PARAM param) {
		this.param = param;
		onStart();
		state.setState(null, state.makeRequest);
	}

	public abstract REQ buildRequest();
	//</editor-fold>
}
