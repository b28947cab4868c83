/*
 * Confirm dialog that must sit inside a ForgotPinDialog. onCreateView finds that dialog from the
 * parent fragment, or from the activity when there is no parent, and makes it the listener.
 * getProfileName supplies a display name from the current user account.
 */
package app.dialogs;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.alroto.android.starzcommon.util.AppUtil;
import com.alroto.android.starzcommon.util.ui.ConfirmDialogFragment;

import app.activation.UserDataManager;
import app.content.UserAccount;

public class ProfileNameDialog extends ConfirmDialogFragment<ProfileNameDialog, ProfileNameDialog.ProfileNameDialogHost> {
    public static final int defaultIndex = 0;

    public interface ProfileNameDialogHost extends ConfirmDialogFragment.ConfirmDialogListener<ProfileNameDialog> {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        ForgotPinDialog parent = AppUtil.findFragmentOfType(getParentFragment() == null ? getActivity() : getParentFragment(), ForgotPinDialog.class);
        // Throws if a listener was already set or if no ForgotPinDialog is found, so the dialog
        // cannot be shown from any other host.
        if (listener != null || parent == null) {
            throw new RuntimeException("DEV ERROR " + listener + " , " + parent);
        }
        this.listener = parent;
        return view;
    }


    public static String getProfileName() {
        UserAccount account = UserDataManager.getInstance().info.getData().getAccount();
        // Uses the account email as the name; a null account or an empty email gives "Unknown".
        String name = account == null ? null : account.getEmail();
        if (TextUtils.isEmpty(name)) name = "Unknown";
        return name;
    }
}
