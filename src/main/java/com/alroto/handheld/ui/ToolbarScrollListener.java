/*
 * Switches the detail screen's toolbar between a transparent look and a solid titled look as the
 * app bar's vertical offset crosses the fragment's top inset, then refreshes the activity's
 * toolbar.
 */
package com.alroto.handheld.ui;

import com.google.android.material.appbar.AppBarLayout;
import com.alroto.android.starzcommon.util.AppUtil;
import com.alroto.handheld.ContentDetailActivity;
import com.alroto.starzplay.android.R;

public final class ToolbarScrollListener implements AppBarLayout.OnOffsetChangedListener {
    /**
     * Detail fragment whose toolbar fields are rewritten on each crossing.
     */
    public final BaseDetailFragment owner;

    public ToolbarScrollListener(BaseDetailFragment contentDetailFragment) {
        this.owner = contentDetailFragment;
    }

    @Override
    public final void onOffsetChanged(AppBarLayout appBarLayout, int i) {
        BaseDetailFragment contentDetailFragment = this.owner;
        // enabled marks the transparent state, so each mode is applied once per crossing. For
        // example, with an inset of -100, an offset of -150 while enabled switches to solid, and
        // -50 while not enabled switches back. An offset exactly equal to the inset changes
        // nothing.
        if (i >= contentDetailFragment.getTopInset() || !contentDetailFragment.enabled) {
            // Changes are applied only while the fragment's lifecycle is ready, so offsets
            // reported after detach are ignored.
            if (i > contentDetailFragment.getTopInset() && !contentDetailFragment.enabled && AppUtil.isLifecycleReady(contentDetailFragment, false)) {
                contentDetailFragment.toolbarExtra = Boolean.FALSE;
                contentDetailFragment.backgroundColorRes = android.R.color.transparent;
                contentDetailFragment.toolbarBackground = 0;
                contentDetailFragment.toolbarTitle = null;
                contentDetailFragment.enabled = true;
                ((ContentDetailActivity) contentDetailFragment.getActivity()).getToolbarBuilder().refresh();
                // The extra flag is cleared right after the refresh, so it is non-null only while
                // the toolbar rebuilds.
                contentDetailFragment.toolbarExtra = null;
                return;
            }
            return;
        }
        if (AppUtil.isLifecycleReady(contentDetailFragment, false)) {
            contentDetailFragment.toolbarExtra = Boolean.TRUE;
            contentDetailFragment.backgroundColorRes = R.color.toolbar_color;
            contentDetailFragment.toolbarBackground = R.drawable.toolbar_header_background;
            // The solid toolbar shows the content name as its title; the transparent one clears
            // it.
            contentDetailFragment.toolbarTitle = contentDetailFragment.getContentName();
            contentDetailFragment.enabled = false;
            ((ContentDetailActivity) contentDetailFragment.getActivity()).getToolbarBuilder().refresh();
            contentDetailFragment.toolbarExtra = null;
        }
    }
}
