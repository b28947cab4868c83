/*
 * Lets a BrowseFragment restart its previews, passing null, whenever a listened fragment is
 * dismissed; which fragment was dismissed is ignored.
 */
package com.alroto.handheld.ui;

import com.alroto.android.starzcommon.util.ui.ListenedFragment;

public final class DialogDismissListener implements ListenedFragment.DismissListener {
    public final BrowseFragment owner;

    public DialogDismissListener(BrowseFragment object) {
        this.owner = object;
    }

    @Override
    public final void onDismiss(ListenedFragment fragment) {
        this.owner.resumePreviews(null);
    }
}
