/*
 * Builds a radio button for each language LocaleManager reports, with thin dividers between them,
 * and checks the one matching the selected language. When a button becomes checked, its
 * LanguageTag is passed to LocaleManager.setLanguage.
 */
package com.alroto.handheld.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.alroto.android.starzcommon.util.AppUtil;
import com.alroto.handheld.MiscActivity;
import com.alroto.starzplay.android.R;

import app.imageloading.LocaleManager;
import app.player.LanguageTag;

public class LanguageSettingsFragment extends Fragment implements CompoundButton.OnCheckedChangeListener, MiscActivity.FragmentIdProvider {

    public LanguageSettingsFragment() {
        AppUtil.describeObject(this);
    }

    @Override
    public int getFragmentId() {
        return 115;
    }

    /* (non-Javadoc)
     * @see android.widget.CompoundButton$OnCheckedChangeListener#onCheckedChanged(android.widget.CompoundButton, boolean)
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // only care about the checked ones.
        if ( isChecked ) {
            // Unchecking events are skipped, and each button's tag holds the LanguageTag set in
            // onCreateView.
            LocaleManager.instance.setLanguage((LanguageTag)buttonView.getTag(), true);
        }
    }

    /*
     * (non-Javadoc)
     * @see android.app.Fragment#onCreateView(android.view.LayoutInflater,
     *      android.view.ViewGroup, android.os.Bundle)
     */
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.language_settings_fragment, null);

        TextView tv = root.findViewById(R.id.subtitle);
        // The subtitle is formatted with the app name in upper case.
        tv.setText(getString(R.string.select_a_default_language, getString(com.leanplum.fcm.R.string.app_name).toUpperCase()));

        ViewGroup languagesGroup = root.findViewById(R.id.rgb_languages);

        int count = 0;
        for (LanguageTag tag : LocaleManager.instance.availableLanguages()) {
            // add divider.
            if (languagesGroup.getChildCount() > 0) {
                View divider = new View(getContext());
                divider.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, AppUtil.dpToPx(1.0F, getResources())));
                divider.setBackgroundColor(getResources().getColor(R.color.c07_33));
                languagesGroup.addView(divider);
            }

            // Inflating with a parent attaches the button to the group, so the new button is read
            // back as the group's last child.
            inflater.inflate(R.layout.language_settings_radio_btn, languagesGroup);
            RadioButton button = (RadioButton) languagesGroup.getChildAt(languagesGroup.getChildCount() - 1);
            button.setText(tag.getOverrideOrTag());
            button.setTag(tag);
            // Buttons get ids 0, 1, 2 and so on, in the order the languages are listed.
            button.setId(count++);
            // The listener is attached before setChecked, so checking the current language at
            // creation also calls setLanguage with that same tag.
            button.setOnCheckedChangeListener(this);
            if ( LocaleManager.instance.getSelectedLanguage().equals(tag) ) {
                button.setChecked(true);
            }
        }

        final View appSettingsButton = root.findViewById(R.id.application_settings_button);
        if(!SettingsFragment.canShowSettingsButton(this)) {
            appSettingsButton.setVisibility(View.GONE);
        }

        return root;
    }
}
