/*
 * Offers an in-app survey to authenticated users, one survey id at a time. show checks its
 * preconditions, reads the survey id from the partner properties and skips any id already stored
 * in a preference string set. It then asks the survey service whether the survey is active, and
 * only a true reply opens the confirm dialog through showDialog. The survey id travels in the
 * fragment arguments: onViewCreated reads it back and onDismiss adds it to the stored set, so any
 * dismissal marks that survey as shown.
 */
package app.dialogs;

import app.network2.RequestQueueManager;
import app.network2.SurveyRequest;
import com.alroto.android.starzcommon.util.AppUtil;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.alroto.android.starzcommon.util.ui.ConfirmDialogFragment;
import com.alroto.starzplay.android.R;

import java.util.HashSet;
import java.util.Set;

import androidx.fragment.app.FragmentActivity;

import app.activation.AuthManager;
import app.activation.LoaderRegistry;
import app.content.NameValuePair;
import app.imageloading.PreferencesHelper;
import com.alroto.android.starzcommon.util.ui.BaseDialogFragment;

public class EthnioSurveyDialog extends ConfirmDialogFragment<EthnioSurveyDialog, EthnioSurveyDialog.EthnioSurveyDialogHost> {
    /**
     * Subtitle view and its text, both taken in onViewCreated from the layout and the
     * "arg_subtitle" argument.
     */
    public TextView subtitleView;
    public String subtitle;
    public static final int defaultIndex = 0;
    /**
     * Read from the "survey_id" argument in onViewCreated; onDismiss stores this value in the set
     * of shown surveys.
     */
    public String surveyId;

    public interface EthnioSurveyDialogHost extends ConfirmDialogFragment.ConfirmDialogListener<EthnioSurveyDialog> {
    }

    /**
     * Shows the survey dialog for an authenticated user when the partner properties name a survey
     * ("homeScreenSurveyID") that was not shown before (the ids recorded in onDismiss).
     */
    public static void show(FragmentActivity activity, Resources res, EthnioSurveyDialogHost host) {
        if (activity == null || res == null || !AuthManager.getInstance().isAuthenticated()) {
            return;
        }
        NameValuePair properties = LoaderRegistry.getInstance().partnerPropertiesLoader.getData();
        String surveyId = properties != null ? properties.getStringExtra("homeScreenSurveyID") : null;
        if (surveyId == null) {
            return;
        }
        // The same string names both the preferences file and the key of the set inside it, and
        // onDismiss must use the same value so both sides see the same set.
        String prefsName = "com.alroto.mobile.listEthnioSurvey";
        // An empty set is the default when nothing has been stored yet, so a first run passes this
        // check.
        Set<String> shown = PreferencesHelper.getPrefs(activity, prefsName).getStringSet(prefsName, new HashSet());
        if (shown.contains(surveyId)) {
            return;
        }
        // The survey service says whether the survey runs now; the dialog is offered only then.
        SurveyRequest check = new SurveyRequest(error -> { });
        check.listener = active -> {
            // The reply is parsed as text, and only "true" passes, in any letter case and after
            // trimming; the activity must also still be in a ready lifecycle state when the reply
            // arrives.
            if (active != null && Boolean.parseBoolean(active.trim()) && AppUtil.isLifecycleReady(activity, false))
                showDialog(activity, res, surveyId);
        };
        RequestQueueManager.instance.enqueue(check);
    }

    private static void showDialog(FragmentActivity activity, Resources res, String surveyId) {
        EthnioSurveyDialog dialog = (EthnioSurveyDialog) ConfirmDialogFragment.newInstance(EthnioSurveyDialog.class, EthnioSurveyDialogHost.class,
                res.getString(R.string.survey_dialog_title), null,
                res.getString(R.string.survey_dialog_positive), res.getString(R.string.survey_dialog_negative));
        // Adds arguments beyond the title and buttons: the subtitle text and the survey id, both
        // of which onViewCreated and onDismiss depend on.
        Bundle b = dialog.getArguments();
        b.putString("arg_subtitle", res.getString(R.string.survey_dialog_message));
        b.putString("survey_id", surveyId);
        BaseDialogFragment.show(dialog, "EthnioSurveyDialog", activity, null);
    }

    // region BaseDialogFragment

    @Override
    public View createContentView(LayoutInflater layoutInflater) {
        View contentView = layoutInflater.inflate(R.layout.ethnio_dialog, null, false);
        return contentView;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        Context context = this.getContext();
        String surveyId = this.surveyId;
        // remember the surveys already shown
        String prefsName = "com.alroto.mobile.listEthnioSurvey";
        Set<String> shown = PreferencesHelper.getPrefs(context, prefsName).getStringSet(prefsName, new HashSet());
        // add returns false when the id is already present, so preferences are written only when
        // the set actually changes.
        if (shown.add(surveyId)) {
            PreferencesHelper.putStringSet2(context, prefsName, shown);
        }
        super.onDismiss(dialog);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        subtitleView = view.findViewById(R.id.dialog_subtitle);
        subtitle = getArguments().getString("arg_subtitle");
        surveyId = getArguments().getString("survey_id");
        // The subtitle stays hidden or as laid out unless both the view and the text exist.
        if (subtitleView != null && subtitle != null) {
            subtitleView.setText(subtitle);
            subtitleView.setVisibility(View.VISIBLE);
        }
    }

    // endregion
}
