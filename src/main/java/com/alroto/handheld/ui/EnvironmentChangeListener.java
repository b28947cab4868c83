/*
 * Debug chip listener that shows a snackbar, runs DebugFragment.uncheckAll on the environments
 * group, and then marks the newly checked chip as selected.
 */
package com.alroto.handheld.ui;

import com.google.android.material.chip.ChipGroup;

public final class EnvironmentChangeListener implements ChipGroup.OnCheckedChangeListener {

public final DebugFragment fragment;

public EnvironmentChangeListener(DebugFragment fragment) {
	this.fragment = fragment;
}

@Override
public void onCheckedChanged(ChipGroup group, int id) {
	//noinspection ConstantConditions
	fragment.showSnackbar("Environment Updated", true, true);
	DebugFragment.uncheckAll(fragment.environmentsGroup);
	fragment.environmentsGroup.findViewById(id).setSelected(true);
}
}
