/*
 * Lets a user request a password-reset email. createContentView inflates the form and keeps the
 * input, error text, sent message and buttons in fields. onClick validates the address, builds a
 * localized reset URL from configuration and queues a ForgotPasswordRequest. The request's
 * callback either shows the error or switches the form to its sent state. That state is saved
 * under "EMAIL" in onSaveInstanceState and restored in onCreateView, which also prefills the input
 * from an "EMAIL" argument and uses the fields createContentView sets.
 */
package app.dialogs;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.alroto.android.starzcommon.StarzCommonNav;
import com.alroto.android.starzcommon.reporting.googleAnalytics.AnalyticsScreen;
import com.alroto.android.starzcommon.reporting.googleAnalytics.BaseGoogleAnalytics;
import com.alroto.android.starzcommon.reporting.tealium.EventStreamScreen;
import com.alroto.android.starzcommon.thread.ApiRequest;
import com.alroto.android.starzcommon.thread.ForgotPasswordRequest;
import com.alroto.android.starzcommon.thread.ResponseCallback;
import com.alroto.android.starzcommon.util.AppUtil;
import com.alroto.android.starzcommon.util.ui.BaseDialogFragment;
import com.alroto.handheld.reporting.EventStream;
import com.alroto.handheld.util.HandheldUiUtils;
import com.alroto.starzplay.android.R;

import app.activation.LoaderRegistry;
import app.network2.RequestQueueManager;

import app.activation.ConfigurationLoader;

public class ForgotPasswordDialog extends BaseDialogFragment<ForgotPasswordDialog, ForgotPasswordDialog.ForgotPasswordDialogHost> implements View.OnClickListener {
    /**
     * Becomes true once a reset email has been sent, either in onSuccess or when state is
     * restored; onSaveInstanceState saves the address only in that case.
     */
    public boolean emailSent = false;
    public EditText emailInput;
    public TextView messageSentView;
    public TextView emailErrorView;
    public Button sendLinkButton;
    public Button okButton;
    // region Observers

    public final TextWatcher emailWatcher = new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) { }

                @Override
                public void afterTextChanged(Editable s) {
                    if (emailErrorView!= null) {
                        emailErrorView.setVisibility(View.GONE);
                        emailErrorView.setText("");
                    }
                }
    };

    /**
     * Callback for the reset request; isValid ties delivery of the result to the dialog's
     * lifecycle state through AppUtil.isLifecycleReady.
     */
    public final ResponseCallback requestCallback = new ResponseCallback() {
        @Override
        public boolean isValid(boolean fromBackKey) {
            return AppUtil.isLifecycleReady(ForgotPasswordDialog.this, false);
        }

        @Override
        public void onError(VolleyError error, ApiRequest.RequestParams params) {
            // Re-enabled here because onClick disables the button while the request is in flight.
            sendLinkButton.setEnabled(true);
            String message = getString(R.string.bummer_we_did_not_recognize_that_email_address);
            if (!TextUtils.isEmpty(message) && emailErrorView != null) {
                emailErrorView.setVisibility(View.VISIBLE);
                emailErrorView.setText(message);
            }
        }

        @Override
        public void onParsed(Object Object, boolean fromCache, ApiRequest.RequestParams params) {
        }

        @Override
        public void onSuccess(Object Object, ApiRequest.RequestParams params) {
            stateSaved = true;
            // The message quotes the field text at the moment of success, and the input is then
            // disabled so the shown address cannot change.
            String message = getString(R.string.an_email_has_been_sent_to, emailInput.getText().toString());
            emailSent = true;
            messageSentView.setText(message);
            messageSentView.setVisibility(View.VISIBLE);
            sendLinkButton.setVisibility(View.GONE);
            okButton.setVisibility(View.VISIBLE);
            emailInput.setEnabled(false);
        }
    };

    public static final int defaultIndex = 0;

    public interface ForgotPasswordDialogHost extends BaseDialogFragment.DismissListener<ForgotPasswordDialog> {

    }

    // region BaseDialogFragment

    @Override
    public int getBackgroundResId() {
        return android.R.color.transparent;
    }

    @Override
    public View createContentView(LayoutInflater inflater) {
        View contentView = inflater.inflate(R.layout.havestarz_forgotpassword_dialog, null, false);

        TextView text = contentView.findViewById(R.id.no_worries_tv);
        text.setText(getString(R.string.no_worries_it_happens, getString(com.leanplum.fcm.R.string.app_name)));
        // Setting the outline provider and then clipping to the outline crops the email box to the
        // card shape from HandheldUiUtils.
        contentView.findViewById(R.id.email_layout).setOutlineProvider(HandheldUiUtils.cardImageOutline);
        contentView.findViewById(R.id.email_layout).setClipToOutline(true);
        emailInput =  contentView.findViewById(R.id.email_forgot);
        emailInput.addTextChangedListener(emailWatcher);
        emailErrorView =  contentView.findViewById(R.id.email_forgot_error);
        messageSentView =  contentView.findViewById(R.id.message_sent_txv);
        sendLinkButton = contentView.findViewById(R.id.send_link_btn);
        okButton = contentView.findViewById(R.id.ok_btn);
        sendLinkButton.setOnClickListener(this);
        okButton.setOnClickListener(this);
        contentView.findViewById(R.id.cancelButton).setOnClickListener(this);
        return contentView;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.send_link_btn) {
                // Validation uses a lowercased, trimmed copy. The request below sends the field
                // text trimmed.
                String email = emailInput.getText().toString().toLowerCase().trim();
                String emailError = null;
                if (TextUtils.isEmpty(email) || (!TextUtils.isEmpty(email) && !StarzCommonNav.EMAIL_PATTERN.matcher(email).matches())) {
                    emailError = getString(R.string.bummer_we_did_not_recognize_that_email_address);
                }
                if (!TextUtils.isEmpty(emailError) && emailErrorView != null){
                    emailErrorView.setVisibility(View.VISIBLE);
                    emailErrorView.setText(emailError);
                }
                // The request is sent only when no error text was set.
                boolean isValid = emailError == null;
                if (isValid) {
                    // Disabled to block repeated taps until onError re-enables it or onSuccess
                    // hides it.
                    sendLinkButton.setEnabled(false);

                    LoaderRegistry loaderRegistry = LoaderRegistry.getInstance();
                    ConfigurationLoader configurationLoader = loaderRegistry.configurationLoader;
                    String resetPasswordUrl = configurationLoader.getData().resetPasswordUrlLocalized;
                    String forgotPasswordUrl = configurationLoader.getData().forgotPasswordUrlLocalized;
                    resetPasswordUrl = configurationLoader.getData().resetPasswordUrlLocalized;
                    // The localized reset URL wins; if it is empty, the forgot URL is used with
                    // "/forgot" replaced by "/reset", so ".../forgot" becomes ".../reset".
                    if (TextUtils.isEmpty(resetPasswordUrl)) {
                        resetPasswordUrl = configurationLoader.getData().forgotPasswordUrlLocalized;
                        if (!TextUtils.isEmpty(resetPasswordUrl))
                            resetPasswordUrl = resetPasswordUrl.replace("/forgot", "/reset");
                    }
                    // The {language} placeholder takes the primary tag of the current region's
                    // canonical form; for example, ".../{language}/reset" with primary tag "en"
                    // gives ".../en/reset".
                    if (resetPasswordUrl != null)
                            resetPasswordUrl = resetPasswordUrl.replace("{language}", loaderRegistry.getCurrentRegion().canonical().primaryTag());

                    // Queued on the shared request queue; the outcome arrives at requestCallback.
                    RequestQueueManager.instance.enqueue(new ForgotPasswordRequest(getActivity(), requestCallback,
                            new ForgotPasswordRequest.ForgotPasswordOperation(emailInput.getText().toString().trim(), resetPasswordUrl)));
                }
        } else if (id == R.id.ok_btn || id == R.id.cancelButton) {
                // OK and cancel both just dismiss; the OK button is visible only in the sent
                // state.
                dismiss();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each resume reports the forgot_password screen to both the event stream and analytics.
        EventStream.getInstance().sendViewedScreenEvent(EventStreamScreen.forgot_password);
        BaseGoogleAnalytics.getInstance().sendScreenViewEvent(AnalyticsScreen.forgot_password, false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // An "EMAIL" argument prefills the address field when the dialog is created.
        if (getArguments()!=null) {
            emailInput.setText(getArguments().getString("EMAIL"));
        }
        // A saved "EMAIL" entry means the email had already been sent, so the sent layout is
        // rebuilt with the saved address in the message.
        if (savedInstanceState!=null && savedInstanceState.containsKey("EMAIL")) {
            String message = getString(R.string.an_email_has_been_sent_to, savedInstanceState.getString("EMAIL"));
            emailSent = true;
            messageSentView.setText(message);
            messageSentView.setVisibility(View.VISIBLE);
            sendLinkButton.setVisibility(View.GONE);
            okButton.setVisibility(View.VISIBLE);
        }
        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saved only after a successful send, so the presence of the key marks the sent state that
        // onCreateView reads back.
        if (emailSent) {
            outState.putString("EMAIL", emailInput.getText().toString());
        }
        super.onSaveInstanceState(outState);
    }

    // endregion
}
