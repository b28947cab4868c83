/*
 * Connects a confirm dialog's callbacks to the playback operation held for the dialog's lifecycle
 * owner. Dismissing the dialog or pressing its negative button detaches that owner's observers
 * from the operation state. The positive button advances the state through transition. Each
 * callback looks the operation up again and does nothing when the owner has none.
 */
package com.alroto.handheld.util;

import static com.alroto.handheld.util.HandheldUiUtils.getLifecycleOwner;

import app.dialogs.ConfirmDialog;

import com.alroto.android.starzcommon.operationhelper.OperationPlayback;
import com.alroto.android.starzcommon.operationhelper.OperationViewModel;
import com.alroto.android.starzcommon.util.ui.BaseDialogFragment;
import com.alroto.android.starzcommon.util.ui.ConfirmDialogFragment;

import java.util.Objects;

public final class PlaybackDialogListener implements ConfirmDialog.ConfirmDialogListener {
    @Override
    public void onDismiss(final ConfirmDialog baseDialogFragment) {

        // The operation comes from the view model scoped to the dialog's lifecycle owner, so it is
        // null when no playback operation was registered there.
        final OperationPlayback operation = OperationViewModel.getOperation(getLifecycleOwner(baseDialogFragment), OperationPlayback.class);
        Objects.toString(operation);
        Objects.toString(getLifecycleOwner(baseDialogFragment));
        if (operation != null) {
            // Only this owner's observers are removed, so observers tied to other owners keep
            // receiving state changes.
            operation.state.removeObservers(getLifecycleOwner(baseDialogFragment));
        }
    }

    @Override
    public void onNegativeButtonClicked(final ConfirmDialog confirmDialogFragment) {

        final OperationPlayback operation = OperationViewModel.getOperation(getLifecycleOwner(confirmDialogFragment), OperationPlayback.class);
        Objects.toString(operation);
        Objects.toString(getLifecycleOwner(confirmDialogFragment));
        if (operation != null) {
            operation.state.removeObservers(getLifecycleOwner(confirmDialogFragment));
        }
    }

    @Override
    public void onPositiveButtonClicked(final ConfirmDialog confirmDialogFragment) {

        final OperationPlayback operation = OperationViewModel.getOperation(getLifecycleOwner(confirmDialogFragment), OperationPlayback.class);
        Objects.toString(operation);
        Objects.toString(getLifecycleOwner(confirmDialogFragment));
        if (operation != null) {
            // The second argument is null here, while PlaybackDownloadListener passes the
            // candidate the user chose.
            operation.state.transition(true, null, getLifecycleOwner(confirmDialogFragment), true);
        }
    }
}
