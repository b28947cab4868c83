/*
 * Switch listener for debug flags, where the index fixed at construction picks what a toggle does.
 * Only index 2 stores state, writing the checked value to the default preferences under the
 * bad-space key; the other cases just show a snackbar.
 */
package com.alroto.handheld.ui;

import android.preference.PreferenceManager;
import android.widget.CompoundButton;

import com.alroto.android.starzcommon.util.AppUtil;

public final class DebugFlagListener implements CompoundButton.OnCheckedChangeListener {
    public final DebugFragment fragment;
    public final int index;

    public DebugFlagListener(DebugFragment fragment, int index) {
        this.index = index;
        this.fragment = fragment;
    }

    @Override
    public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        int index = this.index;
        DebugFragment fragment = this.fragment;
        // Any index other than 0 to 3, such as 4 or -1, falls through to the ratings prompt
        // message.
        switch (index) {
            case 0:
                fragment.showSnackbar("Reset Tooltip", true, true);
                return;
            case 1:
                fragment.showSnackbar("Force Show Welcome Screen " + isChecked, true, true);
                return;
            case 2:
                // commit() writes synchronously on the click thread, so the value is stored before
                // the snackbar reports it; this is also the one case passing false for both
                // snackbar flags.
                PreferenceManager.getDefaultSharedPreferences(AppUtil.appContext).edit()
                        .putBoolean("download_simulate_bad_space", isChecked).commit();
                fragment.showSnackbar("Bad Space Simulate Set " + isChecked, false, false);
                return;
            case 3:
                fragment.showSnackbar("Video Options Changed", true, true);
                return;
            default:
                fragment.showSnackbar("Ratings Prompt", true, true);
                return;
        }
    }
}
