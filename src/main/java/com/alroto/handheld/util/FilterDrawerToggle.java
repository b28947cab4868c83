/*
 * Drawer listener bound to one FilterDrawer that reports analytics on open and applies filters on
 * close. Both callbacks act only for the view with the filter_drawer id. On close it rebuilds the
 * selection key, and only when that key differs ignoring case from appliedFilterKey does it store
 * the new key, send an applied-filter event and pass the drawer to the host.
 */
package com.alroto.handheld.util;

import android.app.Activity;
import android.view.View;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.drawerlayout.widget.DrawerLayout;

import com.alroto.android.starzcommon.reporting.tealium.EventStreamScreen;
import com.alroto.handheld.reporting.EventStream;
import com.alroto.handheld.ui.ViewAllFragment;
import com.alroto.starzplay.android.R;

public final class FilterDrawerToggle extends ActionBarDrawerToggle {
    public final FilterDrawer filterDrawer;

    public FilterDrawerToggle(FilterDrawer filterDrawer, Activity activity, DrawerLayout drawerLayout) {
        super(activity, drawerLayout, R.string.filter_drawer_open, R.string.filter_drawer_close);
        this.filterDrawer = filterDrawer;
    }

    // Drawer opened
    @Override
    public final void onDrawerOpened(View view) {
        super.onDrawerOpened(view);
        // Other drawers sharing the layout are ignored by id check.
        if (view.getId() == R.id.filter_drawer) {
            EventStream.getInstance().sendViewedScreenEvent(EventStreamScreen.view_all_filter_drawer);
        }
    }

    // Drawer closed: applies the filters when the selection changed since the last apply
    @Override
    public final void onDrawerClosed(View view) {
        super.onDrawerClosed(view);
        if (view.getId() == R.id.filter_drawer) {
            FilterDrawer filterDrawer = this.filterDrawer;
            // With no host nothing is applied and the key stays unchanged, so the first close
            // after a host is set still applies.
            if (filterDrawer.filterHost != null) {
                boolean isApplied = true;
                // Example: a stored key and a rebuilt key differing only in letter case count as
                // equal, so nothing is re-sent.
                if (filterDrawer.appliedFilterKey != null && filterDrawer.appliedFilterKey.equalsIgnoreCase(filterDrawer.buildAppliedKey())) {
                    isApplied = false;
                }
                if (isApplied) {
                    // The key is stored before the event and host call, so closing again without
                    // changes does nothing; the host must be a ViewAllFragment for the cast that
                    // follows.
                    filterDrawer.appliedFilterKey = filterDrawer.buildAppliedKey();
                    EventStream.getInstance().sendAppliedFilterEvent(filterDrawer.selectedContentType, filterDrawer.selectedReleaseYears, filterDrawer.selectedRuntimes);
                    ((ViewAllFragment) filterDrawer.filterHost).applyFilter(filterDrawer);
                }
            }
        }
    }
}
