package app.ui.listeners;

import android.app.Activity;
import android.view.View;

import com.alroto.android.starzcommon.StarzCommonNav;
import com.alroto.handheld.BaseActivity;
import com.alroto.handheld.ProfileActivity;
import com.alroto.handheld.ui.CreateAccountBaseFragment;
import com.alroto.handheld.ui.MoreFragment;
import com.alroto.handheld.util.HandheldUiUtils;
import com.alroto.handheld.util.ToolbarHelper;

import app.activation.LoaderRegistry;
import app.dialogs.DownloadStateFragment;
import app.dialogs.ExpiredDownloadDialog;
import app.dialogs.OfflineDialog;

/**
 * One click listener for several screens; kind picks the screen the target is and the action:
 * 3 watch a finished download now, 4 cancel the expired-download dialog (its host is told), 6 open the imprint page,
 * 8 the login prompt of account creation, 9 the profile icon of the more screen, 11 the sign-up
 * button of the toolbar. Any other kind does nothing.
 */
public final class CancelClickListener implements View.OnClickListener {
    public final int kind;
    public final Object target;

    public CancelClickListener(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onClick(View view) {
        switch (this.kind) {
            case 3: {
                // Without a listener the dialog stays open, as with the other download actions.
                DownloadStateFragment dialog = (DownloadStateFragment) this.target;
                DownloadStateFragment.DownloadStateCallbacks listener = dialog.listener;
                if (listener != null) {
                    listener.onDownloadContentChosen(dialog.content);
                    dialog.stateSaved = true;
                    dialog.dismiss();
                }
                return;
            }
            case 4: {
                ExpiredDownloadDialog dialog = (ExpiredDownloadDialog) this.target;
                ExpiredDownloadDialog.ExpiredDownloadDialogHost listener = dialog.listener;
                if (listener != null) {
                    listener.onCancel();
                    dialog.stateSaved = true;
                }
                dialog.dismiss();
                return;
            }
            case 6: {
                OfflineDialog dialog = (OfflineDialog) this.target;
                HandheldUiUtils.openUrl(dialog.getActivity(), LoaderRegistry.getImpressumUrl());
                return;
            }
            case 8:
                StarzCommonNav.launchFlow(((CreateAccountBaseFragment) this.target).getActivity(), 2);
                return;
            case 9: {
                Activity activity = ((MoreFragment) this.target).getActivity();
                ProfileActivity.launchMe(activity, ProfileActivity.MODE_PROFILE_SELECT,
                        activity instanceof BaseActivity ? ((BaseActivity) activity).getNavigator() : null);
                return;
            }
            case 11:
                StarzCommonNav.launchFlow(((ToolbarHelper) this.target).activity, 1);
                return;
            default:
                return;
        }
    }
}
