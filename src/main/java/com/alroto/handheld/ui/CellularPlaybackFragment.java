/*
 * Settings screen where two radio buttons choose between wifi-only playback and playback over
 * cellular and wifi. Each choice is written through PreferencesHelper. onCreateView wires the
 * radio group to this fragment and checks the button that matches the stored preference, and
 * onResume reports the screen view.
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

public class CellularPlaybackFragment extends Fragment implements RadioGroup.OnCheckedChangeListener, MiscActivity.FragmentIdProvider {
	public RadioButton cellButton;
	public RadioButton wifiButton;

    public CellularPlaybackFragment() {
        AppUtil.describeObject(this);
    }

	@Override
	public int getFragmentId() {
		// Fixed id reported to MiscActivity through FragmentIdProvider.
		return 113;
	}

	/*
	 * (non-Javadoc)
	 * @see android.widget.RadioGroup$OnCheckedChangeListener#onCheckedChanged(android.widget.RadioGroup, int)
	 */
	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		// Ids other than the two buttons are ignored.
		if ( checkedId == R.id.cell_btn ) {
			applyWifiOnly(false);
		} else if ( checkedId == R.id.wifi_btn ) {
			applyWifiOnly(true);
		}
	}

	/*
	 * (non-Javadoc)
	 * @see android.app.Fragment#onCreateView(android.view.LayoutInflater, android.view.ViewGroup, android.os.Bundle)
	 */
	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		View result = inflater.inflate(R.layout.cellular_playback_fragment, container, false);

		// radio button
		RadioGroup options = result.findViewById(R.id.playback_rg);
		// The listener is attached before the initial applyWifiOnly. Checking the stored button
		// therefore calls back into applyWifiOnly once with the same value; the second setChecked
		// changes nothing, so the callbacks stop there.
		options.setOnCheckedChangeListener(this);

		// buttons
		cellButton = result.findViewById(R.id.cell_btn);
		wifiButton = result.findViewById(R.id.wifi_btn);

		// apply current option
		applyWifiOnly(PreferencesHelper.isWifiOnly(getActivity()));
		
		// hide the settings button when it can't be shown
		final View appSettingsButton = result.findViewById(R.id.application_settings_button);
        // The settings button is hidden when SettingsFragment reports it cannot be shown.
        if(!SettingsFragment.canShowSettingsButton(this)) {
            appSettingsButton.setVisibility(View.GONE);
        }

		return result;
	}
	
	/** applies wifi only configuration. updates local radio buttons and properties.
	 * @param wifiOnly true for wifi only, false for cellular and wifi.
	 */
	public final void applyWifiOnly(final boolean wifiOnly) {
		if ( wifiOnly ) {
			wifiButton.setChecked(true);
		} else {
			cellButton.setChecked(true);
		}

		// The preference is written on every call, including the initial one from onCreateView.
		PreferencesHelper.setWifiOnly(getActivity(), wifiOnly);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// reporting
		EventStream.getInstance().sendViewedScreenEvent(EventStreamScreen.application_preferences);
        // The same screen is reported to both the event stream and Google Analytics on every
        // resume.
        BaseGoogleAnalytics.getInstance().sendScreenViewEvent(AnalyticsScreen.application_preferences, false);
	}
}
