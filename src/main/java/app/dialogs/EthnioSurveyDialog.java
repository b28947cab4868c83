package app.dialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.alroto.android.starzcommon.util.ui.ConfirmDialogFragment;
import com.alroto.starzplay.android.R;

import java.util.HashSet;
import java.util.Set;

import app.imageloading.PreferencesHelper;

/**
 * Confirm dialog for a survey; on dismissal it records the survey id so the survey is known to
 * have been shown.
 */
public class EthnioSurveyDialog extends ConfirmDialogFragment<EthnioSurveyDialog, EthnioSurveyDialog.EthnioSurveyDialogHost> {
    public TextView subtitleView;
    public String subtitle;
    public static final int defaultIndex = 0;
    public String surveyId;

    public interface EthnioSurveyDialogHost extends ConfirmDialogFragment.ConfirmDialogListener<EthnioSurveyDialog> {
    }

    // region BaseDialogFragment

    @Override
    public View createContentView(LayoutInflater layoutInflater) {
        View contentView = layoutInflater.inflate(R.layout.ethnio_dialog, null, false);
        return contentView;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // The survey id is recorded on every dismissal, whichever button closed the dialog.
        Context context = this.getContext();
        String surveyId = this.surveyId;
        // remember the surveys already shown
        String str = "com.alroto.mobile.listEthnioSurvey";
        // The same string is both the preferences name and the key. A missing set reads as an
        // empty set.
        Set<String> stringSet = PreferencesHelper.getPrefs(context, str).getStringSet(str, new HashSet());
        // add returns false for an id already stored, so the preferences are written only when the
        // id is new.
        if (stringSet.add(surveyId)) {
            PreferencesHelper.putStringSet2(context, str, stringSet);
        }
        super.onDismiss(dialog);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        subtitleView = view.findViewById(R.id.dialog_subtitle);
        subtitle = getArguments().getString("arg_subtitle");
        surveyId = getArguments().getString("survey_id");
        // The subtitle is shown only when both the view and the "arg_subtitle" argument exist;
        // otherwise the layout's visibility is kept.
        if (subtitleView != null && subtitle != null) {
            subtitleView.setText(subtitle);
            subtitleView.setVisibility(View.VISIBLE);
        }
    }

    // endregion
}
