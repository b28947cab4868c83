/*
 * Shows the application settings screen. onCreateView sets the two switches and the description
 * labels from stored preferences, and hides the cellular row without a SIM card and the language
 * row with fewer than two languages. onClick saves each switch on tap and sends taps on the
 * cellular, download quality and language rows to the parent SettingsTabsFragment as sub-setting
 * ids. Each resume reports a screen view.
 */
package com.alroto.handheld.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;

import com.alroto.android.starzcommon.reporting.googleAnalytics.AnalyticsScreen;
import com.alroto.android.starzcommon.reporting.googleAnalytics.BaseGoogleAnalytics;
import com.alroto.android.starzcommon.reporting.tealium.EventStreamScreen;
import com.alroto.android.starzcommon.util.AppUtil;
import com.alroto.handheld.MiscActivity;
import com.alroto.handheld.reporting.EventStream;
import com.alroto.starzplay.android.R;

import app.imageloading.LocaleManager;
import app.imageloading.PreferencesHelper;

public class ApplicationSettingsFragment extends Fragment implements View.OnClickListener, MiscActivity.FragmentIdProvider {
    public View cellularPlaybackButton;
    public View downloadQualityButton;
    /**
     * These views stay null until onCreateView runs, and onClick reads the ids of all five.
     */
    public SwitchCompat pushNotificationsToggle = null;
    public SwitchCompat autoplayToggle = null;
    public View preferredLangButton = null;

    public ApplicationSettingsFragment() {
        AppUtil.describeObject(this);
    }

    @Override
    public final int getFragmentId() {
        return 112;
    }

    @Override
    public final void onClick(View view) {
        // Row taps open sub-settings 113, 114 and 115, and the parent fragment must be a
        // SettingsTabsFragment. 114 is the id DownloadQualityFragment returns from getFragmentId.
        if (view.getId() == this.cellularPlaybackButton.getId()) {
            ((SettingsTabsFragment) getParentFragment()).showSubsetting(113, true);
        } else if (view.getId() == this.downloadQualityButton.getId()) {
            ((SettingsTabsFragment) getParentFragment()).showSubsetting(114, true);
        } else if (view.getId() == this.autoplayToggle.getId()) {
            // Switches use click listeners, so a value is saved only on a user tap, after the
            // switch has already flipped. The setChecked calls in onCreateView do not save
            // anything.
            PreferencesHelper.putBoolean2(getContext(), "com.alroto.mobile.settings.autoplay.browsing", this.autoplayToggle.isChecked());
        } else if (view.getId() == this.preferredLangButton.getId()) {
            ((SettingsTabsFragment) getParentFragment()).showSubsetting(115, true);
        } else if (view.getId() == this.pushNotificationsToggle.getId()) {
            PreferencesHelper.putBoolean2(getContext(), "com.alroto.mobile.settings.push.notifications", this.pushNotificationsToggle.isChecked());
        }
    }

    @Override
    public final View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        View inflate = layoutInflater.inflate(R.layout.application_settings, viewGroup, false);
        this.autoplayToggle = (SwitchCompat) inflate.findViewById(R.id.autoplay_browse_toggle);
        this.pushNotificationsToggle = (SwitchCompat) inflate.findViewById(R.id.push_notifications_toggle);
        // Both switches read as on when no value is stored.
        this.autoplayToggle.setChecked(PreferencesHelper.getBoolean2(getContext(), "com.alroto.mobile.settings.autoplay.browsing", true));
        this.autoplayToggle.setOnClickListener(this);
        this.pushNotificationsToggle.setChecked(PreferencesHelper.getBoolean2(getContext(), "com.alroto.mobile.settings.push.notifications", true));
        this.pushNotificationsToggle.setOnClickListener(this);
        this.cellularPlaybackButton = inflate.findViewById(R.id.cellular_playback_btn);
        this.cellularPlaybackButton.setOnClickListener(this);
        // Without a SIM card the cellular option is hidden; otherwise its description
        // shows the current Wi-Fi-only setting.
        if (AppUtil.hasSimCard()) {
            TextView textView = (TextView) inflate.findViewById(R.id.cellular_playback_desc_tv);
            if (PreferencesHelper.isWifiOnly(getActivity())) {
                textView.setText(R.string.wifi_only);
            } else {
                textView.setText(R.string.cellular_or_wifi);
            }
        } else {
            this.cellularPlaybackButton.setVisibility(View.GONE);
        }
        this.downloadQualityButton = inflate.findViewById(R.id.download_quality_btn);
        this.downloadQualityButton.setOnClickListener(this);
        TextView textView2 = (TextView) inflate.findViewById(R.id.download_quality_desc_tv);
        // The label reads medium when no data-saver setting exists or when islow is true (the
        // default). It reads high only when the setting exists and islow is false.
        // DownloadQualityFragment picks its radio button by the same rule.
        if (!PreferencesHelper.hasDataSaverSetting(getContext()) || PreferencesHelper.getBoolean2(getContext(), "com.alroto.mobile.settings.dq.islow", true)) {
            textView2.setText(R.string.medium_quality);
        } else {
            textView2.setText(R.string.high_quality);
        }
        // With one or zero languages, the whole language container is hidden.
        if (LocaleManager.availableLanguages().size() > 1) {
            ((TextView) inflate.findViewById(R.id.preferred_app_lang_desc_tv)).setText(LocaleManager.instance.getSelectedLanguage().getOverrideOrTag());
        } else {
            inflate.findViewById(R.id.language_container).setVisibility(View.GONE);
        }
        // The listener is attached even when the language container is hidden.
        this.preferredLangButton = inflate.findViewById(R.id.preferred_app_lang_btn);
        this.preferredLangButton.setOnClickListener(this);
        return inflate;
    }

    @Override
    public final void onResume() {
        super.onResume();
        // Reports the same screen as DownloadQualityFragment.
        EventStream.getInstance().sendViewedScreenEvent(EventStreamScreen.application_preferences);
        BaseGoogleAnalytics.getInstance().sendScreenViewEvent(AnalyticsScreen.application_preferences, false);
    }
}
