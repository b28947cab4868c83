/*
 * Connects the PIN dialog to the playback operation registered under the dialog's lifecycle owner,
 * which HandheldUiUtils.getLifecycleOwner resolves from the parent fragment or activity.
 * Requesting a reminder calls transition on the operation's state with TRUE and the entered phone
 * number, while dismissing the dialog cancels the operation. When no operation is found, neither
 * does anything.
 */
package com.alroto.handheld.util;

import com.alroto.android.starzcommon.operationhelper.OperationPlayback;
import com.alroto.android.starzcommon.operationhelper.OperationViewModel;
import com.alroto.android.starzcommon.util.ui.BaseDialogFragment;

import app.dialogs.ForgotPinDialog;

public final class PinInputListener implements ForgotPinDialog.ForgotPinDialogListener {


    @Override
    public void onReminderRequested(ForgotPinDialog dialog, String phone) {
        OperationPlayback operation = OperationViewModel.getOperation(HandheldUiUtils.getLifecycleOwner(dialog), OperationPlayback.class);

        if (operation != null) {
            operation.state.transition(Boolean.TRUE, phone, HandheldUiUtils.getLifecycleOwner(dialog), true);
        }
    }

    @Override
    public void onDismiss(BaseDialogFragment dialog) {
        OperationPlayback operation = OperationViewModel.getOperation(HandheldUiUtils.getLifecycleOwner((ForgotPinDialog)dialog), OperationPlayback.class);

        if (operation != null) {
            operation.state.cancel(HandheldUiUtils.getLifecycleOwner((ForgotPinDialog)dialog));
        }
    }
}
