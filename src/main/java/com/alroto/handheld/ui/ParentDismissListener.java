/*
 * Resumes the browse fragment's previews when a view-all fragment is dismissed.
 */
package com.alroto.handheld.ui;

import com.alroto.android.starzcommon.util.ui.ListenedFragment;

public final class ParentDismissListener implements ViewAllFragment.ViewAllCallback {
    public final BrowseFragment parentFragment;

    public ParentDismissListener(BrowseFragment parentFragment) {
        this.parentFragment = parentFragment;
    }

    @Override
    public void onDismiss(ViewAllFragment parentFragment) {
        // The parameter shadows the field, so "this." is what selects the stored BrowseFragment.
        this.parentFragment.resumePreviews(null);
    }
}
