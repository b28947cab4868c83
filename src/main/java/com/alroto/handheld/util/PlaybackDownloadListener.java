/*
 * Links the download bumper dialog to the playback operation of its lifecycle owner. Dismissal
 * removes the owner's observers from the operation state. Choosing a candidate feeds it into the
 * same transition call that PlaybackDialogListener's positive button makes. Both callbacks skip
 * the work when no playback operation is found.
 */
package com.alroto.handheld.util;

import static com.alroto.handheld.util.HandheldUiUtils.getLifecycleOwner;

import app.dialogs.DownloadBumperDialog;

import com.alroto.android.starzcommon.error.DownloadCodedError;
import com.alroto.android.starzcommon.operationhelper.OperationPlayback;
import com.alroto.android.starzcommon.operationhelper.OperationViewModel;
import com.alroto.android.starzcommon.util.ui.BaseDialogFragment;

import java.util.Objects;

public final class PlaybackDownloadListener implements DownloadBumperDialog.DownloadBumperCallback {

    @Override
    public void onDismiss(final DownloadBumperDialog dialog) {

        final OperationPlayback operation = OperationViewModel.getOperation(getLifecycleOwner(dialog), OperationPlayback.class);
        Objects.toString(operation);
        Objects.toString(getLifecycleOwner(dialog));
        if (operation != null) {
            operation.state.removeObservers(getLifecycleOwner(dialog));
        }
    }

    @Override
    public void onCandidateChosen(final DownloadBumperDialog downloadBumperDialog, final DownloadCodedError.Candidate candidate) {
        final OperationPlayback operation = OperationViewModel.getOperation(getLifecycleOwner(downloadBumperDialog), OperationPlayback.class);
        Objects.toString(operation);
        Objects.toString(getLifecycleOwner(downloadBumperDialog));
        Objects.toString(candidate);
        if (operation != null) {
            // Only the operation is null-checked, so the candidate is forwarded exactly as
            // received.
            operation.state.transition(true, candidate, getLifecycleOwner(downloadBumperDialog), true);
        }
    }
}
