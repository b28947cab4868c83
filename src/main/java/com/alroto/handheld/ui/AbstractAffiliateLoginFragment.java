/*
 * Runs affiliate (TV provider) sign-in. onViewCreated either reattaches to a saved registration
 * step or watches the affiliate list loader for the current auth provider. Picking an affiliate
 * starts a chain of activation steps, and loginRequestObserver receives each step's result:
 * registration code, then affiliate init, then a guest or affiliate login activity. Affiliate2
 * items go straight to a cloud login activity instead. Account sign-in outcomes arrive through
 * loginStateObserver from loginViewModel. Activity results with request offsets 3 and 5 finish the
 * flow. The shared state is selectedAffiliate, which is kept in the saved instance state under
 * logTag.
 */
package com.alroto.handheld.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import androidx.lifecycle.Observer;

import com.android.volley.VolleyError;
import com.leanplum.Leanplum;
import com.alroto.android.starzcommon.reporting.googleAnalytics.BaseGoogleAnalytics;
import com.alroto.android.starzcommon.util.AppUtil;
import com.alroto.android.starzcommon.util.CustomTabsHelper;
import com.alroto.android.starzcommon.util.ui.BaseDialogFragment;
import com.alroto.handheld.AffiliateCloudyLoginActivity;
import com.alroto.handheld.AffiliateLoginActivity;
import com.alroto.handheld.AuthenticationActivity;
import com.alroto.handheld.GuestLoginActivity;
import com.alroto.handheld.reporting.EventStream;
import com.alroto.starzplay.android.R;

import app.activation.ActivationRequest;
import app.activation.AuthManager;
import app.activation.LoaderRegistry;
import app.activation.UserDataManager;
import app.content.Affiliate;
import app.content.Affiliate2;
import app.content.OrderedItem;
import app.content.UserActivation;
import app.content.UserInfo;
import app.dialogs.DrawableDialog;
import app.dialogs.EmailEntryDialog;
import app.network.ErrorUtils;
import app.request.ActivationCodeRequest;
import app.request.CloudPassAffiliatesRequest;
import app.scroll.ViewHelper;
import app.sku.AccountViewModel;

import java.util.HashMap;
import java.util.Objects;

public abstract class AbstractAffiliateLoginFragment extends CredentialsFormFragment implements AffiliateAlertFragment.AffiliateAlertListener {
    public static final int UNSET = 0;
    /**
     * Set by selectAffiliate unless the item is flagged, restored in onViewCreated, and cleared
     * when the init step sends the user back to activation. Its subtype picks the path: Affiliate
     * runs the registration steps and Affiliate2 runs the cloud login. launchCloudPassLogin casts
     * it to Affiliate2, so it must hold that type when that method runs.
     */
    public OrderedItem selectedAffiliate;
    /**
     * One observer serves registrationCodeStep, affiliateInitStep and both list loaders.
     * onLoginRequestChanged tells them apart by comparing the identity of the result's request.
     */
    public final Observer loginRequestObserver = new Observer() {
        @Override
        public final void onChanged(Object value) {
            AbstractAffiliateLoginFragment.this.onLoginRequestChanged((ActivationRequest.ActivationResult) value);
        }
    };
    /**
     * Registered with the view model in onViewCreated through AccountViewModel.obtain.
     */
    public final Observer loginStateObserver = new Observer() {
        @Override
        public final void onChanged(Object value) {
            AbstractAffiliateLoginFragment.this.onLoginStateChanged((AccountViewModel.AuthEvent) value);
        }
    };
    /**
     * Null until onViewCreated runs. The request-offset-5 branch of onActivityResult calls it.
     */
    public AccountViewModel loginViewModel;
    public final AuthDismissListener dialogListener = new AuthDismissListener(this);

    public abstract void handleAuthResult(ActivationRequest activationRequest);

    public abstract void showLoginForm();

    @Override
    public final int getRegistrationMode() {
        return 2;
    }

    @Override
    public final String getDefaultErrorTitle() {
        return getString(R.string.have_brand, getString(com.leanplum.fcm.R.string.app_name));
    }

    /**
     * Errors hide the spinner and show a network dialog. Successes are routed by which request
     * produced them. Results that are neither error nor success fall through and do nothing.
     */
    private void onLoginRequestChanged(ActivationRequest.ActivationResult activationResult) {
        if (activationResult.isError()) {
            hideWait();
            DrawableDialog.showErrorDialog(ErrorUtils.getNetworkProblemMessage(activationResult.error, getResources()), ErrorUtils.getUserMessage(activationResult.error, getResources()), this);
        } else if (activationResult.isSuccess()) {
            // The observer is removed before the next step starts, so a later update from the
            // registration step cannot run the chain again.
            if (activationResult.request == AuthManager.getInstance().registrationCodeStep) {
                AuthManager.getInstance().registrationCodeStep.removeObserver(this.loginRequestObserver);
                OrderedItem orderedItem = this.selectedAffiliate;
                if (orderedItem instanceof Affiliate) {
                    // The init step is observed with the flag false, and its params wrap the
                    // selected Affiliate with the other three values null.
                    AuthManager.getInstance().affiliateInitStep.observe(this.loginRequestObserver, this, false, new ActivationCodeRequest.ActivationCodeParams((Affiliate) this.selectedAffiliate, null, null, null));
                } else {
                    launchCloudPassLogin();
                }
            } else if (activationResult.request == AuthManager.getInstance().affiliateInitStep) {
                UserActivation userActivation = (UserActivation) AuthManager.getInstance().affiliateInitStep.getResult();
                // There are three outcomes. A "Basic" activation type (any case) opens guest
                // login. Either of the two named affiliate ids on a device without Chrome Custom
                // Tabs clears the selection and returns to the activation screen. Anything else
                // opens affiliate login. Both activities use request offset 3.
                if ("Basic".equalsIgnoreCase(userActivation.type)) {
                    startActivityForResult(new Intent(getActivity(), GuestLoginActivity.class), ViewHelper.toCodeOffset(3));
                } else if (userActivation.affiliate != null && (userActivation.affiliate.id.equalsIgnoreCase("GoogleFiber") || userActivation.affiliate.id.equalsIgnoreCase("YouTubeTV")) && !CustomTabsHelper.isChromeCustomTabsSupported(getActivity().getApplicationContext())) {
                    this.selectedAffiliate = null;
                    ((AuthenticationActivity) getActivity()).showActivation();
                } else {
                    startActivityForResult(new Intent(getActivity(), AffiliateLoginActivity.class), ViewHelper.toCodeOffset(3));
                }
            } else if (activationResult.request == LoaderRegistry.getInstance().affiliateListLoader || activationResult.request == LoaderRegistry.getInstance().affiliateListCloudyLoader) {
                // List loader results are handed to an AffiliateListItem built from this fragment
                // and the result.
                activationResult.request.observeResult(new AffiliateListItem(this, activationResult));
            }
        }
    }

    @Override
    public final BaseDialogFragment.DismissListener<?> getListener(BaseDialogFragment baseDialogFragment) {
        // Only EmailEntryDialog gets dialogListener; every other dialog gets the inherited
        // dismissListener.
        if (baseDialogFragment instanceof EmailEntryDialog) {
            return this.dialogListener;
        }
        return this.dismissListener;
    }

    @Override
    public final void onA2P2Dismiss() {
        ((AuthenticationActivity) getActivity()).resumeApplicationFlow(true, this);
    }

    /**
     * Consumes the state before reading its error code and error, matches the event against the
     * state's events by identity, and calls dispatch(this) last, after every branch.
     */
    private void onLoginStateChanged(AccountViewModel.AuthEvent authEvent) {
        AccountViewModel.AuthState authState = authEvent.state;
        authState.consume();
        int errorCode = authState.getErrorCode();
        VolleyError error = authState.getError();
        // Success tags the Leanplum user with the account token. If the account has no email, the
        // email entry dialog is shown under tag "p", and getListener gives it dialogListener.
        // Otherwise the flow resumes with false.
        if (authEvent == authState.loginSucceeded) {
            Leanplum.setUserId(UserDataManager.getInstance().getAccountToken());
            if (TextUtils.isEmpty(UserInfo.getAccount().getEmail())) {
                EmailEntryDialog emailEntryDialog = BaseDialogFragment.create(EmailEntryDialog.class, EmailEntryDialog.Listener.class, null, null, R.style.BASE_INFO_DIALOG);
                Objects.toString(this);
                BaseDialogFragment.show(emailEntryDialog, "p", this, null);
            } else {
                ((AuthenticationActivity) getActivity()).resumeApplicationFlow(false, this);
            }
        } else if (authEvent == authState.loginFailed) {
            hideWait();
            // Codes 1409 and 1410 set an email field error. Codes 1103 and 1106 show the
            // brand-unavailable error. Code 1403 shows an unauthorized message naming the
            // affiliate. Every other code shows a server error with 1409 passed. Each branch sends
            // a login-fail event with its message.
            if (errorCode == 1409 || errorCode == 1410) {
                setEmailError(getString(R.string.incorrect_email_or_password_please_try_again));
                BaseGoogleAnalytics.getInstance().sendLoginFailEvent(getString(R.string.incorrect_email_or_password_please_try_again));
            } else if (errorCode == 1103 || errorCode == 1106) {
                BaseGoogleAnalytics.getInstance().sendLoginFailEvent(getString(R.string.brand_online_services_are_only_available_through_partners));
                showBrandUnavailableError(error);
            } else if (errorCode != 1403) {
                BaseGoogleAnalytics.getInstance().sendLoginFailEvent(getString(R.string.unable_to_connect_to_the_server));
                showServerError(1409, getString(R.string.unable_to_connect_to_the_server), error);
            } else {
                // With no affiliate selected, the message uses the lowercased "your affiliate"
                // string instead of a name.
                String affiliateName = getString(R.string.your_affiliate).toLowerCase();
                OrderedItem orderedItem = this.selectedAffiliate;
                if (orderedItem != null) {
                    affiliateName = orderedItem.getName();
                }
                String message = getString(R.string.it_looks_like_your_account_is_not_setup_to_watch_brand, affiliateName, getString(com.leanplum.fcm.R.string.app_name));
                BaseGoogleAnalytics.getInstance().sendLoginFailEvent(message);
                showError(getString(R.string.unauthorized), ErrorUtils.withCorrelationId(error, message));
            }
        } else if (authEvent == authState.networkFailed) {
            // Unlike loginFailed, this branch neither hides the spinner nor sends analytics
            // events.
            if (errorCode == 1103 || errorCode == 1106) {
                showBrandUnavailableError(error);
            } else {
                showServerError(1409, getString(R.string.unable_to_connect_to_the_server), error);
            }
        } else if (authEvent == authState.loading) {
            // The spinner shown here is hidden by the failure branch or by onActivityResult.
            showWait();
        }
        authState.dispatch(this);
    }

    /**
     * Provider and login events are sent before any check. A flagged item (isFlagged true; null
     * counts as not flagged) only shows the alert and is not stored. An Affiliate starts the
     * registration step with the flag true and shows the spinner. An Affiliate2 launches cloud
     * login at once. Any other subtype is stored and starts nothing.
     */
    public final void selectAffiliate(OrderedItem orderedItem) {
        EventStream.getInstance().sendSelectedProviderEvent(orderedItem.getName());
        BaseGoogleAnalytics.getInstance().sendLoginEvent();
        if (orderedItem.isFlagged() != null && orderedItem.isFlagged().booleanValue()) {
            AffiliateAlertFragment affiliateAlertFragment = new AffiliateAlertFragment();
            Bundle bundle = new Bundle();
            bundle.putParcelable("affiliate.alert.fragment.message", orderedItem.getItemKind());
            bundle.putBoolean("is.post", true);
            bundle.putString("mvpd.friendly.name", orderedItem.getName());
            affiliateAlertFragment.showAlert(getActivity(), bundle);
            return;
        }
        this.selectedAffiliate = orderedItem;
        if (orderedItem instanceof Affiliate) {
            AuthManager.getInstance().registrationCodeStep.observe(this.loginRequestObserver, this, true, null);
            showWait();
        } else if (orderedItem instanceof Affiliate2) {
            launchCloudPassLogin();
        }
    }

    public final void launchCloudPassLogin() {
        Intent intent = new Intent(getActivity(), AffiliateCloudyLoginActivity.class);
        // The affiliate goes out under "CloudPassAffiliate", and onActivityResult reads the
        // returned one from the same key.
        intent.putExtra("CloudPassAffiliate", (Affiliate2) this.selectedAffiliate);
        startActivityForResult(intent, ViewHelper.toCodeOffset(5));
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Offset 3 is the request code of both the guest and the affiliate login activities
        // started above.
        if (requestCode == ViewHelper.toCodeOffset(3)) {
            HashMap noExtras = new HashMap();
            Objects.toString(intent != null && intent.getExtras() != null ? AppUtil.bundleToMap(intent.getExtras()) : noExtras);
            // Any result other than RESULT_OK resumes the flow with true.
            boolean cancelFlow = resultCode != Activity.RESULT_OK;
            AuthenticationActivity authenticationActivity = (AuthenticationActivity) getActivity();
            authenticationActivity.resumeApplicationFlow(cancelFlow, this);
            hideWait();
        } else if (requestCode == ViewHelper.toCodeOffset(5)) {
            hideWait();
            // Login proceeds only when an affiliate came back with a non-empty lastToken and it is
            // the same object as selectedAffiliate. Login then uses LOGIN_AFFILIATE mode with
            // params built from that affiliate.
            Affiliate2 cloudPassAffiliate = intent == null ? null : (Affiliate2) intent.getParcelableExtra("CloudPassAffiliate");
            if (cloudPassAffiliate != null && !TextUtils.isEmpty(cloudPassAffiliate.lastToken) && this.selectedAffiliate == cloudPassAffiliate) {
                showWait();
                this.loginViewModel.performAffiliateLogin(AccountViewModel.LoginMode.LOGIN_AFFILIATE, null, TextUtils.isEmpty(cloudPassAffiliate.lastToken) ? null : new CloudPassAffiliatesRequest.CloudPassAffiliatesParams(cloudPassAffiliate));
            }
        } else {
            super.onActivityResult(requestCode, resultCode, intent);
        }
    }

    @Override
    public final void onDetach() {
        super.onDetach();
    }

    @Override
    public final void onSaveInstanceState(Bundle bundle) {
        // Stored under the logTag key. A null selection or any other subtype stores nothing.
        OrderedItem orderedItem = this.selectedAffiliate;
        if (orderedItem instanceof Affiliate) {
            bundle.putParcelable(this.logTag, (Affiliate) orderedItem);
        } else if (orderedItem instanceof Affiliate2) {
            bundle.putParcelable(this.logTag, (Affiliate2) orderedItem);
        }
        super.onSaveInstanceState(bundle);
    }

    @Override
    public final void onViewCreated(View view, Bundle bundle) {
        super.onViewCreated(view, bundle);
        // The assignment sits inside the condition, so a non-null bundle without a saved value
        // sets selectedAffiliate to null. With a saved selection, the fragment only reattaches to
        // the registration step, with the flag false. Otherwise it observes the list loader
        // matching the auth provider, or neither loader for any other provider.
        if (bundle != null && (this.selectedAffiliate = (OrderedItem) bundle.getParcelable(this.logTag)) != null) {
            AuthManager.getInstance().registrationCodeStep.observe(this.loginRequestObserver, this, false, null);
        } else {
            String authProvider = LoaderRegistry.getInstance().getAuthProvider();
            if (authProvider == "AdobePass") {
                LoaderRegistry.getInstance().affiliateListLoader.observe(this.loginRequestObserver, this, false, null);
            } else if (authProvider == "CloudPass") {
                LoaderRegistry.getInstance().affiliateListCloudyLoader.observe(this.loginRequestObserver, this, false, null);
            }
        }
        // The view model is obtained after the request observers are wired.
        this.loginViewModel = AccountViewModel.obtain(this, this.loginStateObserver);
    }
}
