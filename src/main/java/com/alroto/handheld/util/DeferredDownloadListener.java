package com.alroto.handheld.util;

import androidx.fragment.app.Fragment;

import app.content.Content;
import app.dialogs.DrawableDialog;

import com.alroto.android.starzcommon.operationhelper.OperationViewModel;

import app.download.DownloadManagerBase;

/**
 * On dismissal, records the deferred-download flag and may start the pending tier download.
 */
public final class DeferredDownloadListener implements DrawableDialog.DrawableDialogHost {
    @Override
    public void onDismiss(DrawableDialog dialog) {
        final DownloadManagerBase instance = DownloadManagerBase.instance;
        Fragment parentFragment = dialog.getParentFragment();
        androidx.lifecycle.Observer liveData = OperationViewModel.resolveLiveData(dialog.getParentFragment(), "download");
        // Acknowledging the no-space dialog balances the "DeferredDownload" flag added when it
        // was shown.
        instance.shownFlags.add("DeferredDownload");
        // Starts the pending download once all dialog flags are settled.
        if (instance.allFlagsSettled()) {
            Content item = instance.pendingTierItem;
            // Starts only when the precondition check returns 3 for the pending item.
            if (item != null && instance.checkDownloadPreconditions(item, parentFragment, null, false) == 3) {
                instance.startOperation(parentFragment, instance.pendingTierItem, liveData);
            }
        }
    }
}
