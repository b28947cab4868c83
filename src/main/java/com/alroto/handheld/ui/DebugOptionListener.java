/*
 * Switch listener for debug options that mirrors DebugFlagListener with different messages: the
 * constructor index picks the action, and only index 2 persists anything, storing the checked
 * value under the bad-battery key in the default preferences.
 */
package com.alroto.handheld.ui;

import android.preference.PreferenceManager;
import android.widget.CompoundButton;

import com.alroto.android.starzcommon.util.AppUtil;

public final class DebugOptionListener implements CompoundButton.OnCheckedChangeListener {
    public final DebugFragment fragment;
    public final int index;

    public DebugOptionListener(DebugFragment fragment, int index) {
        this.index = index;
        this.fragment = fragment;
    }

    @Override
    public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        int index = this.index;
        DebugFragment fragment = this.fragment;
        // Indexes outside 0 to 3 all land on the reset rating message.
        switch (index) {
            case 0:
                fragment.showSnackbar("SFT Restore", true, true);
                return;
            case 1:
                fragment.showSnackbar("Force Stop", true, true);
                return;
            case 2:
                PreferenceManager.getDefaultSharedPreferences(AppUtil.appContext).edit()
                        .putBoolean("download_simulate_bad_battery", isChecked).commit();
                // Unlike the other cases, this snackbar gets false for both flags and includes the
                // new checked value.
                fragment.showSnackbar("Bad Battery Simulate Set " + isChecked, false, false);
                return;
            case 3:
                fragment.showSnackbar("Video Options Changed", true, true);
                return;
            default:
                fragment.showSnackbar("Reset Rating", true, true);
                return;
        }
    }
}
