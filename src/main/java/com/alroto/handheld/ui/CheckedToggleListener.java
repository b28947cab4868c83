/*
 * Shows a snackbar on the owning DebugFragment naming the given label as toggled each time the
 * watched button changes state, whether it becomes checked or unchecked.
 */
package com.alroto.handheld.ui;

import android.widget.CompoundButton;

public final class CheckedToggleListener implements CompoundButton.OnCheckedChangeListener {
    public final String label;
    public final DebugFragment owner;

    public CheckedToggleListener(DebugFragment chipDemoFragmentOwner, String label) {
        this.owner = chipDemoFragmentOwner;
        this.label = label;
    }

    @Override
    public final void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        this.owner.showSnackbar(this.label + " Toggled", true, true);
    }
}
