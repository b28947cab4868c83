/*
 * Re-applies the browse screen's toolbar through BaseActivity.adjustToolbar, with a tag that names
 * the caller: the editorial full-list tag for mode 0, the show-all tag for any other mode. The
 * host activity must be a BaseActivity.
 */
package com.alroto.handheld.ui;

import com.alroto.handheld.BaseActivity;

public final class ToolbarAdjustRunnable implements Runnable {

	public final int mode;
	public final BrowseFragment fragment;

	public ToolbarAdjustRunnable(BrowseFragment fragment, int mode) {
		this.mode = mode;
		this.fragment = fragment;
	}

	@Override
	public void run() {
		switch (mode) {
			case 0: ((BaseActivity) fragment.getActivity()).adjustToolbar("BlockList-EditorialonFullListOpen", false);  break;
			default: ((BaseActivity) fragment.getActivity()).adjustToolbar("BlockList-showAllClickListener", false); break;
		}
	}
}
