/*
 * Turns operation state changes into actions on its BrowseFragment. A playback state first tries
 * to show an error dialog and starts the operation only if none was shown. The error-prompt state
 * cancels the operation. Any other state, after refreshing every BannerView row when it is idle,
 * starts the operation.
 */
package com.alroto.handheld.ui;

import androidx.lifecycle.Observer;

import com.alroto.android.starzcommon.operationhelper.OperationPlayback;
import com.alroto.android.starzcommon.operationhelper.OperationViewModel;
import com.alroto.handheld.ui.view.BannerView;
import com.alroto.handheld.util.HandheldUiUtils;

public final class OperationObserver implements Observer<OperationViewModel.State> {
    public final BrowseFragment fragment;

    public OperationObserver(BrowseFragment browseFragment) {
        this.fragment = browseFragment;
    }

    @Override
    public final void onChanged(OperationViewModel.State state) {
        OperationViewModel.OperationState operationState = state.owner;
        OperationViewModel viewModel = operationState.owner;
        BrowseFragment browseFragment = this.fragment;
        String logTag = browseFragment.logTag;
        viewModel.logState();
        if (operationState instanceof OperationPlayback.PlaybackState) {
            // The operation starts only when showOperationError returns false.
            if (!HandheldUiUtils.showOperationError((OperationPlayback.PlaybackState) operationState, browseFragment, true)) {
                operationState.start(browseFragment);
            }
        } else if (state == operationState.errorPromptNeeded) {
            operationState.cancel(browseFragment);
        } else {
            // Idle states refresh the banner rows before the operation starts again.
            if (state != operationState.success && state == operationState.idle) {
                for (int i = 0; i < browseFragment.recyclerView.getChildCount(); i++) {
                    if (browseFragment.recyclerView.getChildAt(i) instanceof BannerView) {
                        ((BannerView) browseFragment.recyclerView.getChildAt(i)).refresh();
                    }
                }
            }
            operationState.start(browseFragment);
        }
    }
}
