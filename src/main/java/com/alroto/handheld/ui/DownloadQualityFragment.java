/*
 * Lets the user pick low or high download quality, stored as the boolean "islow". onCreateView
 * selects the button with the same rule ApplicationSettingsFragment uses for its label. Each
 * change in the radio group writes the preference. onDestroy writes the current choice, but only
 * while no data-saver setting exists.
 */
package com.alroto.handheld.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.fragment.app.Fragment;

import com.alroto.android.starzcommon.reporting.googleAnalytics.AnalyticsScreen;
import com.alroto.android.starzcommon.reporting.googleAnalytics.BaseGoogleAnalytics;
import com.alroto.android.starzcommon.reporting.tealium.EventStreamScreen;
import com.alroto.android.starzcommon.util.AppUtil;
import com.alroto.handheld.MiscActivity;
import com.alroto.handheld.reporting.EventStream;
import com.alroto.starzplay.android.R;

import app.imageloading.PreferencesHelper;

public class DownloadQualityFragment extends Fragment implements RadioGroup.OnCheckedChangeListener, MiscActivity.FragmentIdProvider {
    public RadioButton lowQualityButton;
    public RadioButton highQualityButton;

    public DownloadQualityFragment() {
        AppUtil.describeObject(this);
    }

    @Override
    public final int getFragmentId() {
        return 114;
    }

    @Override
    public final void onCheckedChanged(RadioGroup radioGroup, int i) {
        // The second argument is the newly checked id; ids other than the two buttons are ignored.
        if (i == this.lowQualityButton.getId()) {
            PreferencesHelper.putBoolean2(getActivity(), "com.alroto.mobile.settings.dq.islow", true);
        } else if (i == this.highQualityButton.getId()) {
            PreferencesHelper.putBoolean2(getActivity(), "com.alroto.mobile.settings.dq.islow", false);
        }
    }

    @Override
    public final View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        View inflate = layoutInflater.inflate(R.layout.download_quality_fragment, viewGroup, false);
        ((RadioGroup) inflate.findViewById(R.id.dq_radio_group)).setOnCheckedChangeListener(this);
        this.lowQualityButton = (RadioButton) inflate.findViewById(R.id.lq_btn);
        this.highQualityButton = (RadioButton) inflate.findViewById(R.id.hq_btn);
        View findViewById = inflate.findViewById(R.id.application_settings_button);
        // The settings button is hidden when SettingsFragment.canShowSettingsButton returns false
        // for this fragment.
        if (!SettingsFragment.canShowSettingsButton(this)) {
            findViewById.setVisibility(View.GONE);
        }
        // Low is checked when no data-saver setting exists or islow is true; high only when the
        // setting exists and islow is false.
        if (!PreferencesHelper.hasDataSaverSetting(getActivity()) || PreferencesHelper.getBoolean2(getActivity(), "com.alroto.mobile.settings.dq.islow", true)) {
            this.lowQualityButton.setChecked(true);
            this.highQualityButton.setChecked(false);
        } else {
            this.lowQualityButton.setChecked(false);
            this.highQualityButton.setChecked(true);
        }
        return inflate;
    }

    @Override
    public final void onDestroy() {
        // Reads lowQualityButton, so onCreateView must have run. The write happens only when no
        // data-saver setting exists.
        if (!PreferencesHelper.hasDataSaverSetting(getActivity())) {
            PreferencesHelper.putBoolean2(getActivity(), "com.alroto.mobile.settings.dq.islow", this.lowQualityButton.isChecked());
        }
        super.onDestroy();
    }

    @Override
    public final void onResume() {
        super.onResume();
        EventStream.getInstance().sendViewedScreenEvent(EventStreamScreen.application_preferences);
        BaseGoogleAnalytics.getInstance().sendScreenViewEvent(AnalyticsScreen.application_preferences, false);
    }
}
