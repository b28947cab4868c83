/*
 * Runs the e-mail step of sign-up. The screen shows only an e-mail field; name and password are
 * hidden, and the heading comes from an optional offer argument. A tap on either continue button
 * validates the address, then asks the shared account view model for a CHECK_EMAIL request, with
 * the view disabled meanwhile. The fragment observes the view model's auth events. A new address
 * stores the e-mail and resumes the activity flow, and a known address opens account creation.
 * Field errors are set on prefill or error events, and the view is enabled again on done. Remote
 * A/B values choose the button position, an optional ribbon and the button text.
 */
package com.alroto.handheld.ui;

import android.app.Activity;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Observer;

import app.activation.LoaderRegistry;
import app.content.SubscriptionPlan;
import app.imageloading.PreferencesHelper;
import app.request.StoreUserRequest;
import app.sku.AccountViewModel;
import com.alroto.android.starzcommon.StarzCommonNav;
import com.alroto.android.starzcommon.reporting.appsflyer.AppsFlyerTracker;
import com.alroto.android.starzcommon.reporting.facebook.BaseFacebookReporter;
import com.alroto.android.starzcommon.reporting.firebase.BaseFirebase;
import com.alroto.android.starzcommon.reporting.googleAnalytics.AnalyticsScreen;
import com.alroto.android.starzcommon.reporting.googleAnalytics.BaseGoogleAnalytics;
import com.alroto.android.starzcommon.reporting.tealium.BaseEventStream;
import com.alroto.android.starzcommon.reporting.tealium.EventStreamProperty;
import com.alroto.android.starzcommon.reporting.tealium.EventStreamScreen;
import com.alroto.android.starzcommon.reporting.tune.BaseTuneHelper;
import com.alroto.android.starzcommon.util.AppUtil;
import com.alroto.handheld.AuthenticationActivity;
import com.alroto.handheld.reporting.EventStream;
import com.alroto.handheld.util.FirebaseABTest;
import com.alroto.handheld.util.HandheldUiUtils;
import com.alroto.starzplay.android.R;

/**
 * Registered as observer through AccountViewModel.obtain in onViewCreated, so auth events reach
 * onChanged only after the view exists.
 */
public class EmailEntryFragment extends CreateAccountBaseFragment implements Observer<AccountViewModel.AuthEvent> {
    public static final int DEFAULT_INDEX = 0;
    /**
     * Offer read from the "offerComingFor" argument; when present it switches the heading to
     * account creation and shows its disclaimer.
     */
    public SubscriptionPlan offerInfo;
    public AccountViewModel viewModel;
    /**
     * Bound in onCreateView; null before then, which is why clearEmailError checks it.
     */
    public TextView signInErrorView = null;
    /**
     * Shared by both continue buttons, so the same check runs whichever one the A/B layout shows.
     */
    public final View.OnClickListener continueListener = new View.OnClickListener() {
        @Override
        public final void onClick(View view) {
            String email = EmailEntryFragment.this.getEmail();
            if (!TextUtils.isEmpty(email) && StarzCommonNav.EMAIL_PATTERN.matcher(email.toLowerCase()).matches()) {
                // A request already in flight makes the tap a no-op, so repeated taps never queue
                // a second check.
                if (EmailEntryFragment.this.viewModel.isLoading()) {
                    return;
                }
                ((AuthenticationActivity) EmailEntryFragment.this.getActivity()).showWait();
                // The whole view tree stays disabled until the view model reports done in
                // onChanged, which re-enables it.
                AppUtil.setEnabledRecursive(EmailEntryFragment.this.getView(), false);
                AccountViewModel accountViewModel = EmailEntryFragment.this.viewModel;
                Boolean newsletterSent = PreferencesHelper.isNewsletterSent(EmailEntryFragment.this.getActivity());
                // Only the action, the address and the stored newsletter flag are filled in the
                // request parameters; the other fields are null for an e-mail check.
                accountViewModel.runRequest(AccountViewModel.RequestType.CHECK_EMAIL, null,
                        new StoreUserRequest.StoreUserParams(StoreUserRequest.StoreUserAction.CheckEmail, email, null, null, null, null, newsletterSent));
                return;
            }
            // Invalid input is reported as a failed e-mail entry before the field error is shown.
            BaseEventStream.getInstance().sendEnteredAccountEmailEvent(false, EventStreamProperty.status_failure);
            EmailEntryFragment.this.setEmailError(EmailEntryFragment.this.getString(R.string.please_use_a_valid_email_address));
        }
    };
    /**
     * Bound to the sign-in error text so tapping that message goes straight to account creation.
     */
    public final View.OnClickListener createAccountListener = new View.OnClickListener() {
        @Override
        public final void onClick(View view) {
            EmailEntryFragment.this.openCreateAccount();
        }
    };

    @Override
    public final String getDefaultErrorTitle() {
        // The support e-mail is preferred as the error title; the free-trial string is used only
        // when none is configured.
        String supportEmail = LoaderRegistry.getInstance().getSupportEmail();
        return supportEmail == null ? getString(R.string.start_free_trial) : supportEmail;
    }

    @Override
    public final void clearEmailError() {
        // The extra sign-in message is hidden along with the base field error, so stale hints
        // disappear together.
        TextView textView = this.signInErrorView;
        if (textView != null) {
            textView.setVisibility(View.GONE);
        }
        super.clearEmailError();
    }

    /**
     * Reports the "have account" and checkout-start events to every analytics reporter, then
     * reopens the authentication activity. It passes mode 2, the typed e-mail in the extras and
     * the operation flag copied from the current intent.
     */
    public final void openCreateAccount() {
        EventStream.getInstance().sendStartedLoginEvent(EventStreamProperty.login_cta_create_account_page.getTag());
        BaseFirebase.getInstance().sendStarzAppHaveStarzEvent();
        BaseTuneHelper.getInstance().sendHaveStarzEvent();
        AppsFlyerTracker.getInstance().sendHaveStarzEvent();
        AppsFlyerTracker.getInstance().sendAuthenticatedAddToCartEvent();
        BaseFacebookReporter.getInstance().sendHaveStarzEvent();
        BaseFacebookReporter.getInstance().sendInitiatedCheckoutEvent();
        FragmentActivity activity = getActivity();
        String email = getEmail();
        // The instanceof test also yields false when the fragment is detached and getActivity
        // returns null, so the flag defaults to false.
        boolean forOperation = activity instanceof Activity && activity.getIntent() != null && activity.getIntent()
                .getBooleanExtra("com.alroto.android.auth.Activity.REGISTRATION.For.Operation", false);
        Bundle extras = new Bundle();
        extras.putString("com.alroto.android.auth.Activity.EMail", email);
        StarzCommonNav.startAuthenticationActivity(activity, 2, forOperation, null, extras);
    }

    @Override
    public final boolean onBackPressed() {
        // The exit event is sent before the base handling, and the press is always reported as
        // consumed.
        BaseFirebase.getInstance().sendEmailScreenExitEvent();
        super.onBackPressed();
        return true;
    }

    @Override
    public final void onChanged(AccountViewModel.AuthEvent authEvent) {
        AccountViewModel.AuthState authState = authEvent.state;
        // The state is consumed before branching and released for this observer at the end. The
        // event is matched by identity against the state's own event instances, so only one branch
        // runs per call.
        authState.consume();
        if (authEvent == authState.newSubscriber) {
            BaseGoogleAnalytics.getInstance().sendEnteredEmailEvent("unknown email", "new subscriber flow");
            FragmentActivity activity = getActivity();
            String email = getEmail();
            // The checked address is saved synchronously with commit under the same key that
            // onViewCreated reads, so a later visit to this screen starts pre-filled.
            PreferenceManager.getDefaultSharedPreferences(activity).edit()
                    .putString("com.alroto.androidtv.flow.c.purchase.create.verified.email", email).commit();
            ((AuthenticationActivity) getActivity()).resumeApplicationFlow(false, this);
        } else if (authEvent == authState.winback) {
            // A known address is sent to the same create-account path as the sign-in link.
            BaseGoogleAnalytics.getInstance().sendEnteredEmailEvent("known email", "winback flow");
            openCreateAccount();
        } else if (authEvent == authState.prefill) {
            // Server field messages come as named parameters; an empty or missing one leaves that
            // field's error untouched.
            String param = AccountViewModel.getParam(authState.getParams(), "EmailAddress");
            String param2 = AccountViewModel.getParam(authState.getParams(), "Password");
            if (!TextUtils.isEmpty(param)) {
                setEmailError(param);
            }
            if (!TextUtils.isEmpty(param2)) {
                setPasswordError(param2);
            }
        } else if (authEvent == authState.error) {
            // The message is resolved against the fragment's resources, so the fragment must still
            // be attached.
            setEmailError(authState.getErrorMessage(getResources()));
        } else if (authEvent == authState.done) {
            // Counterpart of showWait and the disable in the continue listener; without this
            // branch the form would stay locked.
            hideWait();
            AppUtil.setEnabledRecursive(getView(), true);
        }
        authState.release(this);
    }

    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Null when the fragment was created without arguments or without that parcelable.
        this.offerInfo = getArguments() == null ? null : (SubscriptionPlan) getArguments().getParcelable("offerComingFor");
    }

    @Override
    public final View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        // The base class builds the shared form and binds the continue buttons and fields used
        // below.
        View onCreateView = super.onCreateView(layoutInflater, viewGroup, bundle);
        this.signInErrorView = (TextView) onCreateView.findViewById(R.id.sign_in_here_error);
        this.signInErrorView.setOnClickListener(this.createAccountListener);
        // Exactly one of the two continue buttons is visible, chosen by the A/B flag.
        if (FirebaseABTest.getInstance().shouldRepositionEmailScreenButton()) {
            this.continueButton.setVisibility(View.GONE);
            this.continueButtonRepositioned.setVisibility(View.VISIBLE);
        } else {
            this.continueButton.setVisibility(View.VISIBLE);
            this.continueButtonRepositioned.setVisibility(View.GONE);
        }
        String emailScreenCtaType = FirebaseABTest.getInstance().getEmailScreenCtaType();
        String emailScreenRibbonText = FirebaseABTest.getInstance().getEmailScreenRibbonText();
        // The ribbon is added only when both the type and the text are non-empty.
        if (!TextUtils.isEmpty(emailScreenCtaType) && !TextUtils.isEmpty(emailScreenRibbonText)) {
            LinearLayout linearLayout = (LinearLayout) onCreateView.findViewById(R.id.email_cta_container);
            TextView textView;
            // Left-side variants are placed first in the container with an end margin
            boolean placeFirst;
            // An unrecognized type falls to the white-border right variant. For example
            // "white_ribbon_left" inflates the ribbon layout with its left background, gets an end
            // margin and is inserted at index 0.
            switch (emailScreenCtaType) {
                case "white_circle_left":
                    textView = (TextView) LayoutInflater.from(getContext()).inflate(R.layout.email_screen_white_circle_button, linearLayout, false);
                    placeFirst = true;
                    break;
                case "white_circle_right":
                    textView = (TextView) LayoutInflater.from(getContext()).inflate(R.layout.email_screen_white_circle_button, linearLayout, false);
                    placeFirst = false;
                    break;
                case "white_ribbon_left":
                    textView = (TextView) LayoutInflater.from(getContext()).inflate(R.layout.email_screen_white_ribbon_button, linearLayout, false);
                    textView.setBackgroundResource(R.drawable.rectangle_white_ribbon_left);
                    placeFirst = true;
                    break;
                case "white_ribbon_right":
                    textView = (TextView) LayoutInflater.from(getContext()).inflate(R.layout.email_screen_white_ribbon_button, linearLayout, false);
                    textView.setBackgroundResource(R.drawable.rectangle_white_ribbon_right);
                    placeFirst = false;
                    break;
                case "white_border_left":
                    textView = (TextView) LayoutInflater.from(getContext()).inflate(R.layout.email_screen_white_border_button, linearLayout, false);
                    placeFirst = true;
                    break;
                case "white_border_right":
                default:
                    textView = (TextView) LayoutInflater.from(getContext()).inflate(R.layout.email_screen_white_border_button, linearLayout, false);
                    placeFirst = false;
                    break;
            }
            // The ribbon text is parsed as HTML, so markup in the remote value is rendered.
            textView.setText(Html.fromHtml(emailScreenRibbonText));
            // Inflating against the container with attachToRoot false gives the view LinearLayout
            // parameters, which makes this cast hold.
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) textView.getLayoutParams();
            if (placeFirst) {
                layoutParams.setMarginEnd(getResources().getDimensionPixelSize(R.dimen.email_screen_ribbon_side_margin));
            } else {
                layoutParams.setMarginStart(getResources().getDimensionPixelSize(R.dimen.email_screen_ribbon_side_margin));
            }
            // Parameters are written back so the margin change applies before the view is added.
            textView.setLayoutParams(layoutParams);
            if (placeFirst) {
                linearLayout.addView(textView, 0);
            } else {
                linearLayout.addView(textView);
            }
        }
        this.continueButton.setOnClickListener(this.continueListener);
        this.continueButtonRepositioned.setOnClickListener(this.continueListener);
        // The CTA text below is applied after hideOptionalViews, so it is the last text set here.
        hideOptionalViews();
        // Button text precedence: the A/B text (parsed as HTML), otherwise the configured privacy
        // URL string, otherwise whatever the layout set.
        String emailScreenCtaText = FirebaseABTest.getInstance().getEmailScreenCtaText();
        if (!TextUtils.isEmpty(emailScreenCtaText)) {
            this.continueButton.setText(Html.fromHtml(emailScreenCtaText));
            this.continueButtonRepositioned.setText(Html.fromHtml(emailScreenCtaText));
        } else if (!TextUtils.isEmpty(LoaderRegistry.getInstance().getPrivacyUrl())) {
            this.continueButton.setText(LoaderRegistry.getInstance().getPrivacyUrl());
            this.continueButtonRepositioned.setText(LoaderRegistry.getInstance().getPrivacyUrl());
        }
        // The window pans for the keyboard instead of resizing.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        return onCreateView;
    }

    @Override
    public final void onResume() {
        super.onResume();
        // Sent on every resume, so returning to this screen counts as another view.
        EventStream.getInstance().sendViewedScreenEvent(EventStreamScreen.enter_email_iap);
        BaseGoogleAnalytics.getInstance().sendScreenViewEvent(AnalyticsScreen.enter_email_iap, false);
    }

    @Override
    public final void onViewCreated(View view, Bundle bundle) {
        super.onViewCreated(view, bundle);
        // The divider is hidden only when the social container exists.
        View socialContainer = this.socialLoginContainer;
        if (socialContainer != null) {
            socialContainer.setVisibility(View.GONE);
            View socialDivider = this.socialLoginDivider;
            if (socialDivider != null) {
                socialDivider.setVisibility(View.GONE);
            }
        }
        View linkContainer = this.loginLinkContainer;
        if (linkContainer != null) {
            linkContainer.setVisibility(View.GONE);
        }
        // The step reads only the e-mail: the shared form's name and password fields are hidden.
        if (this.nameLayout != null) {
            this.nameLayout.setVisibility(View.GONE);
        }
        if (this.passwordLayout != null) {
            this.passwordLayout.setVisibility(View.GONE);
        }
        // With an offer the heading changes and the disclaimer is shown, or the description is
        // hidden when the disclaimer is empty. Without one the app description is shown if it is
        // non-empty, else the description is hidden.
        if (this.offerInfo != null) {
            this.screenTitle.setText(R.string.create_your_account);
            View description = this.signUpDescription;
            if (description != null) {
                description.setVisibility(View.VISIBLE);
            }
            if (!TextUtils.isEmpty(this.offerInfo.disclaimer)) {
                this.signUpDescription.setText(this.offerInfo.disclaimer);
            } else {
                View hiddenDescription = this.signUpDescription;
                if (hiddenDescription != null) {
                    hiddenDescription.setVisibility(View.GONE);
                }
            }
        } else if (!TextUtils.isEmpty(LoaderRegistry.getInstance().getAppDescription(getContext()))) {
            this.signUpDescription.setText(LoaderRegistry.getInstance().getAppDescription(getContext()));
            View description = this.signUpDescription;
            if (description != null) {
                description.setVisibility(View.VISIBLE);
            }
        } else {
            View description = this.signUpDescription;
            if (description != null) {
                description.setVisibility(View.GONE);
            }
        }
        FragmentActivity activity = getActivity();
        // Reads the address saved by the new-subscriber branch of onChanged and puts it back in
        // the field.
        String verifiedEmail = PreferenceManager.getDefaultSharedPreferences(activity)
                .getString("com.alroto.androidtv.flow.c.purchase.create.verified.email", null);
        if (!TextUtils.isEmpty(verifiedEmail)) {
            TextView textView = this.emailField;
            if (textView != null) {
                textView.setText(verifiedEmail);
            }
        }
        getActivity();
        HandheldUiUtils.shouldShowPurchaseSelector(null);
        if (TextUtils.isEmpty(FirebaseABTest.getInstance().getEmailScreenTopText())) {
            FirebaseABTest.getInstance().shouldShowEmailScreenSimplified();
            FirebaseABTest.getInstance().shouldShowEmailScreenSimplified();
        }
        // The view model may already be running a request when the view is rebuilt, so the wait
        // indicator is restored to match.
        this.viewModel = AccountViewModel.obtain(this, this);
        if (this.viewModel.isLoading()) {
            showWait();
        }
    }
}
