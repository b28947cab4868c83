/*
 * When an editorial detail view is dismissed, restarts previews in the browse fragment by calling
 * resumePreviews with null.
 */
package com.alroto.handheld.ui;

import com.alroto.android.starzcommon.util.ui.ListenedFragment;

public final class RefreshOnDismissListener implements EditorialDetailFragment.EditorialDetailHost {
	public final BrowseFragment fragment;
	
	public RefreshOnDismissListener(BrowseFragment fragment) {
		this.fragment = fragment;
	}
	
	@Override
	public void onDismiss(EditorialDetailFragment dismissed) {
		
		fragment.resumePreviews(null);
	}
}
