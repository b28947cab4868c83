/*
 * Switches the detail screen's toolbar as the scroll view passes the fragment's header offset.
 * Scrolling below the offset sets the toolbar's colour and series title and refreshes it once;
 * scrolling back above resets it once. isLoading and pendingLoad act as paired flags, so each
 * change runs once per crossing.
 */
package com.alroto.handheld.ui;

import android.view.ViewTreeObserver;
import android.widget.ScrollView;

import com.alroto.android.starzcommon.util.AppUtil;
import com.alroto.handheld.ContentDetailActivity;
import com.alroto.starzplay.android.R;

public final class ToolbarScrollListener2 implements ViewTreeObserver.OnScrollChangedListener {
    public final ExtraDetailsFragment fragment;
    public final ScrollView scrollView;

    public ToolbarScrollListener2(ExtraDetailsFragment object, ScrollView scrollView) {
        this.fragment = object;
        this.scrollView = scrollView;
    }

    @Override
    public final void onScrollChanged() {
        int n = this.scrollView.getScrollY();
		ExtraDetailsFragment fragment = this.fragment;
        int n2 = fragment.headerOffset;
        // With an offset of 300, a scroll to 301 runs this branch once, and later scrolls skip it
        // because isLoading is now true. A scroll of exactly 300 matches neither branch.
        if (n > n2 && !fragment.isLoading) {
            fragment.isLoading = true;
            fragment.pendingLoad = false;
            // The flags flip even when the lifecycle is not ready, so the toolbar then stays
            // unchanged until the view scrolls back above the offset.
            if (AppUtil.isLifecycleReady(fragment, false)) {
                fragment.toolbarShown = Boolean.TRUE;
                fragment.toolbarColor = R.color.toolbar_color;
                fragment.toolbarTitle = fragment.seriesContent.title;
				((ContentDetailActivity)fragment.getActivity()).getToolbarBuilder().refresh();
                fragment.toolbarShown = null;
            }
            return;
        }
        if (n < n2 && !fragment.pendingLoad) {
            fragment.pendingLoad = true;
            fragment.isLoading = false;
            // Flipping the flags first lets the next downward crossing fill the toolbar again.
            ExtraDetailsFragment.resetToolbar(fragment);
        }
    }
}
