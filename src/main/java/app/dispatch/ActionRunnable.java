package app.dispatch;

import app.activation.AppSession;

import com.alroto.android.starzcommon.reporting.googleAnalytics.BaseGoogleAnalytics;
import com.alroto.handheld.BaseActivity;
import com.alroto.handheld.ui.DebugSettingsFragment;
import com.alroto.handheld.ui.SettingsFragment;

/**
 * A deferred action of the app, posted to run later. kind picks the action and target is cast to
 * match; a target of the wrong type fails with ClassCastException when run.
 */
public final class ActionRunnable implements Runnable {
    public final int kind;
    public final Object target;

    public ActionRunnable(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 13: {
                // The delay of a held analytics event ran out: it is sent now.
                BaseGoogleAnalytics.flushDelayedEvent((BaseGoogleAnalytics) target);
                break;
            }

            case 14: {
                // The welcome grid is in place: the toolbar becomes the grid's own (its Skip), as
                // after the welcome dialog.
                BaseActivity.callWelcomeDialogDismissed((BaseActivity) target);
                break;
            }

            case 16: {
                // The cast app id changed: the session is cleared so the next start uses it.
                DebugSettingsFragment fragment = (DebugSettingsFragment) target;
                AppSession.setSessionFlag(fragment.getActivity(), Boolean.FALSE);
                break;
            }

            case 17: {
                // A settings section was opened: the toolbar shows its title once it is in place.
                ((SettingsFragment) target).updateToolbar();
                break;
            }

            default:
                throw new IllegalArgumentException("Unknown action " + kind);
        }
    }
}
