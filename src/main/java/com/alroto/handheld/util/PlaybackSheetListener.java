/*
 * Routes the network playback dialog's three outcomes to transitionWithRetry on the lifecycle
 * owner's playback operation. The outcome is a three-state Boolean: null for dismissal, FALSE for
 * the negative button and TRUE for the positive button. Unlike the other playback listeners,
 * dismissal here does not remove observers but still drives the state. If the owner has no
 * playback operation, nothing happens.
 */
package com.alroto.handheld.util;

import static com.alroto.handheld.util.HandheldUiUtils.getLifecycleOwner;

import app.dialogs.PlaybackNetworkDialog;

import com.alroto.android.starzcommon.operationhelper.OperationPlayback;
import com.alroto.android.starzcommon.operationhelper.OperationViewModel;
import com.alroto.android.starzcommon.util.ui.BaseDialogFragment;

import java.util.Objects;

public final class PlaybackSheetListener implements PlaybackNetworkDialog.PlaybackNetworkDialogListener {
    @Override
    public void onDismiss(final PlaybackNetworkDialog dialog) {

        final OperationPlayback operation = OperationViewModel.getOperation(getLifecycleOwner(dialog), OperationPlayback.class);
        Objects.toString(operation);
        Objects.toString(getLifecycleOwner(dialog));
        if (operation != null) {
            // Dismissal passes null rather than FALSE, so this call stays distinguishable from a
            // negative click.
            operation.state.transitionWithRetry(null, getLifecycleOwner(dialog));
        }
    }

    @Override
    public void onNegativeClicked(final PlaybackNetworkDialog playbackNetworkDialog) {
        final OperationPlayback operation = OperationViewModel.getOperation(getLifecycleOwner(playbackNetworkDialog), OperationPlayback.class);
        Objects.toString(operation);
        Objects.toString(getLifecycleOwner(playbackNetworkDialog));
        if (operation != null) {
            operation.state.transitionWithRetry(Boolean.FALSE, getLifecycleOwner(playbackNetworkDialog));
        }
    }

    @Override
    public void onPositiveClicked(final PlaybackNetworkDialog playbackNetworkDialog) {
        final OperationPlayback operation = OperationViewModel.getOperation(getLifecycleOwner(playbackNetworkDialog), OperationPlayback.class);
        Objects.toString(operation);
        Objects.toString(playbackNetworkDialog.getActivity());
        if (operation != null) {
            // The lookup and the transition both use the dialog's lifecycle owner, whatever the
            // preceding line reads.
            operation.state.transitionWithRetry(Boolean.TRUE, getLifecycleOwner(playbackNetworkDialog));
        }
    }
}
