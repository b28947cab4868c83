/*
 * Maps sub-settings ids 112 to 115 to their fragments and toolbar titles, with 112, application
 * settings, as the default index and 111 as this screen's own id. Both lookups return null for any
 * other id.
 */
package com.alroto.handheld.ui;

import androidx.fragment.app.Fragment;

import com.alroto.starzplay.android.R;

public class SettingsTabsFragment extends SubsettingsContainerFragment {
    @Override
    public final Fragment createSubFragment(int index) {
        switch (index) {
            case 112:
                return new ApplicationSettingsFragment();
            case 113:
                return new CellularPlaybackFragment();
            case 114:
                return new DownloadQualityFragment();
            case 115:
                return new LanguageSettingsFragment();
            default:
                return null;
        }
    }

    @Override
    public final int getDefaultIndex() {
        return 112;
    }

    @Override
    public final int getFragmentId() {
        return 111;
    }

    @Override
    public final String getToolbarTitle(int index) {
        switch (index) {
            case 112:
                return getString(R.string.application_settings);
            case 113:
                return getString(R.string.cellular_playback);
            case 114:
                return getString(R.string.download_quality);
            case 115:
                return getString(R.string.preferred_language);
            default:
                return null;
        }
    }

    /**
     * Returns true only while the given fragment is ApplicationSettingsFragment; the other three
     * pages get false.
     */
    @Override
    public final boolean shouldHandleBack(Fragment fragment) {
        return fragment instanceof ApplicationSettingsFragment;
    }
}
