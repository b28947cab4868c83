/*
 * Forwards each outcome of the download prompt dialog to the shared download manager's
 * showDownloadDialog. Only the positive button passes the "download" live data from the dialog's
 * parent fragment and a true flag; the negative button and dismissal both pass null and false.
 */
package com.alroto.handheld.util;

import app.dialogs.ConfirmDialog;

import com.alroto.android.starzcommon.operationhelper.OperationViewModel;
import com.alroto.android.starzcommon.util.ui.BaseDialogFragment;
import com.alroto.android.starzcommon.util.ui.ConfirmDialogFragment;

import app.download.DownloadManagerBase;

public final class DownloadPromptListener implements ConfirmDialog.ConfirmDialogListener {
    @Override
    public void onPositiveButtonClicked(ConfirmDialog dialog) {
        DownloadManagerBase.instance.showDownloadDialog(dialog.getParentFragment(), OperationViewModel.resolveLiveData(dialog.getParentFragment(), "download"), true);
    }

    @Override
    public void onNegativeButtonClicked(ConfirmDialog dialog) {
        DownloadManagerBase.instance.showDownloadDialog(dialog.getParentFragment(), null, false);
    }

    @Override
    public void onDismiss(ConfirmDialog dialog) {
        DownloadManagerBase.instance.showDownloadDialog(dialog.getParentFragment(), null, false);
    }
}
