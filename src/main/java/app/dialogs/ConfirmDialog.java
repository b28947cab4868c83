/*
 * Confirmation dialog whose only addition to ConfirmDialogFragment is a full-screen flag, stored
 * in the fragment arguments and read back when the content view is built. showConfirm is the
 * shortcut that uses the CONFIRM action.
 */
package app.dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import com.alroto.android.starzcommon.util.ui.BaseDialogFragment;
import com.alroto.android.starzcommon.util.ui.ConfirmDialogFragment;
import com.alroto.starzplay.android.R;

public class ConfirmDialog extends ConfirmDialogFragment<ConfirmDialog, ConfirmDialog.ConfirmDialogListener>
{
    public interface ConfirmDialogListener extends ConfirmDialogFragment.ConfirmDialogListener<ConfirmDialog>{}

    public static void showConfirm(androidx.lifecycle.LifecycleOwner lifecycleOwner,
                                   String title, String message,
                                   String yes, String no, boolean fullScreen)
    {
        showConfirmWithAction(title, message, yes, no, "CONFIRM", lifecycleOwner, fullScreen);
    }

    public static void showConfirmWithAction(String title, String message,
                                             String yes, String no, final String action,
                                             androidx.lifecycle.LifecycleOwner lifecycleOwner, boolean fullScreen)
    {
        final ConfirmDialogFragment confirmDialog =
                ConfirmDialogFragment.newInstance(ConfirmDialog.class, ConfirmDialog.ConfirmDialogListener.class,
                        title, message, yes, no);

        // The flag lives in the arguments bundle created by newInstance, so it is still there when
        // the fragment is recreated and createContentView reads it again.
        final Bundle bundle = confirmDialog.getArguments();
        bundle.putBoolean("fullScreen", fullScreen);

        BaseDialogFragment.show(confirmDialog, action, lifecycleOwner, null);
    }

    @Override
    public View createContentView(LayoutInflater inflater)
    {
        final boolean fullScreen = getArguments().getBoolean("fullScreen", false);
        // A missing flag defaults to false, which picks the popup layout. True picks the
        // full-screen confirm_dialog layout.
        return !fullScreen? inflater.inflate(R.layout.confirm_dialog_popup, null, false) : inflater.inflate(R.layout.confirm_dialog, null, false);
    }
}
