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
        switch (index) {
            case 0:
                int i = DebugFragment.DEFAULT_VALUE;
                fragment.showSnackbar("Reset Tooltip", true, true);
                return;
            case 1:
                int i2 = DebugFragment.DEFAULT_VALUE;
                fragment.showSnackbar("Force Show Welcome Screen " + isChecked, true, true);
                return;
            case 2:
                int i3 = DebugFragment.DEFAULT_VALUE;
                PreferenceManager.getDefaultSharedPreferences(AppUtil.appContext).edit()
                        .putBoolean("download_simulate_bad_space", isChecked).commit();
                fragment.showSnackbar("Bad Space Simulate Set " + isChecked, false, false);
                return;
            case 3:
                int i4 = DebugFragment.DEFAULT_VALUE;
                fragment.showSnackbar("Video Options Changed", true, true);
                return;
            default:
                int i5 = DebugFragment.DEFAULT_VALUE;
                fragment.showSnackbar("Ratings Prompt", true, true);
                return;
        }
    }
}
