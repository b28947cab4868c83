/*
 * Handles checked changes for debug switches, where which chooses the action. A value of 0 stores
 * the new checked state as a boolean preference, and any other value only shows a "Video Options
 * Changed" snackbar.
 */
package com.alroto.handheld.ui;

import android.content.Context;
import android.widget.CompoundButton;

import app.imageloading.PreferencesHelper;

public final class SettingsCheckedListener2 implements CompoundButton.OnCheckedChangeListener {
    public final int which;
    public final DebugFragment fragment;

    public SettingsCheckedListener2(DebugFragment object, int n) {
        this.which = n;
        this.fragment = object;
    }

    @Override
    public final void onCheckedChanged(CompoundButton button, boolean bl) {
        switch (this.which) {
            case 0: {
                Context context = this.fragment.getContext();
                // The switch's new state is written as it is, and no snackbar is shown on this
                // path.
                PreferencesHelper.putBoolean2(context, "com.alroto.mobile.debug.logging.ga360", bl);
                return;
            }
            default: {
                this.fragment.showSnackbar("Video Options Changed", true, true);
                return;
            }
        }
    }
}
