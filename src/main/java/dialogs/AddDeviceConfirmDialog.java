package dialogs;

import com.alroto.android.starzcommon.util.ui.ConfirmDialogFragment;

/**
 * Asks whether to add the TV device whose code came in a deep link. The link travels in the
 * dialog's arguments; the host's Listener submits the code on the positive button.
 */
public class AddDeviceConfirmDialog extends ConfirmDialogFragment<AddDeviceConfirmDialog, AddDeviceConfirmDialog.Listener> {

    public AddDeviceConfirmDialog() {
    }

    public interface Listener extends ConfirmDialogFragment.ConfirmDialogListener<AddDeviceConfirmDialog> {
    }
}
