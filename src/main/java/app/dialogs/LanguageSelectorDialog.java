/*
 * Lists the app's available languages as radio buttons, preselecting English, and dismisses on
 * either close or done. onViewCreated fills languageGroup from LocaleManager.availableLanguages
 * and tags each button with its LanguageTag. Done also sets the done flag before dismissing.
 */
package app.dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.alroto.android.starzcommon.util.AppUtil;
import com.alroto.android.starzcommon.util.ui.BaseDialogFragment;
import com.alroto.starzplay.android.R;

import app.language.LanguageCode;
import app.player.LanguageTag;
import app.imageloading.LocaleManager;

import java.util.ArrayList;

public class LanguageSelectorDialog extends BaseDialogFragment<LanguageSelectorDialog, LanguageSelectorDialog.LanguageSelectorCallback> {

    public static final int DEFAULT_INDEX = 0;
    public RadioGroup languageGroup;
    /** Set by Done: the listener keeps the checked language; close leaves it unset. */
    public boolean done;


    @Override
    public final View createContentView(LayoutInflater inflater) {
        return inflater.inflate(R.layout.language_selector_dialog, null);
    }

    @Override
    public final int getBackgroundResId() {
        return android.R.color.transparent;
    }

    @Override
    public final void onViewCreated(View v, Bundle savedInState) {
        super.onViewCreated(v, savedInState);

        // Close and done both dismiss; the listener reads the checked button after Done only.
        v.findViewById(R.id.close).setOnClickListener(view -> dismiss());

        v.findViewById(R.id.done).setOnClickListener(view -> {
            done = true;
            dismiss();
        });

        TextView subtitle = (TextView) v.findViewById(R.id.subtitle);
        subtitle.setText(getString(R.string.looks_like_your_device_language, getString(com.leanplum.fcm.R.string.app_name).toUpperCase()));


        languageGroup = (RadioGroup) v.findViewById(R.id.rgb_languages);
        int i = 0;

        ArrayList<LanguageTag> availableLanguages = LocaleManager.availableLanguages();
        for (LanguageTag tag : availableLanguages) {
            final View v2;
            // A 1dp divider goes before every button except the first, so the group's children
            // alternate button, divider, button.
            if (languageGroup.getChildCount() > 0) {
                v2 = new View(getContext());
                ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, AppUtil.dpToPx(1.0F, getResources()));
                v2.setLayoutParams(layoutParams);
                v2.setBackgroundColor(getResources().getColor(R.color.c07_33));
                languageGroup.addView(v2);
            }

            LayoutInflater.from(getContext()).inflate(R.layout.language_settings_radio_btn, languageGroup);
            // Inflating with the group as parent attaches the button, so the last child is the one
            // just inflated.
            RadioButton radioButton = (RadioButton) languageGroup.getChildAt(languageGroup.getChildCount() - 1);
            radioButton.setText(tag.getOverrideOrTag());
            radioButton.setTag(tag);
            // Ids count only the buttons (0, 1, 2 and so on), not the dividers, so a button's id
            // equals its language's index in availableLanguages.
            radioButton.setId(i++);

            // English is matched by identity, either directly or through the tag's canonical form,
            // so a tag whose canonical form is English is also preselected. If no language
            // matches, no button starts checked.
            if (tag == LanguageCode.ENGLISH.tag || (tag.canonical() == LanguageCode.ENGLISH.tag)) {
                radioButton.setChecked(true);
            }
        }
    }


    public static interface LanguageSelectorCallback extends BaseDialogFragment.DismissListener<LanguageSelectorDialog> {
    }
}
