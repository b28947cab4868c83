package app.operation;

import androidx.lifecycle.Observer;

import app.activation.ActivationRequest;
import app.activation.UserDataManager;

import com.alroto.android.starzcommon.operationhelper.SessionOperation;

/**
 * Watches the user loaders for a {@link SessionOperation}: once the user info the operation
 * fetched after refreshing the account has loaded the operation succeeds, and a failed load of it
 * ends the operation with the error prompt. Results of the other loaders are ignored.
 */
public final class SessionObserver implements Observer<ActivationRequest.ActivationResult> {

    public final SessionOperation operation;
    /** Which step of the operation this observer serves; 0 is the user info fetch. */
    public final int step;

    public SessionObserver(SessionOperation operation, int step) {
        this.operation = operation;
        this.step = step;
    }

    @Override
    public void onChanged(ActivationRequest.ActivationResult result) {
        if (result == null || result.source != UserDataManager.getInstance().info) {
            return;
        }
        if (result.isFailed()) {
            operation.request = null;
            operation.state.transitionTo(result.error, operation.state.errorPromptNeeded);
        } else if (result.isComplete() && UserDataManager.getInstance().info.isLoaded()) {
            operation.request = null;
            operation.state.transitionTo(null, operation.state.success);
        }
    }
}
