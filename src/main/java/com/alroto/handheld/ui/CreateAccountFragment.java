/*
 * Runs the email-and-password step of sign-up: it either creates an account or, for a user who is
 * already signed in with a purchase receipt, sets a password through the change operation.
 * onViewCreated gets the AccountViewModel and subscribes this fragment to its authEvents, so the
 * continue button's click handler, which calls viewModel.execute, needs the view to exist first. A
 * click saves the entered email to default shared preferences, shows the wait indicator and
 * disables the view. onChanged then turns the resulting event and status code into field errors or
 * dialogs, or moves into the app once the user is created.
 */
package com.alroto.handheld.ui;

import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import com.android.volley.VolleyError;
import com.alroto.android.starzcommon.reporting.googleAnalytics.AnalyticsScreen;
import com.alroto.android.starzcommon.reporting.googleAnalytics.BaseGoogleAnalytics;
import com.alroto.android.starzcommon.reporting.tealium.EventStreamScreen;
import com.alroto.android.starzcommon.util.AppUtil;
import com.alroto.android.starzcommon.util.ui.BaseDialogFragment;
import com.alroto.android.starzcommon.util.ui.InfoDialogFragment;
import com.alroto.android.starzcommon.util.ui.WaitIndicator;
import com.alroto.handheld.AuthenticationActivity;
import com.alroto.handheld.reporting.EventStream;
import com.alroto.handheld.util.FirebaseABTest;
import com.alroto.handheld.util.HandheldUiUtils;
import com.alroto.starzplay.android.R;

import app.activation.AuthManager;
import app.activation.LoaderRegistry;
import app.activation.UserDataManager;
import app.content.UserAccount;
import app.dialogs.DismissDialog;
import app.imageloading.PreferencesHelper;
import app.request.StoreUserRequest;
import app.sku.AccountViewModel;

import java.util.Objects;

public class CreateAccountFragment extends CreateAccountBaseFragment implements Observer {

    public String verifiedEmail;
    public AccountViewModel viewModel;

    public CreateAccountFragment() {
        super();
    }

    @Override
    public final String getDefaultErrorTitle() {
        // The support email from LoaderRegistry is used as the error title, and the
        // start-free-trial string is used when that email is null or empty.
        String supportEmail = LoaderRegistry.getInstance().getSupportEmail();
        return TextUtils.isEmpty(supportEmail) ? getString(R.string.start_free_trial) : supportEmail;
    }

    @Override
    public final boolean onBackPressed() {
        // An authenticated user who already has a receipt is sent on into the app, with the
        // profile-welcome flag cleared for their account, instead of stepping back. Either way the
        // press is reported as consumed by returning true.
        if (hasReceipt && AuthManager.getInstance().isAuthenticated()) {
            String m = UserDataManager.getInstance().getAccountId();
            PreferencesHelper.setProfileWelcomeShown(getContext(), m, false);
            ((AuthenticationActivity) getActivity()).resumeApplicationFlow(false, this);
            return true;
        }
        super.onBackPressed();
        return true;
    }

    @Override
    public final void onChanged(Object result) {
        AccountViewModel.AuthEvent authEvent = (AccountViewModel.AuthEvent) result;
        AccountViewModel.AuthState state = authEvent.state;
        // A state already marked handled at the end of this method is ignored, so LiveData
        // redelivering its last value to a re-attached observer does not repeat dialogs or
        // navigation.
        if (state.isHandled()) {
            return;
        }
        int statusCode = state.getStatusCode();
        VolleyError e = state.getError();
        // Account creation succeeded: the welcome flag for the new account id is reset to false
        // before the activity resumes the application flow.
        if (authEvent == state.userCreated) {
            String m = UserDataManager.getInstance().getAccountId();
            PreferencesHelper.setProfileWelcomeShown(getContext(), m, false);
            ((AuthenticationActivity) getActivity()).resumeApplicationFlow(false, this);
        }
        if (authEvent == state.createAccount) {
            // Status 10011 is shown as the already-exists message on the password field and
            // reported to analytics as a known email.
            if (statusCode == 10011) {
                String errorMessage = getString(R.string.an_account_already_exists_for_that_email_address);

                CharSequence sequence = errorMessage;
                // index is one past the first period, or 0 when there is none, in which case the
                // whole message is used. For "Exists. Get help" the period is at 6, so index is 7.
                // With a receipt only "Exists." is kept; otherwise a SupportLinkSpan covers
                // characters 7 to 16.
                int index = errorMessage.indexOf(".") + 1;
                if (index > 0) {
                    if (hasReceipt) {
                        sequence = errorMessage.substring(0, index);
                    } else {
                        SpannableString spannableString = new SpannableString(sequence);
                        spannableString.setSpan(new SupportLinkSpan(this), index, errorMessage.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                        sequence = spannableString;
                    }
                    Objects.toString(sequence);
                }
                setPasswordError(sequence);
                BaseGoogleAnalytics.getInstance().sendEnteredEmailEvent("known email", "winback flow");
            }
            else if (statusCode == 1103 || statusCode == 1106) {
                showBrandUnavailableError(e);
            }
            else {
                showGenericError(e);
            }
        }
        else if (authEvent == state.authenticateAccount) {
            if (statusCode == 1409) {
                showServerError(statusCode, getString(R.string.incorrect_email_or_password_please_try_again), e);
            }
            else if (statusCode == 1103 || statusCode == 1106) {
                showBrandUnavailableError(e);
            }
            else {
                showGenericError(e);
            }
        }
        else if (authEvent == state.changePassword) {
            // Field errors are read from the error response by field name, and only non-empty ones
            // are set, so a failure without field errors shows nothing here.
            String emailError = AccountViewModel.getFieldError(e, "EmailAddress");
            String passwordError = AccountViewModel.getFieldError(e, "Password");
            if (!TextUtils.isEmpty(emailError))
                setEmailError(emailError);
            if (!TextUtils.isEmpty(passwordError))
                setPasswordError(passwordError);
        }
        else if (authEvent == state.changeEmail) {
            if (statusCode == 1103 || statusCode == 1106) {
                showBrandUnavailableError(e);
            }
            else {
                showGenericError(e);
            }
        }
        else if (authEvent == state.iapPurchase) {
            // Both the fragment's and the activity's wait indicators are hidden and the view is
            // re-enabled, undoing what the continue click did.
            hideWait();
            ((WaitIndicator) getActivity()).hideWait();
            AppUtil.setEnabledRecursive(getView(), true);
        }
        // Marking the state after every branch makes the isHandled check above skip this same
        // state next time.
        state.markHandled(this);
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        verifiedEmail = PreferenceManager.getDefaultSharedPreferences(getActivity())
                .getString("com.alroto.androidtv.flow.c.purchase.create.verified.email", null);
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        // These terms views start hidden here; onViewCreated may show termsContainer and
        // termsDescription again on the purchase-flow or receipt path.
        view.findViewById(R.id.terms_description_tv).setVisibility(View.GONE);
        view.findViewById(R.id.terms_text_ll).setVisibility(View.GONE);

        if (!TextUtils.isEmpty(LoaderRegistry.getInstance().getPrivacyUrl())) {
            // When the registry's getPrivacyUrl value is non-empty, it replaces the button label
            // in upper case; onViewCreated can later replace the label with the getLegalUrl value.
            continueButton.setText(LoaderRegistry.getInstance().getPrivacyUrl().toUpperCase());
        }

        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                boolean shouldContinue = true;
                // The non-short-circuit &= runs both validators, so email and password errors both
                // show after one click.
                shouldContinue &= validateEmail(false);
                shouldContinue &= validatePassword(false);

                if (shouldContinue) {
                    AppUtil.hideKeyboard(getActivity());

                    // commit writes synchronously, so the email is stored before the request
                    // starts and onCreate can read it back when the fragment is recreated.
                    PreferenceManager.getDefaultSharedPreferences(getActivity()).edit()
                            .putString("com.alroto.androidtv.flow.c.purchase.create.verified.email", getEmail()).commit();

                    ((WaitIndicator) getActivity()).showWait();
                    AppUtil.setEnabledRecursive(getView(), false);

                    // A signed-in user with a receipt already has an account, so only a password
                    // is set, using the name and email from the cached account details.
                    if (hasReceipt && AuthManager.getInstance().isAuthenticated()) {
                        String password = passwordField != null ? passwordField.getText().toString() : null;
                        UserAccount account = (UserAccount) UserDataManager.getInstance().accountDetails.getValue();
                        Boolean newsletter = UserAccount.Preference.Newsletter.enabled;
                        // If account details are missing at this point, the code throws with the
                        // current user info in the message instead of sending a request without an
                        // email.
                        if (!AuthManager.getInstance().isAuthenticated() || account == null) {
                            throw new RuntimeException("DEV ERROR " + UserDataManager.getInstance().info.getValue());
                        }
                        String accountEmail = account.getEmail();
                        String accountName = account.getName();
                        // A null newsletter preference is sent as false.
                        viewModel.execute(AccountViewModel.Operation.CHANGE_PASSWORD, null,
                                new StoreUserRequest.StoreUserParams(StoreUserRequest.StoreUserAction.Change, accountEmail, accountName,
                                        password, null, null, newsletter != null && newsletter));
                    } else {
                        // Otherwise a new account is created from the entered fields; an absent
                        // name or password field gives null for that value.
                        String email = getEmail();
                        String password = passwordField != null ? passwordField.getText().toString() : null;
                        String name = nameField != null ? nameField.getText().toString() : null;
                        Boolean newsletter = PreferencesHelper.isNewsletterSent(getContext());
                        // Without an entered name, the part of the email before "@" is used
                        String displayName = TextUtils.isEmpty(name)
                                ? TextUtils.isEmpty(email) ? null : !email.contains("@") ? email : email.split("@")[0] : name;
                        // A non-empty entered name wins. An empty email gives a null display name,
                        // and an email without "@" is used whole, so "user@host" becomes "user".
                        // The newsletter flag is passed exactly as PreferencesHelper returns it.
                        viewModel.execute(AccountViewModel.Operation.CREATE_ACCOUNT, null,
                                new StoreUserRequest.StoreUserParams(StoreUserRequest.StoreUserAction.Create, email, displayName,
                                        password, null, null, newsletter));
                    }
                }
            }
        });

        // ADJUST_PAN pans the window so the focused field stays visible above the soft keyboard,
        // instead of resizing the layout.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

        return view;
    }

    @Override
    public final void onResume() {
        super.onResume();
        EventStream.getInstance().sendViewedScreenEvent(EventStreamScreen.enter_password_iap);
        BaseGoogleAnalytics.getInstance().sendScreenViewEvent(AnalyticsScreen.enter_password_iap, false);
    }

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (signUpDescription != null) {
            signUpDescription.setVisibility(View.GONE);
        }

        String email = verifiedEmail;

        if (emailField != null) {
            emailField.setText(email);
        }

        getActivity();
        HandheldUiUtils.shouldShowPurchaseSelector(null);
        if (!FirebaseABTest.getInstance().shouldShowEmailScreenSimplified() && !TextUtils.isEmpty(FirebaseABTest.getInstance().getEmailScreenTopText())) {
        }

        HandheldUiUtils.shouldShowPurchaseFlow(getActivity());

        // In the purchase flow the title shows the getAboutUrl value, and outside it the
        // getAccessibilityUrl value. The title is hidden when the chosen value is empty.
        if (HandheldUiUtils.shouldShowPurchaseFlow(getActivity()) && !TextUtils.isEmpty(LoaderRegistry.getInstance().getAboutUrl())) {
            screenTitle.setText(LoaderRegistry.getInstance().getAboutUrl());
        } else if (!HandheldUiUtils.shouldShowPurchaseFlow(getActivity()) && !TextUtils.isEmpty(LoaderRegistry.getInstance().getAccessibilityUrl())) {
            screenTitle.setText(LoaderRegistry.getInstance().getAccessibilityUrl());
        } else {
            screenTitle.setVisibility(View.GONE);
        }

        if (nameLayout != null) {
            // The name field is shown only in the purchase flow; without it, the click handler
            // derives the display name from the email.
            nameLayout.setVisibility(HandheldUiUtils.shouldShowPurchaseFlow(getActivity()) ? View.VISIBLE : View.GONE);
        }

        boolean b = hasReceiptBeforeStart;

        // Scoping the view model to this fragment lets a running request survive recreation, and
        // the fragment observes authEvents as its own lifecycle owner.
        viewModel = new ViewModelProvider(this).get(AccountViewModel.class);
        viewModel.authEvents.observe(this, this);
        viewModel.startedWithoutReceipt = !b;

        // With a receipt or in the purchase flow, the editable email field and the terms are
        // shown. Otherwise the email is shown as read-only text, and the email field and terms are
        // hidden.
        if (HandheldUiUtils.shouldShowPurchaseFlow(getActivity()) || hasReceiptBeforeStart) {
            if (hasReceiptBeforeStart) {
                // The almost-there dialog, which names the app, appears only on first creation and
                // not after state is restored.
                if (savedInstanceState == null) {
                    BaseDialogFragment.show(InfoDialogFragment.create(DismissDialog.class, DismissDialog.DismissDialogContract.class,
                            getString(R.string.almost_there),
                            getString(R.string.it_looks_like_you_dont_have_a_brand_account_yet, getString(com.leanplum.fcm.R.string.app_name)),
                            null), "hasReceipt", this, null);
                }

                if (termsContainer != null && termsDescription != null) {
                    termsDescription.setVisibility(View.VISIBLE);
                    termsContainer.setVisibility(View.VISIBLE);
                }

                if (!TextUtils.isEmpty(LoaderRegistry.getInstance().getTermsUrl())) {
                    screenTitle.setText(LoaderRegistry.getInstance().getTermsUrl());
                }

                View layout = emailLayout;

                if (layout != null) {
                    layout.setVisibility(View.VISIBLE);

                    View errorMessageLayout = emailError;
                    if (errorMessageLayout != null) {
                        errorMessageLayout.setVisibility(View.INVISIBLE);
                    }
                }

                hideOptionalViews();

                if (!HandheldUiUtils.shouldShowPurchaseFlow(getActivity())) {
                    BaseGoogleAnalytics.getInstance().setSni(true);
                }
            }
            hideOptionalViews();

            View layout = emailLayout;

            if (layout != null) {
                layout.setVisibility(View.VISIBLE);

                View errorMessageLayout = emailError;
                if (errorMessageLayout != null) {
                    errorMessageLayout.setVisibility(View.INVISIBLE);
                }
            }

            if (termsContainer != null && termsDescription != null) {
                termsDescription.setVisibility(View.VISIBLE);
                termsContainer.setVisibility(View.VISIBLE);
            }

            if (!TextUtils.isEmpty(LoaderRegistry.getInstance().getLegalUrl())) {
                continueButton.setText(LoaderRegistry.getInstance().getLegalUrl().toUpperCase());
            }

            // If a request is still running, for example after rotation, the wait indicator is
            // shown again.
            if (viewModel.isBusy()) {
                showWait();
            }
            viewModel.isBusy();

        } else {
            if (emailAddressText != null) {
                emailAddressText.setText(email);
            }

            if (createAccountForEmail != null) {
                createAccountForEmail.setVisibility(View.VISIBLE);
            }
            if (emailAddressText != null) {
                emailAddressText.setVisibility(View.VISIBLE);
            }
            if (emailLayout != null) {
                emailLayout.setVisibility(View.GONE);
                if (emailError != null) {
                    emailError.setVisibility(View.GONE);
                }
            }

            if (termsContainer != null && termsDescription != null) {
                termsDescription.setVisibility(View.GONE);
                termsContainer.setVisibility(View.GONE);
            }
        }
    }
}
