/*
 * Relays the download tier dialog's outcome to the shared download manager's onTierSelected, each
 * time with the dialog's parent fragment and the "download" live data resolved from it. A chosen
 * tier is passed as given, while dismissing or cancelling the dialog both pass a null tier, so the
 * manager receives the same call for either.
 */
package com.alroto.handheld.util;

import app.content.DownloadItem;
import app.dialogs.DownloadTierDialog;

import com.alroto.android.starzcommon.operationhelper.OperationViewModel;
import com.alroto.android.starzcommon.util.ui.BaseDialogFragment;

import app.download.DownloadManagerBase;

public final class DownloadSelectionListener implements DownloadTierDialog.Listener {
    @Override
    public void onTierSelected(DownloadTierDialog dialog, DownloadItem.DownloadTier tier) {
        DownloadManagerBase.instance.onTierSelected(dialog.getParentFragment(), OperationViewModel.resolveLiveData(dialog.getParentFragment(), "download"), tier);
    }

    @Override
    public void onDismiss(DownloadTierDialog dialog) {
        DownloadManagerBase.instance.onTierSelected(dialog.getParentFragment(), OperationViewModel.resolveLiveData(dialog.getParentFragment(), "download"), null);
    }

    @Override
    public void onCancelled(DownloadTierDialog dialog) {
        DownloadManagerBase.instance.onTierSelected(dialog.getParentFragment(), OperationViewModel.resolveLiveData(dialog.getParentFragment(), "download"), null);
    }
}
