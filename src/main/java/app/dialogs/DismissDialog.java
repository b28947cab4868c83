/*
 * Info dialog whose dismissal passes straight to the base class; its contract adds nothing beyond
 * the base dismiss listener.
 */
package app.dialogs;

import android.content.DialogInterface;

import com.alroto.android.starzcommon.util.ui.BaseDialogFragment;
import com.alroto.android.starzcommon.util.ui.InfoDialogFragment;

public class DismissDialog extends InfoDialogFragment<DismissDialog, DismissDialog.DismissDialogContract> {

    @Override
    public final void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
    }

    public interface DismissDialogContract extends BaseDialogFragment.DismissListener<DismissDialog> { }
}
