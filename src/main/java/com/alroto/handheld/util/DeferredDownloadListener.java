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
    public void onDismiss(com.alroto.android.starzcommon.util.ui.BaseDialogFragment dialog) {
        DrawableDialog deferredDialog = (DrawableDialog)dialog;
        final DownloadManagerBase instance = DownloadManagerBase.instance;
        Fragment parentFragment = deferredDialog.getParentFragment();
        androidx.lifecycle.r_2 liveData = OperationViewModel.resolveLiveData(deferredDialog.getParentFragment(), "download");
        // Flags are reset before adding "DeferredDownload", so only flags set after this call
        // count toward being settled.
        instance.initUtilityFlags();
        instance.utilityFlags.add("DeferredDownload");
        // Starts the pending download once all utility flags are settled.
        if (instance.allUtilityFlagsSettled()) {
            Content item = instance.pendingTierItem;
            // Starts only when the precondition check returns 3 for the pending item.
            if (item != null && instance.checkDownloadPreconditions(item, parentFragment, null, false) == 3) {
                instance.startOperation(parentFragment, instance.pendingTierItem, liveData);
            }
        }
    }
}
