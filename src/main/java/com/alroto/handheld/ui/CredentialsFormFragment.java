/*
 * Backs sign-in style forms: it binds email, password and optional name fields from the subclass's
 * layout, clears each field's error as the user types, validates fields on request and routes
 * failures either into inline errors or into an error dialog. Inline errors go through
 * setEmailError and setPasswordError, which keep the layout's styling and the error label's text
 * and visibility in step. Dialog errors go through showError, which first hides the activity's
 * wait indicator; closing that dialog hands control back to AuthenticationActivity to resume its
 * flow. The pausable executor is flagged paused in onPause and resumed in onResume.
 */
package com.alroto.handheld.ui;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.android.volley.VolleyError;
import com.google.android.material.internal.CheckableImageButton;
import com.alroto.android.starzcommon.StarzCommonNav;
import com.alroto.android.starzcommon.util.AppUtil;
import com.alroto.android.starzcommon.util.ui.BaseDialogFragment;
import com.alroto.android.starzcommon.util.ui.WaitIndicator;
import com.alroto.handheld.AuthenticationActivity;
import com.alroto.handheld.ui.specialcomponent.ClearTextInputLayout;
import com.alroto.handheld.util.HandheldUiUtils;
import com.alroto.starzplay.android.R;
import app.dialogs.DrawableDialog;
import app.imageloading.InputFilters;
import app.imageloading.PausableExecutor;
import app.network.ErrorUtils;
import app.ui.listeners.FocusListener;

/**
 * Subclasses supply the layout, whose ids are looked up in onViewCreated, and
 * getDefaultErrorTitle; any of those views may be absent, which is why most methods null-check
 * them before use.
 */
public abstract class CredentialsFormFragment extends Fragment implements BaseDialogFragment.ListenerProvider, AuthenticationActivity.FlowState, PausableExecutor.PausableExecutorProvider {
    public static final int UNSET_VALUE = 0;
    public EditText emailField;
    public TextView emailError;
    public TextView passwordError;
    public ClearTextInputLayout emailLayout;
    public EditText nameField;
    public ClearTextInputLayout nameLayout;
    public EditText passwordField;
    public ClearTextInputLayout passwordLayout;

    public final String logTag = AppUtil.describeObject(this);

    /**
     * Built with this fragment as its owner and handed out through getPausableExecutor; its paused
     * flag is driven by onPause and onResume below.
     */
    public final PausableExecutor pausableExecutor = new PausableExecutor(this);

    /**
     * Returned by getListener for every dialog, so closing an error dialog from showError asks the
     * host to resume its flow with this fragment; the host must be an AuthenticationActivity or
     * the cast throws.
     */
    public final DrawableDialog.DrawableDialogHost dismissListener = new DrawableDialog.DrawableDialogHost() {
        @Override
        public final void onDismiss(DrawableDialog dialog) {
            CredentialsFormFragment credentialsFormFragment = CredentialsFormFragment.this;
            ((AuthenticationActivity) credentialsFormFragment.getActivity()).resumeApplicationFlow(true, credentialsFormFragment);
        }
    };

    /**
     * An empty string counts as no error, so this restores normal styling and hides the email
     * label; it runs after every edit through the email field's text watcher.
     */
    public void clearEmailError() {
        setEmailError("");
    }

    /**
     * Normalizes the same way validateEmail does, lowercasing then trimming, so " AB " gives "ab";
     * returns null when the layout has no email field.
     */
    public final String getEmail() {
        EditText editText = this.emailField;
        if (editText != null) {
            return editText.getText().toString().toLowerCase().trim();
        }
        return null;
    }

    /**
     * Used by showError whenever the caller passes a null or empty title.
     */
    public abstract String getDefaultErrorTitle();

    /**
     * Does nothing unless the host activity implements WaitIndicator; showWait follows the same
     * rule.
     */
    public final void hideWait() {
        if (getActivity() instanceof WaitIndicator) {
            ((WaitIndicator) getActivity()).hideWait();
        }
    }

    /**
     * A null or empty message switches both the layout and the label back to normal; the label
     * becomes INVISIBLE rather than GONE, so it keeps its space and the form does not shift when
     * an error appears.
     */
    public final void setEmailError(String message) {
        ClearTextInputLayout clearTextInputLayout = this.emailLayout;
        if (clearTextInputLayout != null) {
            if (!TextUtils.isEmpty(message)) {
                clearTextInputLayout.applyErrorState();
            } else {
                clearTextInputLayout.applyNormalState();
            }
        }
        TextView textView = this.emailError;
        if (textView != null) {
            textView.setText(message);
            if (TextUtils.isEmpty(message)) {
                this.emailError.setVisibility(View.INVISIBLE);
            } else {
                this.emailError.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Mirrors setEmailError for the password pair; it takes a CharSequence so the label can carry
     * spans, and onViewCreated gives the label a LinkMovementMethod so links in it respond to
     * taps.
     */
    public final void setPasswordError(CharSequence message) {
        ClearTextInputLayout clearTextInputLayout = this.passwordLayout;
        if (clearTextInputLayout != null) {
            if (!TextUtils.isEmpty(message)) {
                clearTextInputLayout.applyErrorState();
            } else {
                clearTextInputLayout.applyNormalState();
            }
        }
        TextView textView = this.passwordError;
        if (textView != null) {
            textView.setText(message);
            if (TextUtils.isEmpty(message)) {
                this.passwordError.setVisibility(View.INVISIBLE);
            } else {
                this.passwordError.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * The wait indicator is hidden even when the dialog is then skipped because the fragment is
     * not lifecycle-ready; a missing title falls back to getDefaultErrorTitle.
     */
    public final void showError(String title, String message) {
        hideWait();
        if (AppUtil.isLifecycleReady(this, false)) {
            if (TextUtils.isEmpty(title)) {
                title = getDefaultErrorTitle();
            }
            DrawableDialog.showErrorDialog(title, message, this);
        }
    }

    public final void showServerError(int errorCode, String message, VolleyError volleyError) {
        // Code -2002 replaces the server's text with the lapsed-subscription string. Every other
        // code shows message. Both cases pass through withCorrelationId.
        if (errorCode == -2002) {
            showError(null, ErrorUtils.withCorrelationId(volleyError, getString(R.string.your_subscription_has_lapsed_best_movies_locale)));
        } else {
            showError(null, ErrorUtils.withCorrelationId(volleyError, message));
        }
    }

    public final void showWait() {
        if (getActivity() instanceof WaitIndicator) {
            ((WaitIndicator) getActivity()).showWait();
        }
    }

    // an empty field only passes when allowEmpty is set
    public final boolean validateEmail(boolean allowEmpty) {
        // Returns false without touching the error label when the fragment is not lifecycle-ready.
        if (!AppUtil.isLifecycleReady(this, false)) {
            return false;
        }
        String email = this.emailField.getText().toString().toLowerCase().trim();
        // Empty and not allowed gives the "enter your email" message, empty and allowed gives
        // null, and non-empty text must match EMAIL_PATTERN, so "ab" gets the "valid email"
        // message.
        String error = (!TextUtils.isEmpty(email) || allowEmpty) ? (TextUtils.isEmpty(email) || StarzCommonNav.EMAIL_PATTERN.matcher(email).matches()) ? null : getString(R.string.please_use_a_valid_email_address) : getString(R.string.please_enter_your_email_address);
        // Writing null also clears an earlier error, so a passing check resets the field's
        // styling.
        setEmailError(error);
        return error == null;
    }

    /**
     * Same contract as validateEmail but without the lifecycle check or trimming: the raw text is
     * measured, so spaces count toward the length.
     */
    public final boolean validatePassword(boolean allowEmpty) {
        String password = this.passwordField.getText().toString();
        // Passes when empty with allowEmpty, or at six or more characters; "abc12" (5 characters)
        // fails whatever allowEmpty is, and an empty field fails when allowEmpty is false.
        String error = ((TextUtils.isEmpty(password) && allowEmpty) || (!TextUtils.isEmpty(password) && password.length() >= 6)) ? null : getString(R.string.password_must_be_at_least_six_character_or_more);
        setPasswordError(error);
        return error == null;
    }

    @Override
    public BaseDialogFragment.DismissListener<?> getListener(BaseDialogFragment baseDialogFragment) {
        return this.dismissListener;
    }

    @Override
    public final PausableExecutor getPausableExecutor() {
        return this.pausableExecutor;
    }

    @Override
    public final void onPause() {
        // Paused before the framework pause runs and resumed only after super.onResume, so the
        // executor stays paused across the whole pause-to-resume span.
        this.pausableExecutor.paused = true;
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        this.pausableExecutor.resume();
    }

    @Override
    @SuppressLint({"ClickableViewAccessibility"})
    public void onViewCreated(View view, Bundle bundle) {
        super.onViewCreated(view, bundle);
        // A subclass layout may lack any of these ids; findViewById then yields null, and each
        // setup block below runs only when both its layout and its field exist.
        this.emailField = (EditText) view.findViewById(R.id.email_et);
        this.passwordField = (EditText) view.findViewById(R.id.password_et);
        this.nameField = (EditText) view.findViewById(R.id.name_et);
        this.emailLayout = (ClearTextInputLayout) view.findViewById(R.id.email_layout);
        this.passwordLayout = (ClearTextInputLayout) view.findViewById(R.id.password_layout);
        this.nameLayout = (ClearTextInputLayout) view.findViewById(R.id.name_layout);
        this.passwordError = (TextView) view.findViewById(R.id.password_error);
        this.emailError = (TextView) view.findViewById(R.id.email_message_error);
        ClearTextInputLayout clearTextInputLayout = this.passwordLayout;
        if (clearTextInputLayout != null && this.passwordField != null) {
            // The password-visibility toggle inside the layout; its touches are passed to
            // PassThroughTouchListener below.
            View toggleButton = (CheckableImageButton) HandheldUiUtils.findCheckableButton(clearTextInputLayout);
            toggleButton.setMinimumHeight(0);
            // Clips the password layout to the shared card outline shape.
            this.passwordLayout.setOutlineProvider(HandheldUiUtils.cardImageOutline);
            this.passwordLayout.setClipToOutline(true);
            // Zeroing the minimum heights drops the widget defaults, so the field sizes to its
            // content inside the clipped outline.
            this.passwordField.setMinHeight(0);
            this.passwordField.setMinimumHeight(0);
            toggleButton.setOnTouchListener(new PassThroughTouchListener());
            this.passwordField.setOnFocusChangeListener(new LoginFocusChangeListener(this));
            // Any edit clears the password error, so a message from the last validation disappears
            // as soon as the user types.
            this.passwordField.addTextChangedListener(new TextWatcher() {
                @Override
                public final void afterTextChanged(Editable editable) {
                    CredentialsFormFragment.this.setPasswordError("");
                }

                @Override
                public final void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
                }

                @Override
                public final void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                }
            });
            TextView textView = this.passwordError;
            if (textView != null) {
                textView.setMovementMethod(new LinkMovementMethod());
            }
        }
        // The email setup mirrors the password one, adding an input filter and the editor-action
        // listener.
        View emailLayoutView = this.emailLayout;
        if (emailLayoutView != null && this.emailField != null) {
            emailLayoutView.setOutlineProvider(HandheldUiUtils.cardImageOutline);
            this.emailLayout.setClipToOutline(true);
            this.emailField.setMinHeight(0);
            this.emailField.setMinimumHeight(0);
            this.emailField.setOnFocusChangeListener(new FocusListener(1, this));
            // Every typed or pasted character passes through InputFilters.stripFilter before it
            // reaches the field.
            this.emailField.setFilters(new InputFilter[]{InputFilters.stripFilter});
            this.emailField.addTextChangedListener(new TextWatcher() {
                @Override
                public final void afterTextChanged(Editable editable) {
                    CredentialsFormFragment.this.clearEmailError();
                }

                @Override
                public final void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
                }

                @Override
                public final void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                }
            });
            // The keyboard action key on the email field is handled by LoginEditorActionListener.
            LoginEditorActionListener loginEditorActionListener = new LoginEditorActionListener(this);
            TextView emailText = this.emailField;
            if (emailText != null) {
                emailText.setOnEditorActionListener(loginEditorActionListener);
            }
        }
    }

    /**
     * Both the title and the body insert the app_name string; the title is upper-cased, and only
     * the body goes through withCorrelationId.
     */
    public final void showBrandUnavailableError(VolleyError volleyError) {
        showError(getString(R.string.brand_not_available, getString(com.leanplum.fcm.R.string.app_name)).toUpperCase(), ErrorUtils.withCorrelationId(volleyError, getString(R.string.brand_online_services_are_only_available_through_partners, getString(com.leanplum.fcm.R.string.app_name))));
    }

    /**
     * Fallback for unclassified failures: default title and the fixed "something went wrong" text.
     */
    public final void showGenericError(VolleyError volleyError) {
        showError(null, ErrorUtils.withCorrelationId(volleyError, getString(R.string.oops_something_went_wrong)));
    }
}
