/*
 * Builds a developer settings screen whose controls show values read from DevSettings,
 * LocaleManager and stored preferences, and write changes back. onCreateView inflates the layout,
 * adds one radio button per country and per QA environment, each tagged with its option object,
 * and wires the listeners. Both checked-change callbacks ignore events until onViewCreated sets
 * viewReady. Picking an environment opens a confirm dialog whose positive button saves it and
 * kills the process, while country and cast app id changes post a delayed runnable. Other buttons
 * join or leave a trace, apply a proxy or language, request a Google unlink handled in onChanged,
 * and enqueue a delete request.
 */
package com.alroto.handheld.ui;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Process;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;
import com.alroto.android.starzcommon.util.AppUtil;
import com.alroto.android.starzcommon.util.ui.BaseDialogFragment;
import com.alroto.android.starzcommon.util.ui.ConfirmDialogFragment;
import com.alroto.handheld.MiscActivity;
import com.alroto.handheld.reporting.EventStream;
import com.alroto.starzplay.android.R;

import app.sku.AccountViewModel;
import app.dialogs.ConfirmDialog;
import app.player.LanguageTag;
import app.network2.RequestQueueManager;
import app.imageloading.LocaleManager;
import app.imageloading.PreferencesHelper;
import app.request.DebugDeleteRequest;
import app.activation.AppSession;
import sd.DevSettings;
import sd.DevSettings.QaEnvironment;
import sd.EnvironmentSpinnerAdapter;
import app.dispatch.ActionRunnable;
import app.dispatch.TaskRunnable;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Acts as its own listener for clicks, checkbox and radio group changes, confirm dialog buttons
 * and account auth events, so each callback tells its sources apart by view id or by comparing the
 * group with the stored fields.
 */
@Deprecated
public class DebugSettingsFragment extends Fragment implements View.OnClickListener,CompoundButton.OnCheckedChangeListener,ConfirmDialog.ConfirmDialogListener, MiscActivity.FragmentIdProvider, RadioGroup.OnCheckedChangeListener, Observer<AccountViewModel.AuthEvent> {
    public static final int NO_ACTION = 0;

    public CheckBox restoreCheckBox;
    public CheckBox videoCaptureCheckBox;
    public CheckBox videoGraphCheckBox;
    public CheckBox videoLogCheckBox;
    public CheckBox videoToastCheckBox;
    public CheckBox videoTrackCheckBox;
    public RadioButton chromeCastProdButton;
    public RadioButton chromeCastDebugButton;
    public RadioGroup abTestGroup;
    public Spinner languageSpinner;
    public EditText traceIdField;
    public RadioGroup countryGroup;
    public RadioGroup environmentGroup;
    /**
     * Option object of the checked environment button, set at creation to the stored environment
     * and replaced on each environment change; onPositiveButtonClicked saves it.
     */
    public QaEnvironment selectedEnvironment;
    public CheckBox ratingsPromptCheckBox;

    {
        // serverReachable starts true, so the environment dialog asks for confirmation unless the
        // chosen environment's empty endpoint sets it to false.
        AppUtil.describeObject(this);
        serverReachable = true;
    }

    /**
     * Stays false until onViewCreated, so both onCheckedChanged overloads drop any event delivered
     * while onCreateView is still building the views; it is never reset.
     */
    public boolean viewReady;


    public DebugSettingsFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with a null parent, so layout parameters that depend on a container are not
        // applied; the view returned here becomes the fragment's view.
        ViewGroup root = (ViewGroup) inflater.inflate(R.layout.environment_fragment, null);

        countryGroup = (RadioGroup) root.findViewById(R.id.country_rg);
        // Each country gets a button whose tag is its CountryOption, so the selection can be found
        // by tag here and read back from the tag in onCheckedChanged.
        for (DevSettings.CountryOption country : DevSettings.instance.countries.values()) {
            RadioButton button = (RadioButton) inflater.inflate(R.layout.qa_radio_button, countryGroup, false);
            button.setText(country.name);
            button.setTag(country);
            // A generated id is needed because RadioGroup tracks its checked child by id, and
            // onCheckedChanged looks the button up with findViewById(checkedId).
            button.setId(View.generateViewId());
            countryGroup.addView(button);
        }
        // findViewWithTag matches with equals, so the stored country must equal one of the listed
        // options; otherwise the lookup yields null and setChecked fails.
        RadioButton checkedButton = (RadioButton) countryGroup.findViewWithTag(DevSettings.instance.getSelectedCountry());
        checkedButton.setChecked(true);
        // The listener is attached only after the initial check, so showing the stored selection
        // does not trigger a save or restart.
        countryGroup.setOnCheckedChangeListener(this);

        environmentGroup = (RadioGroup) root.findViewById(R.id.environment_rg);
        for (QaEnvironment environment : DevSettings.instance.qaEnvironments.values()) {
            RadioButton button = (RadioButton) inflater.inflate(R.layout.qa_radio_button, environmentGroup, false);
            button.setText(environment.title);
            button.setTag(environment);
            button.setId(View.generateViewId());
            environmentGroup.addView(button);
        }
        selectedEnvironment = DevSettings.instance.getSelectedQaEnvironment();
        checkedButton = (RadioButton) environmentGroup.findViewWithTag(selectedEnvironment);
        checkedButton.setChecked(true);
        environmentGroup.setOnCheckedChangeListener(this);

        CheckBox comingSoonCheckBox = (CheckBox) root.findViewById(R.id.coming_soon_cb);
        CheckBox newContentCheckBox = (CheckBox) root.findViewById(R.id.new_content_cb);
        CheckBox freeBadgeCheckBox = (CheckBox) root.findViewById(R.id.free_badge_cb);
        CheckBox ageGateCheckBox = (CheckBox) root.findViewById(R.id.age_gate_cb);

        // Ratings prompt checkbox
        ratingsPromptCheckBox = (CheckBox) root.findViewById(R.id.ratings_prompt_cb);
        // The box starts checked only in debug builds where the test flag is stored as true; in
        // other builds it starts unchecked whatever the stored value.
        boolean showRatings = (com.alroto.android.starzcommon.util.AppUtil.isDebug && PreferencesHelper.getBoolean2(getContext(), "com.lg.ratings.test", false));
        ratingsPromptCheckBox.setChecked(showRatings);
        ratingsPromptCheckBox.setOnCheckedChangeListener(this);

        languageSpinner = (Spinner) root.findViewById(R.id.spinner_language);
        languageSpinner.setAdapter(new EnvironmentSpinnerAdapter(getContext()));
        Spinner spinner = languageSpinner;
        EnvironmentSpinnerAdapter adapter = (EnvironmentSpinnerAdapter) spinner.getAdapter();
        LanguageTag languageTag = LocaleManager.instance.getSelectedLanguage();
        // The adapter's items list is searched with indexOf, so the spinner opens on the language
        // that LocaleManager reports as selected.
        spinner.setSelection(adapter.items.indexOf(languageTag));
        root.findViewById(R.id.language_apply_btn).setOnClickListener(this);

        // Tealium trace option
        traceIdField = (EditText) root.findViewById(R.id.traceId_et);
        // Get saved trace ID from SharedPreferences
        String savedTraceId = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("key_tealium_trace_id", "");
        // If there's a saved trace ID, set text in EditText
        if (!savedTraceId.isEmpty()) {
            traceIdField.setText(savedTraceId);
        }
        root.findViewById(R.id.traceId_apply_btn).setOnClickListener(this);
        root.findViewById(R.id.leave_trace_btn).setOnClickListener(this);

        root.findViewById(R.id.btn_delete_me).setOnClickListener(this);

        restoreCheckBox = (CheckBox) root.findViewById(R.id.restore_cb);
        // An unset key reads as true, so auto-restore shows as enabled until the user turns it
        // off.
        restoreCheckBox.setChecked(PreferenceManager.getDefaultSharedPreferences(com.alroto.android.starzcommon.util.AppUtil.appContext).getBoolean("com.alroto.flow.create.autorestore", true));
        restoreCheckBox.setOnCheckedChangeListener(new AutoRestoreListener());

        CheckBox gdprCountryCb = (CheckBox) root.findViewById(R.id.gdpr_country);
        Button gdprReset = (Button) root.findViewById(R.id.gdpr_reset);
        gdprReset.setOnClickListener(this);

        root.findViewById(R.id.proxy_apply).setOnClickListener(this);
        EditText proxyView = (EditText) root.findViewById(R.id.proxy);
        // Shows the proxy string stored under TROXYT, empty when unset; proxy_apply stores the
        // edited text back under the same key.
        proxyView.setText(
                PreferenceManager.getDefaultSharedPreferences(com.alroto.android.starzcommon.util.AppUtil.appContext)
                        .getString("TROXYT", ""));


        ////////////////////// CAST - APP ID - Use Release or Debug
        chromeCastProdButton    = (RadioButton) root.findViewById(R.id.radio_chrome_cast_prod);
        chromeCastDebugButton   = (RadioButton) root.findViewById(R.id.radio_chrome_cast_debug);
        // Both buttons take opposite states from the same stored flag, so exactly one starts
        // checked; their clicks are handled in onClick, not by a checked-change listener.
        chromeCastProdButton.setChecked(PreferencesHelper.useReleaseCastAppId(getContext()));
        chromeCastDebugButton.setChecked(PreferencesHelper.useReleaseCastAppId(getContext()) == false);
        chromeCastProdButton.setOnClickListener(this);
        chromeCastDebugButton.setOnClickListener(this);

        ////////////////////// CAST - APP ID - END

        ////////////////////// AB Test
        // check the button of the stored group and listen for changes in the radio group
        abTestGroup = (RadioGroup) root.findViewById(R.id.ab_test);
        RadioButton ab_test_0 = (RadioButton) root.findViewById(R.id.ab_test_0);
        RadioButton ab_test_1 = (RadioButton) root.findViewById(R.id.ab_test_1);
        RadioButton ab_test_2 = (RadioButton) root.findViewById(R.id.ab_test_2);
        // A stored group of 0, 1 or 2 checks the matching button, with 0 when unset; any other
        // stored value leaves all three unchecked.
        int selectedGroup = PreferenceManager.getDefaultSharedPreferences(getContext()).getInt("com.alroto.mobile.debug.ab.test", 0);
        switch (selectedGroup) {
            case 0:
                ab_test_0.setChecked(true);
                break;
            case 1:
                ab_test_1.setChecked(true);
                break;
            case 2:
                ab_test_2.setChecked(true);
                break;
        }

        // This group has its own listener, so its changes never reach the fragment's RadioGroup
        // handler, which only deals with the environment and country groups.
        abTestGroup.setOnCheckedChangeListener(new AbTestCheckedListener(this));

        ////////////////////// AB Test - END

        //Google SignIn button and Text

        Button nButton = (Button) root.findViewById(R.id.btn_unlink_google_signin);
        nButton.setOnClickListener(this);
        nButton.setText("Unlink Google Account");
        nButton.setVisibility(View.VISIBLE);

        videoCaptureCheckBox = (CheckBox) root.findViewById(R.id.chk_video_capture);
        // Capture, log and toast boxes start from DevSettings getters, while graph and track start
        // from preferences read here; all five are written back through PreferencesHelper in
        // onCheckedChanged.
        videoCaptureCheckBox.setChecked(DevSettings.isCaptureEnabled());
        videoCaptureCheckBox.setOnCheckedChangeListener(this);

        videoGraphCheckBox = (CheckBox) root.findViewById(R.id.chk_video_graph);
        videoGraphCheckBox.setChecked(PreferenceManager.getDefaultSharedPreferences(com.alroto.android.starzcommon.util.AppUtil.appContext).getBoolean("video_playback_graph", false));
        videoGraphCheckBox.setOnCheckedChangeListener(this);

        videoLogCheckBox = (CheckBox) root.findViewById(R.id.chk_video_log);
        videoLogCheckBox.setChecked(DevSettings.isOnscreenLogEnabled());
        videoLogCheckBox.setOnCheckedChangeListener(this);

        videoToastCheckBox = (CheckBox) root.findViewById(R.id.chk_video_toast);
        videoToastCheckBox.setChecked(DevSettings.isToastEnabled());
        videoToastCheckBox.setOnCheckedChangeListener(this);

        videoTrackCheckBox = (CheckBox) root.findViewById(R.id.chk_video_track);
        videoTrackCheckBox.setChecked(PreferenceManager.getDefaultSharedPreferences(com.alroto.android.starzcommon.util.AppUtil.appContext).getBoolean("video_playback_track_select", false));
        videoTrackCheckBox.setOnCheckedChangeListener(this);



        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        viewReady = true;
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        // Ignores changes before onViewCreated; the restore box is not affected because it has its
        // own listener.
        if(!viewReady)
            return;

        int id = compoundButton.getId();
        // Each video checkbox id maps to one boolean preference key, stored with the new checked
        // state; any other id falls through and nothing is written.
        switch (id) {
            case R.id.chk_video_capture:
                PreferencesHelper.putBoolean2(AppUtil.appContext, "video_playback_enable_capture", isChecked);
                break;
            case R.id.chk_video_graph:
                PreferencesHelper.putBoolean2(AppUtil.appContext, "video_playback_graph", isChecked);
                break;
            case R.id.chk_video_log:
                PreferencesHelper.putBoolean2(AppUtil.appContext, "video_playback_onscreen_log", isChecked);
                break;
            case R.id.chk_video_toast:
                PreferencesHelper.putBoolean2(AppUtil.appContext, "video_playback_toast", isChecked);
                break;
            case R.id.chk_video_track:
                PreferencesHelper.putBoolean2(AppUtil.appContext, "video_playback_track_select", isChecked);
                break;
            case R.id.ratings_prompt_cb:
                // Stores the new state under the ratings test key that onCreateView reads back,
                // together with the debug build check, on the next visit.
                if (isChecked) {
                    PreferencesHelper.putBoolean2(getContext(), "com.lg.ratings.test", true);
                } else {
                    PreferencesHelper.putBoolean2(getContext(), "com.lg.ratings.test", false);
                }
                break;
        }
    }

    @Override
    public void onClick(View view) {

        // Buttons are told apart by id in an if/else chain; an id that matches none of them does
        // nothing.
        if (view.getId() == R.id.traceId_apply_btn)
        {
            // An empty field only shows a prompt; a non-empty ID is saved first so onCreateView
            // refills the field next time, then the trace is joined.
            if (traceIdField != null && traceIdField.getText() != null) {
                String traceId = traceIdField.getText().toString();
                if (traceId.isEmpty()) {
                    Toast.makeText(getActivity(), "Enter Trace ID", Toast.LENGTH_SHORT).show();
                } else {
                    // Save Trace ID to preferences
                    PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putString("key_tealium_trace_id", traceId).commit();
                    Toast.makeText(getActivity(), "Joining Tealium Trace with ID: " + traceId, Toast.LENGTH_SHORT).show();
                    EventStream.getInstance().joinTrace(traceId);
                }
            }
        }
        else if (view.getId() == R.id.leave_trace_btn)
        {
            // Clear text of EditText
            traceIdField.setText("");
            // Clear saved trace ID from SharedPreferences
            PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putString("key_tealium_trace_id", "").commit();
            Toast.makeText(getActivity(), "Leaving Tealium Trace", Toast.LENGTH_SHORT).show();
            EventStream.getInstance().leaveTrace();
        }
        else if (view.getId() == R.id.radio_chrome_cast_prod || view.getId() == R.id.radio_chrome_cast_debug)
        {
            // Acts only when the tapped button differs from the stored choice: with release stored
            // (true), tapping debug gives false, true != false, so false is written; tapping prod
            // again gives true == true and nothing happens.
            if(PreferencesHelper.useReleaseCastAppId(getContext()) != (view.getId() == R.id.radio_chrome_cast_prod)) {
                PreferencesHelper.putBoolean2(getContext(), "com.alroto.mobile.debug.cast_app_id.use_release", view.getId() == R.id.radio_chrome_cast_prod);
                // After the new flag is stored, an ActionRunnable with code 16 is posted to the
                // main thread one second later.
                AppUtil.postDelayedOnMain(new ActionRunnable(16, this), 1000L, false);
            }
        }
        else if(view.getId() == R.id.proxy_apply) {
            EditText proxyView = (EditText) getView().findViewById(R.id.proxy);
            // commit writes synchronously, so the preference already holds the new text when
            // applyStoredProxy runs.
            PreferenceManager.getDefaultSharedPreferences(AppUtil.appContext).edit().putString("TROXYT", proxyView.getText().toString()).commit();
            DevSettings.applyStoredProxy();
        }
        else if(view.getId() == R.id.language_apply_btn) {
            Object itemAtPosition = languageSpinner.getSelectedItem();
            // A null selection or an item of another type fails the instanceof check, so nothing
            // is applied.
            if(itemAtPosition instanceof LanguageTag) {
                LocaleManager.instance.setLanguage((LanguageTag) itemAtPosition, false);
            }
        }
        else if(view.getId() == R.id.btn_unlink_google_signin){
            // The fragment is passed twice, as itself and as the Observer of AuthEvent it
            // implements; auth events are handled in onChanged.
            AccountViewModel accountViewModel = AccountViewModel.create(this, this);
            accountViewModel.request(AccountViewModel.AuthAction.CONNECT_ACCOUNT_UNLINK);
        }
        else if (view.getId() == R.id.btn_delete_me) {
            TextView deleteMeEmailTv = (TextView) getView().findViewById(R.id.delete_me);
            String email = deleteMeEmailTv.getText().toString();

            // The email is taken from the delete_me field as typed; a RuntimeException from
            // building or enqueuing the request is shown as a long toast instead of propagating.
            try {
                // Create the request
                DebugDeleteRequest request = new DebugDeleteRequest(getActivity(), email);
                RequestQueueManager.instance.enqueue(request);
            } catch (RuntimeException e) {
                Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
            }

        }
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {

        if(!viewReady)
            return;

        // The checked button is found by id, and its tag holds the option object set in
        // onCreateView.
        RadioButton button = (RadioButton) group.findViewById(checkedId);
        if (group == environmentGroup) {
            selectedEnvironment = (QaEnvironment) button.getTag();
            // An environment titled NONE is saved and the process restarted at once, with no
            // dialog.
            if (selectedEnvironment.title.equals("NONE")) {
                DevSettings.saveQaEnvironment(selectedEnvironment);
                restartApp();
            } else {
                // Reset on each pick, so an earlier unavailable environment does not carry over to
                // the next one.
                serverReachable = true;
                if (selectedEnvironment.endpoint.isEmpty()) {
                    serverReachable = false;
                    new EnvironmentProbeTask().execute(selectedEnvironment.endpoint);
                }
                String title = "Change Environments?";
                String message = "Are you sure you want to change environments? This action will restart app.";
                if (!serverReachable) {
                    title = "Server Unavailable";
                    message = "That environment is not available. Please choose another. " + (selectedEnvironment != null ? selectedEnvironment.endpoint : null);
                }
                // The dialog reports its buttons back to this fragment; only the positive button
                // has an effect.
                ConfirmDialog.showConfirm(this, title, message, getString(android.R.string.ok), getString(android.R.string.cancel), true);
            }
        } else if(group == countryGroup) {
            DevSettings.CountryOption selectedCountry = (DevSettings.CountryOption) button.getTag();
            // The delayed TaskRunnable with code 14 is posted only when setSelectedCountry returns
            // true.
            if(DevSettings.instance.setSelectedCountry(selectedCountry)) {
                AppUtil.postDelayedOnMain(new TaskRunnable(14, this), 1000L, false);
            }
        }
    }


    @Override
    public int getFragmentId() {
        return 121;
    }

    @Override
    public void onPositiveButtonClicked(ConfirmDialog dialog) {
        // Does nothing when no environment is held or serverReachable is false, so confirming the
        // unavailable-server dialog changes nothing; otherwise the environment is saved before
        // restartApp kills the process.
        if (selectedEnvironment != null && serverReachable) {
            DevSettings.saveQaEnvironment(selectedEnvironment);
            AppSession.setSessionFlag(getActivity(), Boolean.FALSE);
            restartApp();
        }
    }

    @Override
    public void onNegativeButtonClicked(ConfirmDialog dialog) {
    }

    @Override
    public void onDismiss(ConfirmDialog dialog) {
    }

    public final void restartApp() {
        // The session flag is written before the process is killed, since killProcess on the app's
        // own pid ends it and later code may not run.
        AppSession.setSessionFlag(getActivity(), Boolean.FALSE);
        Process.killProcess(Process.myPid());
        System.exit(0);
    }

    public boolean serverReachable;

    // Checks the endpoint, then its setup API, for reachability
    public final class EnvironmentProbeTask extends AsyncTask<String, Void, Boolean> {
        @Override
        protected Boolean doInBackground(String... params) {
            // params[0] is the endpoint; it is tried as given first and, only if that fails, with
            // /api/V4/Setup appended, so endpoint E becomes E/api/V4/Setup.
            boolean reachable = isUrlReachable(DebugSettingsFragment.this, params[0]);
            if(!reachable) {
                reachable = isUrlReachable(DebugSettingsFragment.this, params[0] + "/api/V4/Setup");
            }
            return reachable;
        }
    }

    /**
     * Returns true only when a network connection is reported and the URL answers HTTP 200; no
     * network, another status or any IOException all give false.
     */
    public static boolean isUrlReachable(DebugSettingsFragment fragment, String url) {
        if (com.alroto.android.starzcommon.util.AppUtil.isNetworkConnected()) {
            HttpURLConnection urlConnection = null;
            try {
                // The connection is wrapped by Firebase Performance Monitoring so that its timing
                // is recorded.
                urlConnection = (HttpURLConnection) FirebasePerfUrlConnection.instrument(new URL(url).openConnection());
                urlConnection.setConnectTimeout(10000);
                urlConnection.connect();
                if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    return true;
                } else {
                    Integer.toString(urlConnection.getResponseCode());
                }
            } catch (IOException e) {
            } finally {
                // disconnect runs on every exit path, including the early return on 200.
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
            }
        }
        return false;
    }

    @Override
    public void onChanged(AccountViewModel.AuthEvent event) {

        final AccountViewModel.AuthState authState = event.state;
        authState.refresh();

        boolean goodToGo = false;

        // Success means an unlink was requested and this event is the state's connectSuccess
        // object, compared by reference; the response is also compared by reference to choose
        // between the two toasts.
        if(authState.unlinkRequest && event == authState.connectSuccess){
            goodToGo = true;
            if(authState.response == authState.expectedResponse){
                Toast.makeText(getActivity(), "Successfully unlinked Google Account", Toast.LENGTH_LONG).show();
            }
            else{
                Toast.makeText(getActivity(), "Successful Unlink Google Account with Unexpected Response", Toast.LENGTH_LONG).show();
            }

        }
        if(!goodToGo) {

            int errorCode = authState.errorCode();
            // Any non-success event with a non-negative error code shows a toast, with its own
            // text for code 10017; a negative code shows nothing.
            if(errorCode > -1) {
                if(errorCode == 10017){
                    Toast.makeText(getActivity(), "No linked account found.", Toast.LENGTH_LONG).show();
                }
                else {
                    Toast.makeText(getActivity(), "ErrorCode: " + errorCode, Toast.LENGTH_LONG).show();
                }
            }

        }

        // detach(this) is called after every event, whether or not a toast was shown.
        authState.detach(this);

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // The intent goes to AppUtil.describeIntent, then to AccountViewModel.handleActivityResult
        // with the request and result codes, before the framework's own handling runs.
        AppUtil.describeIntent(data);
        AccountViewModel.handleActivityResult(this, requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
    }

}
