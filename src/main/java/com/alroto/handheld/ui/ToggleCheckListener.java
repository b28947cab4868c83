package com.alroto.handheld.ui;

import android.widget.CompoundButton;

import com.google.android.material.chip.Chip;

/**
 * One listener for several targets, chosen by mode. Modes 0, 1 and 2 need a DebugFragment target,
 * and any other mode needs a Chip; a mismatch throws ClassCastException.
 */
public final class ToggleCheckListener implements CompoundButton.OnCheckedChangeListener {

    public final Object target;
    public final int mode;

    public ToggleCheckListener(int mode, Object target) {
        this.mode = mode;
        this.target = target;
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        switch (mode) {
            // When the chip has a selection holder, d runs only if the add or remove reported a
            // change. The chip's own listener is then called with the same arguments.
            default: {
                final Chip chip = (Chip) this.target;
                // This branch is the checked-change forwarder of material 1.7+ Chip internals (its
                // selection host and its own listener field). Material 1.4.0 has neither, and there
                // Chip.setChecked tells its ChipGroup itself and CompoundButton calls the listener
                // set with setOnCheckedChangeListener directly, so nothing is left to forward here.
                // The app uses modes 0-2 only.
                // final q8.h_2.a_2<Chip> selectionHost = chip.j;
                // if (selectionHost != null) {
                //     final q8.b_2 selection = ((q8.a_2) (Object) selectionHost).a;
                //     boolean changed = isChecked ? selection.a(chip) : selection.e(chip, selection.e);
                //     if (changed) {
                //         selection.d();
                //     }
                // }
                // final CompoundButton.OnCheckedChangeListener listener = chip.i;
                // if (listener != null) {
                //     listener.onCheckedChanged(compoundButton, isChecked);
                // }
                break;
            }

            case 2: {
                DebugFragment fragment = (DebugFragment) this.target;
                fragment.showSnackbar("Gdpr Options Changed", true, true);
                break;
            }

            case 1: {
                DebugFragment fragment = (DebugFragment) this.target;
                fragment.showSnackbar("Video Options Changed", true, true);
                break;
            }

            case 0: {
                DebugFragment fragment = (DebugFragment) this.target;
                fragment.showSnackbar("Country Updated", true, true);
                break;
            }
        }
    }
}
