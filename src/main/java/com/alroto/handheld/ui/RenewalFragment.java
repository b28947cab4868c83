/*
 * Shows the renewal screen of the authentication flow for a lapsed, paused or payment-expired
 * subscription, and drives the purchase or platform-subscription actions that follow from it.
 * onCreate reads the flow mode and source from the arguments. onCreateView resolves an effective
 * mode and fills in the heading, description, background image and buttons. onViewCreated binds an
 * AccountViewModel, observes its events and may hide the content while the SKU list loads.
 * onChanged reacts to each view-model event by starting a purchase, revealing the content,
 * resuming the app flow or showing an error dialog. Clicks, back presses and dialog dismissals all
 * end in exitFlow, startPurchase or a view-model action.
 */
package com.alroto.handheld.ui;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import com.android.volley.VolleyError;
import com.bumptech.glide.Glide;
import com.alroto.android.starzcommon.IntegrationActivity;
import com.alroto.android.starzcommon.StarzCommonNav;
import com.alroto.android.starzcommon.reporting.facebook.BaseFacebookReporter;
import com.alroto.android.starzcommon.reporting.firebase.BaseFirebase;
import com.alroto.android.starzcommon.reporting.googleAnalytics.AnalyticsModal;
import com.alroto.android.starzcommon.reporting.googleAnalytics.AnalyticsScreen;
import com.alroto.android.starzcommon.reporting.googleAnalytics.BaseGoogleAnalytics;
import com.alroto.android.starzcommon.reporting.tealium.EventStreamProperty;
import com.alroto.android.starzcommon.reporting.tealium.EventStreamScreen;
import com.alroto.android.starzcommon.reporting.tune.BaseTuneHelper;
import com.alroto.android.starzcommon.util.AppUtil;
import com.alroto.android.starzcommon.util.ImageUrlHelper;
import com.alroto.android.starzcommon.util.ui.BaseDialogFragment;
import com.alroto.android.starzcommon.util.ui.WaitIndicator;
import com.alroto.handheld.AuthenticationActivity;
import com.alroto.handheld.reporting.AppsFlyerReporting;
import com.alroto.handheld.reporting.EventStream;
import com.alroto.handheld.reporting.Firebase;
import com.alroto.handheld.reporting.GoogleAnalytics;
import com.alroto.handheld.reporting.TuneReporting;
import com.alroto.handheld.util.HandheldUiUtils;
import com.alroto.starzplay.android.R;

import app.content.SignUpText;
import app.content.SubscriptionPlan;
import app.content.UserAccount;
import app.activation.AuthManager;
import app.activation.LoaderRegistry;
import app.activation.UserDataManager;
import app.billing.BillingProvider;
import app.dialogs.DrawableDialog;
import app.dialogs.PurchaseSelectorFragment;
import app.imageloading.BackPressHandler;
import app.imageloading.PausableExecutor;
import app.imageloading.PreferencesHelper;
import app.network.ErrorUtils;
import app.sku.AccountViewModel;
import app.sku.AccountViewModel.AuthAction;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Acts as the flow state for AuthenticationActivity, observer of the view model's events, click
 * handler for its own buttons, listener provider for the dialogs it opens, back-press handler, and
 * owner of a pausable executor.
 */
public class RenewalFragment extends Fragment
        implements AuthenticationActivity.FlowState, Observer,
        View.OnClickListener, BaseDialogFragment.ListenerProvider,
        BackPressHandler, PausableExecutor.PausableExecutorProvider {
    public final String logTag = AppUtil.describeObject(this);

    // flow mode read from the fragment arguments
    public int mode;
    /**
     * Deep-link data taken from the arguments; it is copied into the view model and passed to
     * every plan lookup.
     */
    public IntegrationActivity.DeepLinkData flowSource;
    /**
     * Assigned by casting the host in onCreateView, so it is null until then; used to resume the
     * application flow or pop the back stack.
     */
    public AuthenticationActivity activity;
    /**
     * Set in onViewCreated; startPurchase, the click handler and the dialog callbacks all
     * dereference it, so they must not run before the view exists.
     */
    public AccountViewModel viewModel;

    public View closeButton;
    public Button renewButton, updateButton;
    public TextView headingText;
    public TextView descriptionText;
    public ViewGroup buttonGroup;
    public ImageView backgroundImage;

    /**
     * Paused in onPause and resumed in onResume, and handed out through getPausableExecutor.
     */
    public final PausableExecutor pausableExecutor = new PausableExecutor(this);

    /**
     * && binds tighter than ||, so modes 5 and 6 always need SKUs, while mode 7 needs them only
     * when a plan exists for the flow and hasFlowPlan agrees. The plan lookup runs whatever the
     * mode is.
     */
    public boolean needsSkuLoad() {
        SubscriptionPlan plan = AccountViewModel.getPlanForFlow(getActivity(), flowSource, mode);
        return mode == 5 || mode == 6
                ||
                mode == 7 && plan != null && AccountViewModel.hasFlowPlan(getActivity(), flowSource);
    }

    /**
     * Decides whether exits and failures hand control back to the app flow instead of staying
     * here: mode 7 always does, mode 6 only when shouldShowPurchaseFlow allows it, and every other
     * mode does not.
     */
    public boolean canResumeFlow() {
        return mode == 7 ||
                (mode == 6 && HandheldUiUtils.shouldShowPurchaseFlow(getContext()));
    }

    /**
     * Modes 9, 8, 4 and 5 pass through unchanged. Any other mode is mapped from playback state.
     * For example, mode 6 with neither pending nor active playback resolves to 4.
     */
    public int resolveMode() {
        if (mode == 9 || mode == 8
                || mode == 4 || mode == 5)
            return mode;
        // 8: payment method expired, 9: subscription paused, 4: lapsed
        if (AuthManager.getInstance().hasPendingPlayback(true))
            return 8;
        else if (AuthManager.getInstance().hasActivePlayback(true))
            return 9;
        return 4;
    }

    /**
     * Does nothing once the view is gone. Hiding swaps the main_back background for transparent,
     * so nothing of this screen shows while SKUs load. Either way the host's wait indicator is
     * hidden.
     */
    public void setContentVisible(boolean visible) {
        if (getView() == null)
            return;
        closeButton.setVisibility((visible ? View.VISIBLE : View.GONE));
        buttonGroup.setVisibility((visible ? View.VISIBLE : View.GONE));
        descriptionText.setVisibility((visible ? View.VISIBLE : View.GONE));
        headingText.setVisibility((visible ? View.VISIBLE : View.GONE));
        if (visible) {
            getView().setBackground(getResources().getDrawable(R.drawable.main_back));
        } else
            getView().setBackgroundColor(getResources().getColor(android.R.color.transparent));
        if (getActivity() instanceof WaitIndicator) {
            ((WaitIndicator) getActivity()).hideWait();
        }
    }

    /**
     * openSkuSelector is reached only when there is neither a pending plan nor a flow plan,
     * because of short-circuiting. If the selector opens, or is already open, nothing more happens
     * here and onPlanChosen continues the purchase. Otherwise the code tries an upgrade, then
     * falls back to a purchase without a chosen plan.
     */
    public void startPurchase() {
        SubscriptionPlan plan = AccountViewModel.getPendingPlan();
        SubscriptionPlan activePlan = AccountViewModel.getPlanForFlow(getActivity(), flowSource, mode);
        ArrayList<SubscriptionPlan> skus = viewModel.getSkus();
        if (plan != null || activePlan != null || !openSkuSelector(skus)) {
            // check if we can upgrade
            plan = AccountViewModel.getPendingPlan();
            List<SubscriptionPlan> orderedSkuList = LoaderRegistry.getInstance().ottProductLoader.getValue();
            BillingProvider billingProvider = viewModel.getBillingProvider(false);

            SubscriptionPlan planToUpgradeTo = null;
            if(plan != null
                    && orderedSkuList != null
                    && billingProvider == BillingProvider.Google) {

                // Upgrades are considered only for a Google plan bought through Google billing,
                // with more than one product, a Google product first in the list, an effective
                // order from 1 to 364, and the plan present in the list.
                if (plan.getProvider() == BillingProvider.Google && orderedSkuList.size() > 1 &&
                        orderedSkuList.get(0).getProvider() == BillingProvider.Google &&
                        plan.getEffectiveOrder() > 0 && plan.getEffectiveOrder() < 365 &&
                        orderedSkuList.contains(plan)) {
                    // find the next highest sku order
                    for (SubscriptionPlan upgradeCandidate : orderedSkuList) {
                        // Takes the first plan in list order that is shown in settings and has a
                        // higher effective order. For example, with a current order of 30 and a
                        // list holding orders 30 and 365, where the 365 plan is flagged, the 365
                        // plan is picked.
                        if (upgradeCandidate.showInSettingsFlag && upgradeCandidate.getEffectiveOrder() > plan.getEffectiveOrder()) {
                            planToUpgradeTo = upgradeCandidate;
                            break;
                        }
                    }
                }
            }

            // The upgrade runs only when the partner property allows it (it defaults to true when
            // unset) and no flow plan is active. Otherwise the code continues to a plain purchase.
            if(planToUpgradeTo != null
                    && LoaderRegistry.getInstance().partnerPropertiesLoader.getValue().getBooleanExtra("allowAnnualUpgradeInSettings", true)
                    && activePlan == null) {
                viewModel.executeWithPlan(AuthAction.PURCHASE, planToUpgradeTo, null);
                return;
            }

            // After sorting with orderComparator, the reported plan is the first one flagged
            // default, or the first in order if none is flagged, or null when the list is empty.
            ArrayList<SubscriptionPlan> sortedSkus = viewModel.getSkus();
            Collections.sort(sortedSkus, SubscriptionPlan.orderComparator);
            SubscriptionPlan defaultPlan = null;
            for (SubscriptionPlan skuToCheck : sortedSkus) {
                if (skuToCheck.isDefaultFlag) {
                    defaultPlan = skuToCheck;
                    break;
                }
            }
            if (defaultPlan == null && !sortedSkus.isEmpty())
                defaultPlan = sortedSkus.get(0);
            // The screen name depends on whether the account is limited, and the default plan is
            // sent as the single item.
            BaseGoogleAnalytics.getInstance().sendScreenViewEvent((AuthManager.getInstance().isLimitedAccount() ?
                            AnalyticsScreen.no_pay_modal : AnalyticsScreen.cancelled_lapsed_modal)
                    , false, null
                    , Collections.singletonList(defaultPlan));

            // Mode 6 creates the account and purchases in one action, using the verified email
            // saved in default shared preferences and the newsletter flag. Passing a null plan
            // leaves the choice of plan to the view model.
            if(mode == 6) {
                viewModel.createAccountAndPurchase(null
                        , PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("com.alroto.androidtv.flow.c.purchase.create.verified.email", null)
                        , PreferencesHelper.isNewsletterSent(getActivity()));
            } else {
                // START PURCHASE FROM AN EXISTING USER
                viewModel.executeWithPlan(AuthAction.PURCHASE, null, null);
            }
        }
    }

    /**
     * The dismiss event checks the field mode taken from the arguments, not resolveMode. So a
     * mode-6 screen that resolves to 4 sends no dismiss event.
     */
    public void exitFlow() {
        if (mode == 8 || mode == 4) {
            GoogleAnalytics.getInstance().sendModalClickEvent(AnalyticsModal.cancelled_lapsed_modal, "DISMISS");
        }
        // The first argument is the negation of canResumeFlow, so modes that cannot resume pass
        // true.
        activity.resumeApplicationFlow(!canResumeFlow(), this ,  false);
    }

    /**
     * Returns true when a selector is already attached or a new one is shown, and false when
     * shouldShowPurchaseSelector rejects the list. The caller treats false as a sign to purchase
     * directly.
     */
    public boolean openSkuSelector(ArrayList<SubscriptionPlan> skuDetails) {
        PurchaseSelectorFragment purchaseSelectorFragment = AppUtil.findFragmentOfType(this, PurchaseSelectorFragment.class);
        // a selector is already showing
        if (purchaseSelectorFragment != null) {
            return true;
        }
        boolean hasSkusToShow;
        UserAccount userAccount = UserDataManager.getInstance().accountDetails.getValue();
        String email = userAccount.getEmail();
        if (!HandheldUiUtils.shouldShowPurchaseSelector(skuDetails)) {
            hasSkusToShow = false;
        } else {
            hasSkusToShow = true;
            // The SKUs are copied into a new list under the "Skus" argument key. The dialog's
            // callbacks come back through getListener, which supplies purchaseDismissListener.
            PurchaseSelectorFragment dialog = BaseDialogFragment.create(PurchaseSelectorFragment.class
                    , PurchaseSelectorFragment.PurchaseSelectorCallbacks.class, null, null, -1);
            Bundle args = dialog.getArguments();
            if (args != null) {
                args.putParcelableArrayList("Skus", new ArrayList<>(skuDetails));
            }
            BaseDialogFragment.show(dialog, "PurchaseSelector", this, null);
        }
        return hasSkusToShow;
    }

    /**
     * Callbacks for the SKU selector dialog.
     */
    public final PurchaseSelectorFragment.PurchaseSelectorCallbacks purchaseDismissListener = new PurchaseSelectorFragment.PurchaseSelectorCallbacks() {
        @Override
        public void onDismiss(PurchaseSelectorFragment fragment) {
            PurchaseSelectorFragment purchaseFragment = (PurchaseSelectorFragment) fragment;
            canResumeFlow();
            // Modes 1 and 6 return to the previous screen when the selector closes. Every other
            // mode resumes the app flow, with the first argument being the negation of
            // canResumeFlow.
            if (mode == 1
                    || mode == 6) {
                activity.goBackStack();
            } else {
                activity.resumeApplicationFlow(!canResumeFlow(), RenewalFragment.this, false);
            }
        }

        @Override
        public void onPlanChosen(SubscriptionPlan plan) {
            if (mode == 6) {
                viewModel.createAccountAndPurchase(plan
                        , PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("com.alroto.androidtv.flow.c.purchase.create.verified.email", null)
                        , PreferencesHelper.isNewsletterSent(getActivity()));
            } else {
                // START PURCHASE FROM AN EXISTING USER
                viewModel.executeWithPlan(AuthAction.PURCHASE, plan, null);
            }
        }
    };

    /**
     * Used for DrawableDialog instances, which includes the error dialogs from showError. Closing
     * one always hands control back to the app flow.
     */
    public final DrawableDialog.DrawableDialogHost selectorDismissListener = new DrawableDialog.DrawableDialogHost() {
        @Override
        public void onDismiss(DrawableDialog fragment) {
            activity.resumeApplicationFlow(!canResumeFlow(), RenewalFragment.this, false);
        }
    };

    /**
     * Any dialog that is not a DrawableDialog gets the purchase selector callbacks.
     */
    @Override
    public BaseDialogFragment.DismissListener<?> getListener(BaseDialogFragment fragment) {
        if (fragment instanceof DrawableDialog) {
            return selectorDismissListener;
        }
        return purchaseDismissListener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only modes 8, 9, 7, 6, 4 and 5 are accepted, and any other value fails fast. Without
        // arguments, mode keeps its default of 0 and no check runs.
        if (getArguments() != null) {
            mode = StarzCommonNav.getFlowMode(getArguments());
            flowSource = StarzCommonNav.getFlowSource(getArguments());
            if (mode != 8 && mode != 9
                    && mode != 7
                    && mode != 6
                    && mode != 4
                    && mode != 5)
                throw new RuntimeException("DEV ERROR - INVALID MODE - " + StarzCommonNav.getFlowModeName(mode));
        }
        StarzCommonNav.getFlowModeName(mode);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The cast throws ClassCastException if the host is not an AuthenticationActivity.
        activity = (AuthenticationActivity) getActivity();
        View rootView = inflater.inflate(R.layout.renewal_fragment, container, false);
        renewButton = (Button) rootView.findViewById(R.id.renew);
        closeButton = rootView.findViewById(R.id.close_btn);
        closeButton.setOnClickListener(this);
        buttonGroup = (ViewGroup) rootView.findViewById(R.id.button_group);
        headingText = (TextView) rootView.findViewById(R.id.heading);
        descriptionText = (TextView) rootView.findViewById(R.id.desc);
        backgroundImage = (ImageView) rootView.findViewById(R.id.renew_background_image);
        updateButton = (Button) rootView.findViewById(R.id.update);
        View cancelButton = rootView.findViewById(R.id.cancel_button);
        View ok_button = rootView.findViewById(R.id.ok_button);
        String descText = "";
        // This local shadows the field. The field keeps the argument mode, which exitFlow, the
        // click handler and the dialog callbacks read.
        int mode = resolveMode();
        // Paused or expired subscriptions get no renew button. Only the platform-specific actions
        // are offered.
        if (mode == 8 || mode == 9) {
            renewButton.setVisibility(View.GONE);
            headingText.setVisibility(View.VISIBLE);

            // Amazon devices get a fixed message and only an OK button, which exits the flow.
            if (AppUtil.isAmazonDevice()) {
                if (mode == 8) {
                    descText = getString(R.string.your_payment_method_has_expired);
                } else {
                    descText = getString(R.string.your_subscription_is_paused);
                }
                ok_button.setVisibility(View.VISIBLE);
                ok_button.setOnClickListener(this);
            } else {
                // The pattern gives an abbreviated month followed by a period, a two-digit day and
                // a four-digit year. When the account has no resume date, the text is formatted
                // with the app name instead.
                SimpleDateFormat fmt = new SimpleDateFormat("MMM. dd yyyy");
                String resumeDate = UserDataManager.getInstance().accountDetails.getValue().formatResumeDate(fmt);
                if (!TextUtils.isEmpty(resumeDate)) {
                    if (mode == 8) {
                        descText = getString(R.string.your_payment_information_in_google_play_has_expired, resumeDate);
                    } else
                        descText = getString(R.string.your_subscription_paused_description, resumeDate);
                } else
                    descText = getString(
                            mode == 8 ?
                                    R.string.your_payment_information_in_google_play_has_expired :
                                    R.string.your_subscription_in_google_play_is_paused
                            , getString(com.leanplum.fcm.R.string.app_name));

                // Update and cancel are offered only when purchases are allowed. In mode 9 the
                // update button and heading switch to resume wording.
                if(AccountViewModel.isPurchaseAllowed(getActivity(), true)) {
                    updateButton.setVisibility(View.VISIBLE);
                    updateButton.setOnClickListener(this);
                    cancelButton.setVisibility(View.VISIBLE);
                    cancelButton.setOnClickListener(this);
                    if (mode == 9) {
                        updateButton.setText(getString(R.string.resume_subscription));
                        headingText.setText(R.string.your_subscription_paused);
                    }
                }
            }
        } else {
            boolean isTablet = AppUtil.isTabletContext(getContext());
            // Landscape tablets use the landscape renewal image and everything else uses the
            // portrait one. The image view becomes visible only when a URL exists and the view is
            // in the layout.
            if (isTablet && AppUtil.isActivityLandscape(getActivity())) {
                LoaderRegistry registry = LoaderRegistry.getInstance();
                SignUpText offer = registry.configurationLoader.getData().getOfferFor(registry.getCurrentRegion());
                if (offer != null && !TextUtils.isEmpty(offer.signUpUrlRenew)) {
                    String backgroundUrl = offer.signUpUrlRenew;
                    if (!TextUtils.isEmpty(backgroundUrl) && backgroundImage != null) {
                        ImageUrlHelper.loadImage(Glide.with(this), backgroundUrl).into(backgroundImage);
                        backgroundImage.setVisibility(View.VISIBLE);
                    }
                }
            } else {
                LoaderRegistry registry = LoaderRegistry.getInstance();
                SignUpText offer = registry.configurationLoader.getData().getOfferFor(registry.getCurrentRegion());
                if (offer != null && !TextUtils.isEmpty(offer.signUpPortraitUrlRenew)) {
                    String backGroundUrl = offer.signUpPortraitUrlRenew;
                    if (!TextUtils.isEmpty(backGroundUrl) && backgroundImage != null) {
                        ImageUrlHelper.loadImage(Glide.with(this), backGroundUrl).into(backgroundImage);
                        backgroundImage.setVisibility(View.VISIBLE);
                    }
                }
            }


            // Limited accounts see the offer's never-subscribed body and headline, with newlines
            // unescaped, and the renew button label becomes the support email when one is
            // configured.
            if (AuthManager.getInstance().isLimitedAccount()) {
                LoaderRegistry registry = LoaderRegistry.getInstance();
                SignUpText offer = registry.configurationLoader.getData().getOfferFor(registry.getCurrentRegion());
                descText = offer == null ? null
                        : SignUpText.unescapeNewlines(offer.neverHadSubscription);
                if (!TextUtils.isEmpty(LoaderRegistry.getInstance().getSupportEmail()))
                    renewButton.setText(LoaderRegistry.getInstance().getSupportEmail());
                renewButton.setOnClickListener(this);
                registry = LoaderRegistry.getInstance();
                offer = registry.configurationLoader.getData().getOfferFor(registry.getCurrentRegion());
                if (!TextUtils.isEmpty(offer == null ? null :
                        SignUpText.unescapeNewlines(offer.neverHadSubscriptionHeadline))) {
                    headingText.setVisibility(View.VISIBLE);
                    registry = LoaderRegistry.getInstance();
                    offer = registry.configurationLoader.getData().getOfferFor(registry.getCurrentRegion());
                    headingText.setText(offer == null ? null :
                            SignUpText.unescapeNewlines(offer.neverHadSubscriptionHeadline));
                }
                GoogleAnalytics.getInstance().sendModalViewEvent(AnalyticsModal.no_pay_modal);
            } else {
                // The add-to-cart event is sent only for authenticated users. The description
                // changes only when the offer's renewal body is non-empty after unescaping.
                if(AuthManager.getInstance().isAuthenticated())
                    AppsFlyerReporting.getInstance().sendRenewAddToCartEvent();
                LoaderRegistry registry = LoaderRegistry.getInstance();
                SignUpText offer = registry.configurationLoader.getData().getOfferFor(registry.getCurrentRegion());
                if (offer != null && !TextUtils.isEmpty(SignUpText.unescapeNewlines(offer.signUpBodyRenew)))
                    descText = SignUpText.unescapeNewlines(offer.signUpBodyRenew);
                if (!TextUtils.isEmpty(LoaderRegistry.getInstance().getContactUrl()))
                    renewButton.setText(LoaderRegistry.getInstance().getContactUrl());
                renewButton.setOnClickListener(this);
                if(!TextUtils.isEmpty(LoaderRegistry.getInstance().getAccessibilityUrl())) {
                    headingText.setText(LoaderRegistry.getInstance().getAccessibilityUrl());
                    headingText.setVisibility(View.VISIBLE);
                }
                GoogleAnalytics.getInstance().sendModalViewEvent(AnalyticsModal.cancelled_lapsed_modal);
            }
            // This runs after the click listener is attached, so a hidden renew button still has a
            // listener but cannot be tapped.
            if (!AccountViewModel.isPurchaseAllowed(getActivity(), true)) {
                renewButton.setVisibility(View.GONE);
            }
        }
        // Every branch above ends here, so the description is always replaced.
        descriptionText.setText(descText);
        return rootView;
    }

    @Override
    public void onPause() {
        // The executor is paused before super.onPause runs.
        pausableExecutor.paused = true;
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        pausableExecutor.resume();
        // Sent on every resume, with the screen chosen by whether the account is limited.
        EventStream.getInstance().sendViewedScreenEvent(AuthManager.getInstance().isLimitedAccount() ? EventStreamScreen.no_pay_modal
                : EventStreamScreen.cancelled_lapsed_modal);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        IntegrationActivity.DeepLinkData deepLinkData = this.flowSource;
        int mode = this.mode;
        // The view model is scoped to this fragment, and events are observed with the fragment as
        // lifecycle owner. The flow data is copied in before refresh so the first events see it.
        AccountViewModel model = new ViewModelProvider(this).get(AccountViewModel.class);
        model.events.observe(this, this);
        model.flowSource = deepLinkData;
        model.flowMode = mode;
        this.viewModel = model;
        needsSkuLoad();
        viewModel.events.refresh("onViewCreated");
        // When SKUs are needed, the content stays hidden until a successful SKU-list event reveals
        // it or starts the purchase. The request, the wait indicator and the checkout event run
        // only on first creation, not after state restore.
        if (AccountViewModel.shouldAutoLoadSkus(getActivity(), flowSource) || needsSkuLoad()) {
            setContentVisible(false);
            if (savedInstanceState == null) {
                AppsFlyerReporting.getInstance().sendInitiatedCheckoutEvent(!AuthManager.getInstance().isLimitedAccount(), false);
                activity.showWait();
                viewModel.execute(AuthAction.GET_SKU_LIST_STORE);
            }
        }
    }

    @Override
    public PausableExecutor getPausableExecutor() {
        return pausableExecutor;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results are forwarded so the view model can finish purchase flows started from this
        // fragment.
        AccountViewModel.handleActivityResult(this, requestCode, resultCode, data);
    }

    public void showError(String title, String desc) {
        // The wait indicator is hidden even when the lifecycle is not ready and no dialog is
        // shown.
        if (getActivity() instanceof WaitIndicator) {
            ((WaitIndicator) getActivity()).hideWait();
        }
        if (!AppUtil.isLifecycleReady(this, false))
            return;
        // An empty title falls back to the purchase title in mode 6 and the renew title otherwise.
        // Dismissing the dialog resumes the flow through selectorDismissListener.
        DrawableDialog.showErrorDialog(TextUtils.isEmpty(title) ? getString(mode == 6 ? R.string.purchase
                : R.string.renew) : title, desc, this);
    }

    @Override
    public int getRegistrationMode() {
        // Reports the argument mode, not the one from resolveMode.
        return mode;
    }

    @Override
    public void onChanged(Object o) {
        // Events are matched by identity against the event instances held by the state.
        AccountViewModel.AuthEvent event = (AccountViewModel.AuthEvent) o;
        AccountViewModel.AuthState data = event.state;
        AccountViewModel.shouldAutoLoadSkus(getActivity(), flowSource);
        needsSkuLoad();
        data.describe();
        // A successful SKU list starts the purchase when SKUs were required or were not
        // auto-loaded. For example, after a renew tap triggers the request (auto-load off), the
        // result calls startPurchase. With auto-load on and no required load, the content is just
        // revealed for the user to tap.
        if (event == data.skuListEvent && data.getSkuListResult() == data.skuListSuccess) {
            if (needsSkuLoad() || !AccountViewModel.shouldAutoLoadSkus(getActivity(), flowSource)) {
                startPurchase();
            } else {
                setContentVisible(true);
            }
        } else if (event == data.completedEvent) {
            activity.resumeApplicationFlow(false, this, false);
        } else if (event == data.skippedEvent) {
            activity.resumeApplicationFlow(false, this, false);
        } else if (event == data.purchaseSuccessEvent) {
            if (data.accountCreated) {
                HandheldUiUtils.shouldShowPurchaseFlow(getActivity());
            } else {
                // The third argument is true only on these purchase paths where no account was
                // created.
                activity.resumeApplicationFlow(false, this, true);
            }
        } else if (event == data.actionSuccessEvent && data.getAction() == AuthAction.PURCHASE_CREATE_ACCOUNT) {
            if (data.accountCreated) {
                HandheldUiUtils.shouldShowPurchaseFlow(getActivity());
            } else {
                activity.resumeApplicationFlow(false, this, true);
            }
        } else if (event == data.authFailureEvent) {
            if (canResumeFlow()) {
                activity.resumeApplicationFlow(false, this, false);
            } else
                showError(null, ErrorUtils.withCorrelationId(data.getVolleyError(), getString(R.string.oops_something_went_wrong)));
        } else if (event == data.loginFailureEvent) {
            if (canResumeFlow()) {
                activity.resumeApplicationFlow(false, this, false);
            } else
                showError(null, ErrorUtils.withCorrelationId(data.getVolleyError(), getString(R.string.oops_something_went_wrong)));
        } else if (event == data.profileFailureEvent) {
            if (canResumeFlow()) {
                activity.resumeApplicationFlow(false, this, false);
            } else
                showError(null, ErrorUtils.withCorrelationId(data.getVolleyError(), getString(R.string.oops_something_went_wrong)));
        } else if (event == data.purchaseFailureEvent) {//on purchase load failure
            int action = data.getErrorCode();
            // Error code 3 with a VolleyError shows the receipt-sync message.
            if (action == 3 && data.exception instanceof VolleyError) {
                showError(getString(R.string.out_of_sync), getString(R.string.known_google_receipt_sync_problem));
            } else if (action == 3
                    && viewModel.getBillingProvider(false) == BillingProvider.Google
                    && data.billingResult != null && !data.billingResult.isSuccess()) {
                // Marks the event handled itself and returns, so the shared markHandled call at
                // the end is not reached.
                showError(getString(R.string.almost_there_exclamation_point), getString(R.string.please_sign_in_to_your_google_app_store_account));
                data.markHandled(this);
                return;
            } else {
                // Failures that cannot resume the flow are reported to every analytics service
                // before the error is shown.
                if (canResumeFlow()) {
                    activity.resumeApplicationFlow(false, this, false);
                } else {
                    TuneReporting.getInstance().sendSubscriptionPurchaseFailedEvent();
                    AppsFlyerReporting.getInstance().sendSubscriptionPurchaseFailedEvent();
                    Firebase.getInstance().sendStarzAppSubAcctFailEvent();
                    EventStream.getInstance().sendViewedScreenEvent(EventStreamScreen.subscription_incomplete_message);
                    GoogleAnalytics.getInstance().sendScreenViewEvent(AnalyticsScreen.subscription_incomplete_message, false);
                    // Error code 1 is reported to the user as a cancellation.
                    if (action == 1) {
                        if (viewModel == null)
                            showError(getString(R.string.purchase_incomplete), getString(R.string.user_cancelled));
                        else {
                            // In modes 1 and 6 the selector is reopened when no pending or flow
                            // plan exists and it has SKUs to show. Otherwise the screen pops the
                            // back stack.
                            if (mode == 1 || mode == 6) {
                                SubscriptionPlan plan = AccountViewModel.getPendingPlan();
                                SubscriptionPlan activePlan = AccountViewModel.getPlanForFlow(getActivity(), flowSource, mode);
                                if (plan != null
                                        || activePlan != null
                                        || !openSkuSelector(viewModel.getSkus())
                                ) {
                                    activity.goBackStack();
                                }
                            } else
                                showError(getString(R.string.purchase_incomplete), getString(R.string.user_cancelled));
                        }
                    } else {
                        // Debug builds append the numeric error code in brackets.
                        showError(getString(R.string.purchase_incomplete), data.getErrorMessage(getResources())
                                + (AppUtil.isDebug ? "[" + action + "]" : ""));
                    }
                }
            }
        }
        // Every event that reaches here is marked handled, including events that matched no
        // branch.
        data.markHandled(this);
    }

    @Override
    public boolean onBackPressed() {
        // Always consumes the back press.
        exitFlow();
        return true;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.cancel_button:
            case R.id.close_btn:
            case R.id.ok_button:
                exitFlow();
                break;
            // Both buttons show the wait indicator, send their own analytics events, and then
            // either purchase straight away or request the SKU list. The list's success event
            // leads to startPurchase through onChanged.
            case R.id.next:
            case R.id.renew://intentionally falls through
                if (getActivity() instanceof WaitIndicator) {
                    ((WaitIndicator) getActivity()).showWait();
                }
                if (v.getId() == R.id.next) {
                    EventStream.getInstance().sendStartedSubscriptionEvent(EventStreamProperty.trial_cta_settings.getTag());
                    BaseFirebase.getInstance().sendStarzAppStartFreeTrialEvent();
                    BaseTuneHelper.getInstance().sendFreeTrialStarzEvent();
                    AppsFlyerReporting.getInstance().sendFreeTrialStarzEvent();
                    BaseFacebookReporter.getInstance().sendStartFreeTrialEvent();
                    BaseFacebookReporter.getInstance().sendAddedToCartEvent();
                    AppsFlyerReporting.getInstance().sendAddToCartEvent();
                } else {
                    // The modal click event is sent only when the argument mode is 4 and carries
                    // the button's current label.
                    if (mode == 4) {
                        GoogleAnalytics.getInstance().sendModalClickEvent(AnalyticsModal.cancelled_lapsed_modal, renewButton.getText().toString());
                    }
                    TuneReporting.getInstance().sendRenewButtonEvent();
                    AppsFlyerReporting.getInstance().sendRenewButtonEvent();
                    AppsFlyerReporting.getInstance().sendInitiatedCheckoutEvent(!AuthManager.getInstance().isLimitedAccount(), false);
                    AppsFlyerReporting.getInstance().sendRenewInitiatedCheckoutEvent();
                }
                if (AccountViewModel.shouldAutoLoadSkus(getActivity(), flowSource))
                    startPurchase();
                else
                    viewModel.execute(AuthAction.GET_SKU_LIST_STORE);
                break;
            case R.id.update:
                // This uses the resolved mode, so a paused subscription opens the platform
                // subscriptions page and anything else opens the platform vendor page. The click
                // event is sent only when the argument mode is 8.
                if (resolveMode() == 9) {
                    viewModel.execute(AuthAction.OPEN_PLATFORM_SUBSCRIPTIONS);
                } else {
                    if (mode == 8) {
                        GoogleAnalytics.getInstance().sendModalClickEvent(AnalyticsModal.cancelled_lapsed_modal, updateButton.getText().toString());
                    }
                    viewModel.execute(AuthAction.OPEN_PLATFORM_VENDOR);
                }
                break;
            default:
                break;
        }
    }
}
