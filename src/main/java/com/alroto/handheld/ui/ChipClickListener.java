/*
 * Click listener that selects its chip in the owner's countries group, so tapping a chip checks it
 * by id.
 */
package com.alroto.handheld.ui;

import android.view.View;

import com.google.android.material.chip.Chip;

public final class ChipClickListener implements View.OnClickListener {

    public final DebugFragment owner;
    public final Chip chip;

    public ChipClickListener(DebugFragment owner, Chip chip) {
        this.owner = owner;
        this.chip = chip;
    }

    @Override
    public final void onClick(View v) {
        owner.countriesGroup.check(chip.getId());
    }
}
