/*
 * Dismissing the dialog calls transition on the state of the playback operation found under the
 * dialog's lifecycle owner, with TRUE and no extra value. PinInputListener makes the same call
 * with a phone number. Without an operation, nothing happens.
 */
package com.alroto.handheld.util;

import com.alroto.android.starzcommon.operationhelper.OperationPlayback;
import com.alroto.android.starzcommon.operationhelper.OperationViewModel;
import com.alroto.android.starzcommon.util.ui.BaseDialogFragment;

import app.dialogs.DrawableDialog;

public final class PlaybackResumeListener implements DrawableDialog.DrawableDialogHost {
    @Override
    public void onDismiss(DrawableDialog dialog) {
        OperationPlayback operation = OperationViewModel.getOperation(HandheldUiUtils.getLifecycleOwner(dialog), OperationPlayback.class);
        if (operation != null) {
            operation.state.transition(Boolean.TRUE, null, HandheldUiUtils.getLifecycleOwner(dialog), true);
        }
    }
}
