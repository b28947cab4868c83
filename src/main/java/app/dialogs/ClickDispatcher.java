/*
 * Dispatches a click by an integer kind fixed at construction, casting target to the type that
 * kind expects, in the same way as ActionClickListener but with a different set of actions. For
 * the expired-download and low-storage dialogs it calls the opposite host method (download again,
 * try again), passing the content stored in the dialog's arguments. The other kinds dismiss
 * dialogs, report a modal click, hide a banner, open platform subscriptions, forward clicks to
 * player or navigation views, or toggle text. A target of the wrong type for its kind fails with a
 * ClassCastException when clicked.
 */
package app.dialogs;

import android.view.View;

import app.content.Content;
import dialogs.WelcomeDialog;
import app.sku.AccountViewModel;

import com.alroto.android.starzcommon.reporting.googleAnalytics.AnalyticsModal;
import com.alroto.android.starzcommon.util.ui.BaseDialogFragment;
import com.alroto.android.starzcommon.util.ui.ListenedFragment;
import com.alroto.handheld.reporting.GoogleAnalytics;
import com.alroto.handheld.ui.AddToListGridFragment;
import com.alroto.handheld.ui.BottomNavController;
import com.alroto.handheld.ui.CookiePreferencesFragment;
import com.alroto.handheld.ui.SubscriptionResumeFragment;
import com.alroto.handheld.ui.VideoPlayer;
import com.alroto.handheld.ui.view.HomeNavView;
import com.alroto.handheld.ui.view.PlayerToolbar;
import com.alroto.handheld.util.MoreTextController;
import com.alroto.handheld.util.ToolbarHelper;

public final class ClickDispatcher implements View.OnClickListener {
    /**
     * Values 0 to 12 select a case; anything else treats target as a ToolbarHelper and calls its
     * shareListener.
     */
    public final int kind;
    public final Object target;

    public ClickDispatcher(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onClick(View view) {
        switch (kind) {
            case 0: ((DownloadStateFragment) target).dismiss(); break;
            case 1: {
                ExpiredDownloadDialog dialog = (ExpiredDownloadDialog) target;
                BaseDialogFragment.DismissListener listener = dialog.listener;
                // A missing listener leaves the dialog open and sends nothing; the content is read
                // from the same argument key ActionClickListener uses for the remove action.
                if (listener != null) {
                    ((ExpiredDownloadDialog.ExpiredDownloadDialogHost) listener).onDownload((Content) dialog.getArguments().getParcelable("expired.content.id"));
                    dialog.stateSaved = true;
                    dialog.dismiss();
                }
                break;
            }
            case 2: {
                LowStorageDialog dialog = (LowStorageDialog) target;
                BaseDialogFragment.DismissListener listener = dialog.listener;
                if (listener != null) {
                    ((LowStorageDialog.LowStorageDialogContract) listener).onTryAgainRequested((Content) dialog.getArguments().getParcelable("low_storage.content.id"));
                    dialog.stateSaved = true;
                    dialog.dismiss();
                }
                break;
            }
            case 3: {
                WelcomeDialog p = (WelcomeDialog) target;
                // The button's current label is sent as the click value, so the analytics event
                // carries whatever text was shown on it.
                GoogleAnalytics.getInstance().sendModalClickEvent(AnalyticsModal.welcome, p.actionButton.getText().toString());
                p.dismiss();
                break;
            }
            case 4: ((WebDialog) target).dismiss(); break;
            case 5: ((AddToListGridFragment) target).refreshSelection(); break;
            case 6:
                // Hides this controller's banner view and sets the static disable flag.
                BottomNavController m = (BottomNavController) target;
                // The flag is static, so every BottomNavController in the process
                // shares it until it is reset.
                m.bannerView.setVisibility(View.GONE);
                BottomNavController.sNavBannerDisabled = true;
                break;
            case 7: {
                ListenedFragment fragment = (CookiePreferencesFragment) target;
                fragment.dismissSafely();
                break;
            }
            case 8:
                SubscriptionResumeFragment r = (SubscriptionResumeFragment) target;
                // Builds the view model from the fragment and its event handler and asks it to
                // open the platform subscriptions.
                AccountViewModel.obtain(r, r.eventHandler).perform(AccountViewModel.AuthAction.OPEN_PLATFORM_SUBSCRIPTIONS);
                break;
            case 9: VideoPlayer.handleControlClick((VideoPlayer) target, view); break;
            case 10: HomeNavView.forwardLoginClick((HomeNavView) target, view); break;
            case 11: {
                // Reaches through the binder to the toolbar's listener; a null listener makes the
                // click a no-op.
                PlayerToolbar.ToolbarListener listener = ((PlayerToolbar.Binder2) target).toolbar.listener;
                if (listener != null) {
                    listener.goToParentInfo();
                }
                break;
            }
            case 12: ((MoreTextController) target).toggleExpanded(); break;
            default: ((ToolbarHelper) target).shareListener.onShare(); break;
        }
    }
}
