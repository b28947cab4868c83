/*
 * Runs the login screen: an email and password form, plus optional provider, Google and Apple
 * sign-in entries. onClick validates the input and starts operations on authViewModel. The results
 * come back as AuthEvents to onChanged, which shows field errors or dialogs, or resumes the app
 * flow through the host AuthenticationActivity. Dialogs shown here are routed back by getListener,
 * which uses the dialog type or tag, to the listener fields. authViewModel is attached only in
 * onViewCreated. The host activity must be an AuthenticationActivity and a WaitIndicator, because
 * both casts are made unchecked.
 */
package com.alroto.handheld.ui;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.lifecycle.Observer;

import com.android.volley.VolleyError;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes;
import com.leanplum.Leanplum;
import com.alroto.android.starzcommon.StarzCommonNav;
import com.alroto.android.starzcommon.reporting.googleAnalytics.AnalyticsScreen;
import com.alroto.android.starzcommon.reporting.googleAnalytics.BaseGoogleAnalytics;
import com.alroto.android.starzcommon.reporting.tealium.EventStreamProperty;
import com.alroto.android.starzcommon.reporting.tealium.EventStreamScreen;
import com.alroto.android.starzcommon.util.AppUtil;
import com.alroto.android.starzcommon.util.ui.BaseDialogFragment;
import com.alroto.android.starzcommon.util.ui.WaitIndicator;
import com.alroto.handheld.AuthenticationActivity;
import com.alroto.handheld.reporting.AppsFlyerReporting;
import com.alroto.handheld.reporting.EventStream;
import com.alroto.handheld.util.ABTestDebugOverride;
import com.alroto.handheld.util.HandheldUiUtils;
import com.alroto.starzplay.android.R;

import app.activation.LoaderRegistry;
import app.activation.UserDataManager;
import app.dialogs.AppleSignInDialog;
import app.dialogs.ConfirmDialog;
import app.dialogs.DrawableDialog;
import app.dialogs.ForgotPasswordDialog;
import app.request.ConnectAccountRequest;
import app.request.StoreUserRequest;
import app.sku.AccountViewModel;

import java.util.UUID;

/**
 * Login fragment
 */
public class LoginFragment extends CredentialsFormFragment implements View.OnClickListener, Observer<AccountViewModel.AuthEvent> {

    /**
     * Null until onViewCreated attaches it; click handlers and dialog listeners dereference it.
     */
    public AccountViewModel authViewModel;
    /**
     * Made visible only when the arguments carry an "Email".
     */
    public View accountExistsView;

    /**
     * The dialog type is checked first, then the tag. The tags must match those passed when each
     * dialog is shown ("ConnectGoogle", "NoMatch", "ConnectGoogleError"). Any other dialog,
     * including the forgot-password dialog, gets dismissListener.
     */
    @Override
    public BaseDialogFragment.DismissListener<?> getListener(BaseDialogFragment dialog) {
        if(dialog instanceof AppleSignInDialog) {
            return linkAccountListener;
        } else if ("ConnectGoogle".equals(dialog.getTag())) {
            return connectGoogleListener;
        } else if ("NoMatch".equals(dialog.getTag())) {
            return noMatchListener;
        } else if ("ConnectGoogleError".equals(dialog.getTag())) {
            return connectGoogleErrorListener;
        }
        return dismissListener;
    }

    @Override
    public int getRegistrationMode() {
        return 2;
    }

    @Override
    public String getDefaultErrorTitle(){
        return null;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        AppUtil.describeIntent(data);
        // Sign-in results delivered to this fragment are passed to AccountViewModel before the
        // superclass handles them.
        AccountViewModel.handleActivityResult(this, requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onChanged(AccountViewModel.AuthEvent e) {
        // Each branch below identifies the event by reference, comparing it against the event
        // fields of its AuthState.
        AccountViewModel.AuthState state = e.state;
        state.describeContent();
        int errorCode = state.getErrorCode();
        VolleyError volleyError = state.getVolleyError();

        if (e == state.loginSuccess || e == state.connectSuccess) {
            // Every login or connect success sets the Leanplum user id to the stored account
            // token.
            Leanplum.setUserId(UserDataManager.getInstance().getAccountToken());
            // In non-debug builds, a connect success skips this branch and reaches the final else,
            // which resumes the flow the same way.
            if (e == state.connectSuccess && AppUtil.isDebug) {
                if (state.linkStatus == state.newlyLinked) {
                    Toast.makeText(getActivity(), state.getOperation() == AccountViewModel.Operation.CONNECT_ACCOUNT_APPLE ? "Newly linked Apple Account" : "Newly linked Google Account", Toast.LENGTH_LONG).show();
                } else if (state.linkStatus == state.alreadyLinked) {
                    Toast.makeText(getActivity(), state.getOperation() == AccountViewModel.Operation.CONNECT_ACCOUNT_APPLE ? "Already linked Apple Account" : "Already linked Google Account", Toast.LENGTH_LONG).show();
                }
                // Don't prompt connect google/apple dialog
                ((AuthenticationActivity)getActivity()).resumeApplicationFlow(false, this);
            } else if (e == state.loginSuccess && state.linkStatus == state.notLinked) {
                String email;
                // The Google email is read only when a Google client exists or a client id is
                // configured. The current sign-in account is preferred over the last signed-in
                // one.
                if (authViewModel.googleSignInClient != null || !TextUtils.isEmpty(AppUtil.appContext.getResources().getString(R.string.google_signin_client_id))) {
                    GoogleSignInAccount account = authViewModel.googleSignIn.account;
                    if (account == null) {
                        account = GoogleSignIn.getLastSignedInAccount(AppUtil.appContext);
                    }
                    email = account != null ? account.getEmail() : null;
                } else {
                    email = null;
                }
                ConfirmDialog.showConfirmWithAction(
                        getString(R.string.title_link_after_login),
                        getString(R.string.message_link_after_login, TextUtils.isEmpty(email) ? getString(R.string.email_address) : email),
                        getString(R.string.link_accounts).toUpperCase(), getString(R.string.no_thanks).toUpperCase(),
                        "ConnectGoogle", this, false);
            } else {
                ((AuthenticationActivity)getActivity()).resumeApplicationFlow(false, this);
            }
        } else if (e == state.googleSignInError) {
            hideWait();
            // A failed silent connect comes from the link prompt, so an error dialog is shown
            // whose dismissal resumes the flow. A user cancellation is only reported to analytics.
            if (state.getOperation() == AccountViewModel.Operation.CONNECT_ACCOUNT_SILENT) {
                DrawableDialog.showMessageDialog(getString(R.string.title_error_connecting_account), getString(R.string.message_error_connecting_account), "ConnectGoogleError", this);
            } else if (errorCode == GoogleSignInStatusCodes.SIGN_IN_CANCELLED) {
                BaseGoogleAnalytics.getInstance().sendLoginFailEvent(getString(R.string.user_cancelled));
            }
            else
            {
                showGenericError(volleyError);
            }
        } else if (e == state.loginError || e == state.connectError) {
            hideWait();
            // The error code picks the handling: 1409/1410 mark the email field; 10014 shows the
            // "NoMatch" dialog with Apple or Google wording based on the operation; 1103/1106 show
            // the brand-unavailable error; any other code shows the server error with 1409.
            if (state.getOperation() == AccountViewModel.Operation.CONNECT_ACCOUNT_SILENT) {
                DrawableDialog.showMessageDialog(getString(R.string.title_error_connecting_account), getString(R.string.message_error_connecting_account), "ConnectGoogleError", this);
                BaseGoogleAnalytics.getInstance().sendLoginFailEvent(getString(R.string.message_error_connecting_account));
            } else if (errorCode == 1409 || errorCode == 1410) {
                // Invalid email or password
                setEmailError(getString(R.string.incorrect_email_or_password_please_try_again));
                BaseGoogleAnalytics.getInstance().sendLoginFailEvent(getString(R.string.incorrect_email_or_password_please_try_again));
            } else if (errorCode == 10014) {
                ConfirmDialog.showConfirmWithAction(getString(R.string.connect_account_does_not_exist_title).toUpperCase(),
                        getString(state.getOperation() == AccountViewModel.Operation.CONNECT_ACCOUNT_APPLE ? R.string.connect_account_does_not_exist_apple : R.string.connect_account_does_not_exist_google, getString(R.string.app_name)),
                        getString(R.string.try_again).toUpperCase(), getString(R.string.sign_up).toUpperCase(),
                        "NoMatch", this, false);
                BaseGoogleAnalytics.getInstance().sendLoginFailEvent(getString(R.string.connect_account_does_not_exist_title));
            } else if (errorCode == 1103 || errorCode == 1106) {
                BaseGoogleAnalytics.getInstance().sendLoginFailEvent(getString(R.string.brand_online_services_are_only_available_through_partners));
                showBrandUnavailableError(volleyError);
            } else {
                BaseGoogleAnalytics.getInstance().sendLoginFailEvent(getString(R.string.unable_to_connect_to_the_server));
                showServerError(1409, getString(R.string.unable_to_connect_to_the_server), volleyError);
            }
        } else if (e == state.validationError) {
            hideWait();
            // Per-field messages are pulled from the error response by field name. Each one is
            // applied only if it is non-empty, so both fields can show errors at once.
            String msgEmail = AccountViewModel.getFieldError(volleyError, "EmailAddress");
            String msgPassword = AccountViewModel.getFieldError(volleyError, "Password");
            if (!TextUtils.isEmpty(msgEmail)) {
                setEmailError(msgEmail);
            }
            if (!TextUtils.isEmpty(msgPassword)) {
                setPasswordError(msgPassword);
            }
        } else if (e == state.networkError) {
            // Network errors use the same 1103/1106 split as login errors.
            if (errorCode == 1103 || errorCode == 1106) {
                showBrandUnavailableError(volleyError);
            } else {
                // Unable to connect to the server
                showServerError(1409, getString(R.string.unable_to_connect_to_the_server), volleyError);
            }
        } else if (e == state.stopped) {
            hideWait();
        }
        // Runs after every branch, including events that match no branch.
        state.markHandled(this);
    }

    /**
     * Handles the Apple sign-in dialog result. A missing id token or code ends the attempt by
     * hiding the wait indicator. Otherwise an unauthenticated link (LinkUnAuth) is requested with
     * the token, the code and the configured Apple client id.
     */
    public final AppleSignInDialog.AppleSignInDialogListener linkAccountListener = new AppleSignInDialog.AppleSignInDialogListener() {
        @Override
        public void onAppleSignInResult(String idToken, String code) {
            if (TextUtils.isEmpty(idToken) || TextUtils.isEmpty(code)) {
                hideWait();
                return;
            }
            authViewModel.execute(AccountViewModel.Operation.CONNECT_ACCOUNT_APPLE, null, new ConnectAccountRequest.ConnectAccountParams(ConnectAccountRequest.ConnectAccountType.LinkUnAuth, idToken, null, null, code, AppUtil.appContext.getResources().getString(R.string.apple_signin_client_id)));
        }

        @Override
        public void onDismiss(AppleSignInDialog dialog) {
            hideWait();
        }
    };

    /**
     * Handles the "ConnectGoogle" link prompt. Accepting starts a silent connect, whose failures
     * show the "ConnectGoogleError" dialog. Declining or dismissing resumes the app flow without
     * linking.
     */
    public final ConfirmDialog.ConfirmDialogListener connectGoogleListener = new ConfirmDialog.ConfirmDialogListener() {
        @Override
        public void onPositiveButtonClicked(ConfirmDialog dialog) {
            ((WaitIndicator) getActivity()).showWait();
            authViewModel.connectGoogle(AccountViewModel.Operation.CONNECT_ACCOUNT_SILENT);
        }

        @Override
        public void onNegativeButtonClicked(ConfirmDialog dialog) {
            ((AuthenticationActivity)getActivity()).resumeApplicationFlow(false, LoginFragment.this);
        }

        @Override
        public void onDismiss(ConfirmDialog dialog) {
            ((AuthenticationActivity)getActivity()).resumeApplicationFlow(false, LoginFragment.this);
        }
    };

    /**
     * Only the negative choice acts, launching navigation flow 1; the positive choice and
     * dismissal have no effect.
     */
    public final ConfirmDialog.ConfirmDialogListener noMatchListener = new ConfirmDialog.ConfirmDialogListener() {
        @Override
        public void onPositiveButtonClicked(ConfirmDialog dialog) {
            dialog.getTag();
        }

        @Override
        public void onNegativeButtonClicked(ConfirmDialog dialog) {
            dialog.getTag();

            StarzCommonNav.launchFlow(getActivity(), 1);
        }

        @Override
        public void onDismiss(ConfirmDialog dialog) {
            dialog.getTag();
        }
    };

    /**
     * Dismissing the connect error dialog resumes the app flow, so a failed link does not block
     * login.
     */
    public final DrawableDialog.DrawableDialogHost connectGoogleErrorListener = new DrawableDialog.DrawableDialogHost() {
        @Override
        public void onDismiss(DrawableDialog dialog) {
            ((AuthenticationActivity)getActivity()).resumeApplicationFlow(false, LoginFragment.this);
        }
    };

    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        if (viewId == R.id.login_button) {
            // The non-short-circuit & runs both validators even when the email check fails, so
            // both fields can show errors at once.
            if (!(validateEmail(false) & validatePassword(false))) {
                BaseGoogleAnalytics.getInstance().sendLoginEvent();
                BaseGoogleAnalytics.getInstance().sendLoginFailEvent(getString(R.string.password_must_be_at_least_six_character_or_more));
            } else {
                BaseGoogleAnalytics.getInstance().sendLoginEvent();
                showWait();
                AppUtil.hideKeyboard(getActivity());
                // The email saved here is the one onViewCreated pre-fills when no "Email" argument
                // is given.
                ABTestDebugOverride.setLastEmailUsed(getActivity(), getEmail());
                // The password is null when there is no password field.
                authViewModel.execute(AccountViewModel.Operation.LOGIN_ACCOUNT, null, new StoreUserRequest.StoreUserParams(StoreUserRequest.StoreUserAction.Login, getEmail(), null, passwordField != null ? passwordField.getText().toString() : null, null, null, null));
            }
        } else if (viewId == R.id.forgot_password_tv) {
            String email = getEmail();
            // The current email is passed under "EMAIL" only when the created dialog has an
            // arguments bundle.
            ForgotPasswordDialog forgotDialog = BaseDialogFragment.create(ForgotPasswordDialog.class, ForgotPasswordDialog.ForgotPasswordDialogHost.class, null, null, -1);
            if (forgotDialog.getArguments() != null) {
                forgotDialog.getArguments().putString("EMAIL", email);
            }
            BaseDialogFragment.show(forgotDialog, "ForgotPasswordDialog", this, null);
        } else if (viewId == R.id.provider_login_layout) {
            EventStream.getInstance().sendSelectedLoginTypeEvent(EventStreamProperty.login_type_provider);
            AuthenticationActivity authenticationActivity = (AuthenticationActivity) getActivity();
            authenticationActivity.showAffiliateLogin();
        } else if (viewId == R.id.google_login_layout) {
            showWait();

            BaseGoogleAnalytics.getInstance().sendLoginEvent();

            // The outcome arrives through onChanged, which hides the wait indicator on error or
            // stop events.
            authViewModel.connectGoogle(AccountViewModel.Operation.CONNECT_ACCOUNT);

        } else if (viewId == R.id.apple_login_layout) {
            boolean result = false;

            BaseGoogleAnalytics.getInstance().sendLoginEvent();

            Resources resources = AppUtil.getResourcesOf(this);
            String clientId = resources.getString(R.string.apple_signin_client_id);
            // The redirect URL is stored in a static field of AppleSignInDialog, where it is
            // shared by every dialog instance.
            AppleSignInDialog.redirectUrl = resources.getString(R.string.apple_signin_redirect_url);
            if (!TextUtils.isEmpty(AppleSignInDialog.redirectUrl)) {
                String nonce = UUID.randomUUID().toString();
                // Builds the authorize URL with the client id, the redirect URL, the response type
                // "code id_token" (with an encoded space), the fragment response mode and a fresh
                // random nonce.
                String url = "https://appleid.apple.com/auth/authorize"
                        .concat("?client_id=").concat(clientId)
                        .concat("&redirect_uri=").concat(AppleSignInDialog.redirectUrl)
                        .concat("&response_type=").concat("code%20id_token")
                        .concat("&response_mode=").concat("fragment")
                        .concat("&nonce=").concat(nonce);

                AppleSignInDialog appleDialog = BaseDialogFragment.create(AppleSignInDialog.class, AppleSignInDialog.AppleSignInDialogListener.class, null, null, R.style.BASE_INFO_DIALOG);
                Bundle b = appleDialog.getArguments();
                if (b != null) {
                    b.putString("URL", url);
                }
                BaseDialogFragment.show(appleDialog, "APPLE_SIGN_IN_DIALOG", this, null);
                result = true;
            }

            // The wait indicator is shown only when the Apple dialog was actually opened; with no
            // redirect URL, the tap does nothing.
            if (result) {
                showWait();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_login_ott, container, false);
        rootView.findViewById(R.id.forgot_password_tv).setOnClickListener(this);
        rootView.findViewById(R.id.login_button).setOnClickListener(this);

        // Provider login appears only when an affiliate (TV provider) sign-in is configured.
        if (LoaderRegistry.getInstance().getAuthProvider() != null) {
            // affiliate_options is made visible whenever at least one of the provider, Google or
            // Apple options applies.
            rootView.findViewById(R.id.affiliate_options).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.provider_login_layout).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.provider_login_layout).setOnClickListener(this);
        }

        // An empty Google or Apple client id hides that option and leaves it without a click
        // listener.
        if (!TextUtils.isEmpty(getResources().getString(R.string.google_signin_client_id))) {
            rootView.findViewById(R.id.affiliate_options).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.google_login_layout).setOnClickListener(this);
        } else {
            rootView.findViewById(R.id.google_login_layout).setVisibility(View.GONE);
        }

        if (!TextUtils.isEmpty(getResources().getString(R.string.apple_signin_client_id))) {
            rootView.findViewById(R.id.affiliate_options).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.apple_login_layout).setOnClickListener(this);
        } else {
            rootView.findViewById(R.id.apple_login_layout).setVisibility(View.GONE);
        }

        TextView screenTitleTv = (TextView) rootView.findViewById(R.id.screen_title_tv);
        screenTitleTv.setText(getString(R.string.log_in_to_brand, getString(R.string.app_name)));

        accountExistsView = rootView.findViewById(R.id.account_exists);
        // Clips the account-exists notice to the card outline shape.
        accountExistsView.setOutlineProvider(HandheldUiUtils.cardImageOutline);
        accountExistsView.setClipToOutline(true);

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // These events are sent on every resume, not only on the first display.
        EventStream.getInstance().sendViewedScreenEvent(EventStreamScreen.enter_password_login);
        EventStream.getInstance().sendViewedScreenEvent(EventStreamScreen.login_starz_streaming);
        BaseGoogleAnalytics.getInstance().sendScreenViewEvent(AnalyticsScreen.enter_password_login, false);

        AppsFlyerReporting.getInstance().sendAuthenticatedSigninEvent();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // An "Email" argument fills the field and shows the account-exists notice. Without it, the
        // email from the last login attempt is used and the notice stays hidden.
        String email = getArguments() != null ? getArguments().getString("Email") : null;
        if (!TextUtils.isEmpty(email)) {
            if (emailField != null) emailField.setText(email);
            accountExistsView.setVisibility(View.VISIBLE);
        } else {
            email = ABTestDebugOverride.getLastEmailUsed(getActivity());

            if (!TextUtils.isEmpty(email)) {
                if (emailField != null) emailField.setText(email);
            }
        }

        // Attached last, after the view exists, so handlers that use authViewModel work only once
        // this has run.
        authViewModel = AccountViewModel.attach(this, this);
    }

}
