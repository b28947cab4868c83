/*
 * Exposes a host's FilterDrawer and lets callers register or remove a FilterHost listener on it.
 */
package com.alroto.handheld.ui;

import com.alroto.handheld.util.FilterDrawer;

public interface FilterDrawerHost {
    FilterDrawer getFilterDrawer();

    void setFilterDrawerListener(FilterDrawer.FilterHost filterHost);

    void unsetFilterDrawerListener(FilterDrawer.FilterHost filterHost);
}
