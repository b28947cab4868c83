/*
 * Click handler that checks a given chip inside one of the two chip groups of a DebugFragment, so
 * tapping the chip selects it in that group.
 */
package com.alroto.handheld.ui;

import android.view.View;

import com.google.android.material.chip.Chip;

public final class ChipClickListener2 implements View.OnClickListener {
    public final int kind;
    public final DebugFragment owner;
    public final Chip tag;

    public ChipClickListener2(DebugFragment debugFragment, Chip chip, int kind) {
        this.kind = kind;
        this.owner = debugFragment;
        this.tag = chip;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        int kind = this.kind;
        Chip chip = this.tag;
        DebugFragment debugFragment = this.owner;
        // kind 0 checks the chip in campaignGroup; any other value, not just 1, checks it in
        // environmentsGroup, each time by the chip's view id.
        switch (kind) {
            case 0:
                debugFragment.campaignGroup.check(chip.getId());
                return;
            default:
                debugFragment.environmentsGroup.check(chip.getId());
                return;
        }
    }
}
