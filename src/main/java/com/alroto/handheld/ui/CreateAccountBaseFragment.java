/*
 * Base create-account screen that inflates the account form and sets the title from an A/B header
 * text or its fallbacks. It also opens dialogs from the terms and privacy links and sets up the
 * newsletter checkbox from partner properties. Back either returns to the application flow or,
 * when the user already holds a receipt, asks for confirmation first. Only the negative button of
 * that dialog acts: it closes the activity together with those below it in its task. getListener
 * sends ConfirmDialog callbacks to dialogListener and every other dialog to dismissListener.
 */
package com.alroto.handheld.ui;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatCheckBox;

import com.alroto.android.starzcommon.reporting.googleAnalytics.AnalyticsScreen;
import com.alroto.android.starzcommon.reporting.googleAnalytics.BaseGoogleAnalytics;
import com.alroto.android.starzcommon.reporting.tealium.EventStreamScreen;
import com.alroto.android.starzcommon.util.ui.BaseDialogFragment;
import com.alroto.android.starzcommon.util.ui.ConfirmDialogFragment;
import com.alroto.handheld.AuthenticationActivity;
import com.alroto.handheld.reporting.EventStream;
import com.alroto.handheld.reporting.GoogleAnalytics;
import com.alroto.handheld.util.FirebaseABTest;
import com.alroto.handheld.util.HandheldUiUtils;
import com.alroto.starzplay.android.R;

import app.activation.LoaderRegistry;
import app.dialogs.ConfirmDialog;
import app.dialogs.PrivacyNoticeDialog;
import app.dialogs.WebTextDialog;
import app.imageloading.BackPressHandler;
import app.imageloading.PreferencesHelper;
import app.ui.listeners.CancelClickListener;

public abstract class CreateAccountBaseFragment extends CredentialsFormFragment implements BackPressHandler, View.OnClickListener {
    /**
     * Read from arguments and forced true by hasReceiptBeforeStart; it decides whether back asks
     * for confirmation.
     */
    public boolean hasReceipt = false;
    public boolean hasReceiptBeforeStart = false;
    public static final int NO_REQUEST_CODE = 0;
    public AppCompatCheckBox marketingCheckbox;
    public TextView screenTitle;
    public TextView createAccountForEmail;
    public Button continueButton;
    public Button continueButtonRepositioned;
    public TextView signUpDescription;
    public TextView emailAddressText;
    public TextView termsText;
    public TextView privacyText;
    public LinearLayout termsContainer;
    public TextView termsDescription;
    /** Row of the "already have an account? log in" prompt. */
    public LinearLayout loginLinkContainer;
    /** Social sign-in buttons and the divider above them; null when the layout has none. */
    public View socialLoginContainer;
    public View socialLoginDivider;

    /**
     * Hides the email header rows; either view may be null, and a null one is skipped.
     */
    public void hideOptionalViews() {
        if (createAccountForEmail != null) {
            createAccountForEmail.setVisibility(View.GONE);
        }

        if (emailAddressText != null) {
            emailAddressText.setVisibility(View.GONE);
        }
    }

    /**
     * ConfirmDialog instances get dialogListener for their button callbacks, and any other dialog
     * gets dismissListener.
     */
    @Override
    public BaseDialogFragment.DismissListener<?> getListener(BaseDialogFragment instance) {
        if (instance instanceof ConfirmDialog) {
            return dialogListener;
        }
        return dismissListener;
    }

    public final ConfirmDialog.ConfirmDialogListener dialogListener = new ConfirmDialog.ConfirmDialogListener() {
        @Override
        public void onPositiveButtonClicked(ConfirmDialog fragment) {
        }

        @Override
        public void onNegativeButtonClicked(ConfirmDialog fragment) {
            // finishAffinity runs before the analytics call, and needs the fragment to be attached
            // so getActivity is non-null.
            getActivity().finishAffinity();
            GoogleAnalytics.getInstance().sendExitWithoutAccountEvent();
        }

        @Override
        public void onDismiss(ConfirmDialog fragment) {
        }
    };

    /**
     * Always consumes back; without a receipt, AuthenticationActivity resumes the application flow
     * with this fragment.
     */
    @Override
    public boolean onBackPressed() {
        if (hasReceipt) {
            ConfirmDialog.showConfirmWithAction(getString(R.string.are_you_sure_you_want_to_leave_now), getString(R.string.you_have_already_paid, getString(com.leanplum.fcm.R.string.app_name)),
                    getString(R.string.stay).toUpperCase(), getString(R.string.leave).toUpperCase(),
                    this.getClass().getSimpleName(), this, false);
        } else {
            ((AuthenticationActivity) getActivity()).resumeApplicationFlow(true, this);
        }

        return true;
    }

    @Override
    public int getRegistrationMode() {
        return 1;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Missing arguments leave both flags false. With hasReceipt false and
        // hasReceiptBeforeStart true, hasReceipt ends up true.
        if (getArguments() != null) {
            hasReceipt = getArguments().getBoolean("hasReceipt");
            hasReceiptBeforeStart = getArguments().getBoolean("hasReceiptBeforeStart");
            if(hasReceiptBeforeStart) {
                hasReceipt = true;
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflated with a null parent, so the root's layout_ attributes are not resolved against a
        // container.
        View view = inflater.inflate(R.layout.fragment_authenticate_create_account, null);
        continueButton = view.findViewById(R.id.continue_button);
        continueButtonRepositioned = view.findViewById(R.id.continue_button_repositioned);
        screenTitle = view.findViewById(R.id.screen_title);
        createAccountForEmail = view.findViewById(R.id.create_account_for_email);
        emailAddressText = view.findViewById(R.id.create_account_for_email_email);
        signUpDescription = view.findViewById(R.id.sign_up_description);

        termsText = view.findViewById(R.id.terms_text_tv);
        privacyText = view.findViewById(R.id.privacy_text_tv);
        termsContainer = view.findViewById(R.id.terms_text_ll);

        termsDescription = view.findViewById(R.id.terms_description_tv);

        // Both links must exist in the layout; onClick tells them apart by identity.
        termsText.setOnClickListener(this);
        privacyText.setOnClickListener(this);

        ((AuthenticationActivity) getActivity()).loadBackgroundArt(false);

        // Title priority: a non-empty A/B header text; otherwise the simplified-screen string when
        // that test is on; otherwise a non-empty getAboutUrl value; failing all three, the
        // layout's own text stays.
        String title = FirebaseABTest.getInstance().getEmailScreenHeaderText();
        if (!TextUtils.isEmpty(title)) {
            screenTitle.setText(title);
        } else {
            if (FirebaseABTest.getInstance().shouldShowEmailScreenSimplified()) {
                screenTitle.setText(getString(R.string.what_is_your_email));
            } else {
                String textScreenTitle = LoaderRegistry.getInstance().getAboutUrl();
                if(!TextUtils.isEmpty(textScreenTitle)) {
                    screenTitle.setText(textScreenTitle);
                }
            }
        }

        LinearLayout loginPromptLayout = (LinearLayout) view.findViewById(R.id.login_ll);
        loginLinkContainer = loginPromptLayout;
        socialLoginContainer = view.findViewById(R.id.social_login_container);
        socialLoginDivider = view.findViewById(R.id.social_login_divider);
        TextView loginPromptLink = (TextView) view.findViewById(R.id.login_link);

        HandheldUiUtils.setLoginPrompt(getContext(), loginPromptLink, new CancelClickListener(8, this));

        // newsletter opt-in
        marketingCheckbox = view.findViewById(R.id.marketing_checkbox);
        // A missing property reads as false, so its absence also forces the newsletter preference
        // to true.
        if (!LoaderRegistry.getInstance().partnerPropertiesLoader.getResult().getBooleanExtra("show_newsletter_checkbox", false)) {
            // force send-newsletter if the check-box is disabled.
            Context context = getContext();
            PreferencesHelper.putBoolean2(context, "com.alroto.mobile.is_send_newsletter_create_account", true);
        }
        if (marketingCheckbox != null) {
            // Visibility mirrors the same partner property, and the initial check state comes from
            // the stored newsletter preference.
            marketingCheckbox.setVisibility(LoaderRegistry.getInstance().partnerPropertiesLoader.getResult().getBooleanExtra("show_newsletter_checkbox", false) ? View.VISIBLE : View.GONE);
            marketingCheckbox.setChecked(PreferencesHelper.isNewsletterSent(getContext()));
            marketingCheckbox.setOnCheckedChangeListener(new SettingsCheckedListener(this, 2));
        }

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        EventStream.getInstance().sendViewedScreenEvent(EventStreamScreen.create_account);

        BaseGoogleAnalytics.getInstance().sendScreenViewEvent(AnalyticsScreen.create_account, false);
    }

    @Override
    public void onClick(View view) {
        // Terms opens a WebTextDialog with showTerms set, and privacy is delegated to
        // PrivacyNoticeDialog.
        if (view == termsText) {
            WebTextDialog dialog = BaseDialogFragment.create(WebTextDialog.class, WebTextDialog.WebTextDialogHost.class, null, null, R.style.BASE_INFO_DIALOG);
            dialog.showTerms = true;
            BaseDialogFragment.show(dialog, "PrivacyNotice", CreateAccountBaseFragment.this, null);
        } else if (view == privacyText) {
            PrivacyNoticeDialog.showPrivacyNotice(this);
        }
    }
}
