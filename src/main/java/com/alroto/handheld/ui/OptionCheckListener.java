/*
 * Shows a snackbar on the owning DebugFragment when a button toggles: type 0 gives the free-only
 * browsing message, and any other type gives the video options message. The new checked state is
 * ignored.
 */
package com.alroto.handheld.ui;

import android.widget.CompoundButton;

public final class OptionCheckListener implements CompoundButton.OnCheckedChangeListener {
    public final int type;
    public final DebugFragment owner;

    public OptionCheckListener(DebugFragment owner, int type) {
        this.type = type;
        this.owner = owner;
    }

    @Override
    public final void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        switch (this.type) {
            case 0:
                this.owner.showSnackbar("Browse Shows Free Only", true, true);

                return;
            default:
                this.owner.showSnackbar("Video Options Changed", true, true);
        }
    }

}
