/*
 * Supplies the still-watching layout to the ConfirmDialogFragment base class and declares its
 * listener type.
 */
package app.dialogs;

import android.view.LayoutInflater;
import android.view.View;

import com.alroto.android.starzcommon.util.ui.ConfirmDialogFragment;
import com.alroto.starzplay.android.R;

public class StillWatchingDialog extends ConfirmDialogFragment<StillWatchingDialog, StillWatchingDialog.Listener>
{
    @Override
    public final View createContentView(LayoutInflater layoutInflater)
    {
        // attachToRoot is false, since no root view is passed here.
        return layoutInflater.inflate(R.layout.still_watching_dialog, null, false);
    }

    public interface Listener extends ConfirmDialogFragment.ConfirmDialogListener<StillWatchingDialog>
    {
    }
}
