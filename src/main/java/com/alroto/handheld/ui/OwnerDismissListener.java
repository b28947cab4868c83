/*
 * Reacts to a ContentSelectDialog being dismissed by resuming the previews of the BrowseFragment
 * given at construction, passing null to resumePreviews; the dialog argument is not used.
 */
package com.alroto.handheld.ui;

import com.alroto.android.starzcommon.util.ui.BaseDialogFragment;
import com.alroto.handheld.dialog.ContentSelectDialog;

public final class OwnerDismissListener implements ContentSelectDialog.ContentSelectListener {
    public final BrowseFragment owner;

    public OwnerDismissListener(BrowseFragment browseFragment) {
        this.owner = browseFragment;
    }

    @Override // com.alroto.android.starzcommon.util.ui.BaseDialogFragment.DismissListener
    public final void onDismiss(ContentSelectDialog baseDialogFragment) {
        this.owner.resumePreviews(null);
    }
}
