package dispatch;

import androidx.lifecycle.Observer;

import app.dialogs.DrawableDialog;
import app.network.ErrorUtils;
import app.sku.AccountViewModel;

import com.alroto.android.starzcommon.util.AppUtil;
import com.alroto.android.starzcommon.util.ui.WaitIndicator;
import com.alroto.handheld.ui.SubscriptionResumeFragment;

/**
 * Observer of the account model's events for a screen that does not observe them itself. kind
 * picks the screen, and target must be of the type that kind casts to. kind 1:
 * SubscriptionResumeFragment, whose resume button asks the model to open the platform's
 * subscription management (the model opens the store's subscriptions page). Kinds not listed do
 * nothing.
 */
public final class EventHandler implements Observer<AccountViewModel.AuthEvent> {
    public final int kind;
    public final Object target;

    public EventHandler(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void onChanged(AccountViewModel.AuthEvent event) {
        switch (kind) {
            case 1: {
                SubscriptionResumeFragment fragment = (SubscriptionResumeFragment) target;
                AccountViewModel.AuthState state = event.getOwner();
                // Events arriving while the screen is not ready are acknowledged and dropped.
                if (AppUtil.isLifecycleReady(fragment, false)) {
                    if (event == state.getWaitState()) {
                        if (fragment.getActivity() instanceof WaitIndicator)
                            ((WaitIndicator) fragment.getActivity()).showWait();
                    } else {
                        if (fragment.getActivity() instanceof WaitIndicator)
                            ((WaitIndicator) fragment.getActivity()).hideWait();
                        if (event == state.getErrorState()) {
                            String message = ErrorUtils.withCorrelationId(state.getError(), state.describeError(fragment.getResources()));
                            DrawableDialog.showErrorDialog(ErrorUtils.getNetworkProblemMessage(state.getError(), fragment.getResources()), message, fragment);
                            state.resetError();
                        }
                    }
                }
                state.onHandled(fragment);
                break;
            }
            default:
                break;
        }
    }
}
