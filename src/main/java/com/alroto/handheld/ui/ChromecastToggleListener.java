/*
 * Reacts to a chip group's checked change by showing a snackbar, clearing the fragment's
 * chromecastGroup through DebugFragment.uncheckAll, and then marking the newly checked chip's view
 * as selected.
 */
package com.alroto.handheld.ui;

import com.google.android.material.chip.ChipGroup;

public final class ChromecastToggleListener implements ChipGroup.OnCheckedChangeListener {

    public final DebugFragment fragment;

    public ChromecastToggleListener(DebugFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onCheckedChanged(ChipGroup group, int checkedId) {
        DebugFragment debugFragment = fragment;
        debugFragment.showSnackbar("Chromecast Toggled", true, true);
        DebugFragment.uncheckAll(debugFragment.chromecastGroup);
        debugFragment.chromecastGroup.findViewById(checkedId).setSelected(true);
    }
}
