/*
 * Routes a click to one of several actions chosen by an integer kind, casting the stored target to
 * the type that kind expects. The caller fixes the pairing of kind and target when it builds the
 * listener, so a mismatched target fails with a ClassCastException only at click time. Kinds 1 and
 * 2 pass the dialog's stored content to its host and then dismiss. The other kinds dismiss a
 * dialog, report and dismiss, open a page, forward the click, or press back.
 */
package app.dialogs;

import android.view.View;

import androidx.fragment.app.Fragment;

import app.activation.LoaderRegistry;
import app.content.Content;

import com.alroto.android.starzcommon.reporting.firebase.BaseFirebase;
import com.alroto.android.starzcommon.util.ui.BaseDialogFragment;
import com.alroto.handheld.ui.SettingsListFragment;
import com.alroto.handheld.ui.view.HomeNavView;
import com.alroto.handheld.util.ToolbarHelper;

public final class ActionClickListener implements View.OnClickListener {
    /**
     * Selects the branch in onClick; any value outside 0 to 6 falls to the default, which treats
     * target as a ToolbarHelper and presses back on its activity.
     */
    public final int kind;
    // The object the click is forwarded to (its fragment/view).
    public final Object target;

    public ActionClickListener(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onClick(View v) {
        switch (kind) {
            case 0: ((DownloadStateFragment) target).dismiss(); break;
            case 1: {
                ExpiredDownloadDialog dialog = (ExpiredDownloadDialog) target;
                BaseDialogFragment.DismissListener listener = dialog.listener;
                // The host is reached through the dialog's DismissListener field, so it must
                // implement ExpiredDownloadDialogHost; with no listener the click does nothing and
                // the dialog stays open.
                if (listener != null) {
                    ((ExpiredDownloadDialog.ExpiredDownloadDialogHost) listener).onRemove((Content) dialog.getArguments().getParcelable("expired.content.id"));
                    dialog.stateSaved = true;
                    dialog.dismiss();
                }
                break;
            }
            case 2: {
                LowStorageDialog dialog = (LowStorageDialog) target;
                BaseDialogFragment.DismissListener listener = dialog.listener;
                if (listener != null) {
                    ((LowStorageDialog.LowStorageDialogContract) listener).onDeleteRequested((Content) dialog.getArguments().getParcelable("low_storage.content.id"));
                    dialog.stateSaved = true;
                    dialog.dismiss();
                }
                break;
            }
            case 3: {
                PurchaseSelectorFragment f = (PurchaseSelectorFragment) target;
                // The close event is sent before dismissing.
                BaseFirebase.getInstance().sendPurchaseSelectorCloseEvent();
                f.dismiss();
                break;
            }
            case 4: ((WebDialog) target).dismiss(); break;
            case 5: {
                Fragment fragment = (SettingsListFragment) target;
                // The URL comes from LoaderRegistry, and the WebDialog is shown from the settings
                // fragment's activity.
                WebDialog.show(LoaderRegistry.getImpressumUrl(), fragment.getActivity(), false);
                break;
            }
            case 6: HomeNavView.forwardLoginClick((HomeNavView) target, v); break;
            default: ((ToolbarHelper) target).activity.onBackPressed(); break;
        }
    }
}
