/*
 * Shows the user's current subscription, when access ends, and a selector of other plans, with
 * buttons to switch plans or to manage the subscription. onViewCreated binds a SkuListFragment
 * view model, whose states arrive in onChanged, to an AccountViewModel store manager, whose events
 * go to storeStateListener. The populateUiState branch rebuilds the screen from the account data
 * and the store's plans. selectedPlan is shared by the selector callbacks, the continue button and
 * the saved state. Manage either opens the store's subscription page or waits for a bridge token
 * and opens a tokenized URL.
 */
package com.alroto.handheld.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;

import com.alroto.android.starzcommon.reporting.googleAnalytics.AnalyticsScreen;
import com.alroto.android.starzcommon.reporting.googleAnalytics.BaseGoogleAnalytics;
import com.alroto.android.starzcommon.reporting.tealium.EventStreamScreen;
import com.alroto.android.starzcommon.util.AppUtil;
import com.alroto.android.starzcommon.util.ui.LoadStateViewModel;
import com.alroto.android.starzcommon.util.ui.WaitIndicator;
import com.alroto.handheld.MiscActivity;
import com.alroto.handheld.reporting.EventStream;
import com.alroto.handheld.ui.specialcomponent.SkuSelector;
import com.alroto.handheld.util.HandheldUiUtils;
import com.alroto.starzplay.android.R;
import app.activation.ActivationRequest;
import app.activation.AuthManager;
import app.activation.UserDataManager;
import app.browse.SkuListFragment;
import app.content.BridgeSettings;
import app.content.BaseModel;
import app.content.SubscriptionPlan;
import app.content.UserAccount;
import app.content.UserInfo;
import app.content.UserSubscription;
import app.dialogs.DrawableDialog;
import app.imageloading.LocaleManager;
import app.imageloading.PausableExecutor;
import app.network.ErrorUtils;
import app.sku.AccountViewModel;
import app.billing.BillingProvider;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;

public class SubscriptionDetailFragment extends Fragment implements
        View.OnClickListener, MiscActivity.FragmentIdProvider, PausableExecutor.PausableExecutorProvider,
        SkuSelector.SkuSelectorListener, Observer<LoadStateViewModel.State>
{

    public final String logTag = AppUtil.describeObject(this);

    public SkuSelector skuSelector ;

    /**
     * The plan picked in the selector. It starts as the account's current plan on first population
     * and survives recreation through onSaveInstanceState. It is compared by reference with the
     * selector's current plan to decide whether continue shows.
     */
    public SubscriptionPlan selectedPlan;
    public AccountViewModel storeManager;
    public SkuListFragment subscriptionPresenter;
    /**
     * Created with this fragment as its provider. onPause sets its paused flag directly and
     * onResume calls resume.
     */
    public final PausableExecutor pausableExecutor = new PausableExecutor(this);

    public View detailsSection;
    public Button cancelButton;

    public Button continueButton;

    public TextView subscriptionText;
    public TextView accessUntilText;
    public ViewGroup pausedSection;
    public TextView subtitleText;

    public static final int DEFAULT_VALUE = 0;
    @Override
    public int getFragmentId() {
        // Matches case 106 in SubscriptionTabsAdapter, which creates this fragment for that id.
        return 106;
    }

    @Override
    @Nullable
    public PausableExecutor getPausableExecutor() {
        return pausableExecutor;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        ViewGroup view = (ViewGroup) inflater.inflate(R.layout.subscription_detail_fragment, null);

        detailsSection = view.findViewById(R.id.sub_details_section);
        subscriptionText = view.findViewById(R.id.tv_subscription);
        accessUntilText = view.findViewById(R.id.tv_access_until);

        skuSelector = view.findViewById(R.id.sku_selector);
        skuSelector.setListener(this);
        skuSelector.setIncludedInABTest(false);

        continueButton = view.findViewById(R.id.continue_button);
        continueButton.setOnClickListener(this);

        cancelButton = view.findViewById(R.id.cancel_button);
        cancelButton.setOnClickListener(this);

        pausedSection = view.findViewById(R.id.sub_paused_section);
        subtitleText = view.findViewById(R.id.details_subtitle);


        return view;
    }

    @Override
    public void onPause() {
        // Paused before the superclass pause, mirroring onResume, which resumes after
        // super.onResume.
        pausableExecutor.paused = true;

        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        pausableExecutor.resume();
        // Relies on onViewCreated having assigned subscriptionPresenter, and asks it to resume its
        // SKU fetch on every return to the screen.
        subscriptionPresenter. resumeSkuFetch();
        EventStream.getInstance().sendViewedScreenEvent(EventStreamScreen.subscription);
    }


    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        if (selectedPlan != null) {
            // Saved only when set. onViewCreated reads the same key back, leaving selectedPlan
            // null if it was absent.
            outState.putParcelable("SELECTED_SKU", selectedPlan);
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);


        if (savedInstanceState!=null) selectedPlan = savedInstanceState.getParcelable("SELECTED_SKU");

        // Obtained with this fragment as both owner and observer, so the view model's state
        // changes arrive in onChanged.
        subscriptionPresenter = LoadStateViewModel.obtainViewModel(this, this, SkuListFragment.class);
        storeManager = AccountViewModel.createStoreManager(this, storeStateListener);
        // Everything stays hidden behind the wait indicator until populateUiState arrives.
        showLoadingState();
        boolean restored = savedInstanceState != null;
        // a restored presenter must stay bound to the same store manager
        if (subscriptionPresenter.billing != null && subscriptionPresenter.billing != storeManager && restored) {
            throw new RuntimeException("DEV ERROR");
        }
        // The store manager is set before onAttached runs, and restored tells the presenter
        // whether the state was recreated.
        subscriptionPresenter.billing = storeManager;
        subscriptionPresenter.onAttached(this, restored);
    }

    @Override
    @MainThread
    public void onChanged(LoadStateViewModel.State state) {
        // Each state carries the machine that owns it. The branches compare by reference against
        // that machine's named states, and any other state is ignored.
        final LoadStateViewModel.StateMachine model = state.owner;
        model.logState();
        if (state == model.errorPromptState){
            // A network error shows a dialog built from the machine's volley error, clears the
            // wait and pauses the machine with this fragment.
            DrawableDialog.showMessageDialog(ErrorUtils.getNetworkProblemMessage(model.getVolleyError(), getResources()),
                    ErrorUtils.getUserMessage(model.getVolleyError(), getResources()), null, this);
            hideWait();
            model.onPaused(this);
        } else if (state == model.authLoginState){
            model.launchRegistration(this);
        } else if (state == model.populatePresentersState){
            model.populatePresenters(this);
        } else if (state == model.populateUiState){
            // Each rebuild first hides every section again, so this pass re-shows only what the
            // current account warrants.
            showLoadingState();
            ArrayList<SubscriptionPlan> availableSkus = new ArrayList<>();
            ArrayList<Integer> addedOrders = new ArrayList<>();

            UserAccount accountDetails = ((UserInfo) UserDataManager.getInstance().info.getValue()).getAccount();
            // With no account details only the wait is cleared. The method still reaches the
            // continue-button check, the analytics event with an empty plan list, and
            // onRefreshDone.
            if (accountDetails == null) {
                hideWait();
            } else {
                UserSubscription activeSubscriptionInfo = accountDetails.resolveSubscriptionInfo(true);
                // No active subscription gives null, while a blank name or the literal text "null"
                // gives an empty string; both fall through to the provider name below.
                String subscriptionName = activeSubscriptionInfo == null ? null : (TextUtils.isEmpty(activeSubscriptionInfo.subscriptionName) || activeSubscriptionInfo.subscriptionName.trim().equalsIgnoreCase("null")) ? "" : activeSubscriptionInfo.subscriptionName;
                String subscriptionProvider = accountDetails.getSubscriptionProvider(true);
                UserSubscription endingSubscriptionInfo = accountDetails.resolveSubscriptionInfo(false);
                final Date accessUntil = (endingSubscriptionInfo == null ? null : BaseModel.parseDate(endingSubscriptionInfo.endDate, null));
                final SubscriptionPlan accountPlanDetails = accountDetails.getSubscriptionDetails();
                AppUtil.debug(logTag, subscriptionName, subscriptionProvider, "Access Until:", accessUntil, "Plan:", accountPlanDetails);
                // An end date is shown in the medium date style of the user's locale. Otherwise
                // the access line shows the status text, which can be paused, suspended, expired
                // or empty.
                if (accessUntil != null) {
                    Locale locale = LocaleManager.instance.localeOf(getActivity());
                    accessUntilText.setText(DateFormat.getDateInstance(DateFormat.MEDIUM, locale).format(accessUntil));
                } else {
                    accessUntilText.setText(getStatusText());
                }

                // The button reads cancel only for an owner account whose plan's billing provider
                // is available on this device, and manage otherwise. It is hidden when
                // hasAuthorizedSubscription(true) holds or there is no plan.
                cancelButton.setText(AuthManager.getInstance().isOwnerAccount() && accountPlanDetails!=null && AccountViewModel.isBillingAvailable(getContext(), accountPlanDetails.getProvider()) ? R.string.cancel_subscription : R.string.manage_subscription);
                cancelButton.setVisibility(AuthManager.getInstance().hasAuthorizedSubscription(true) || accountPlanDetails==null ? View.GONE : View.VISIBLE);

                // For active or pending playback on an account that is not a Google account, the
                // subtitle replaces the button and names the storefront along with the user's
                // email.
                if ((AuthManager.getInstance().hasActivePlayback(true) || AuthManager.getInstance().hasPendingPlayback(true)) && !UserDataManager.getInstance().isGoogleAccount()) {
                    subtitleText.setVisibility(View.VISIBLE);
                    cancelButton.setVisibility(View.GONE);
                    subtitleText.setText(getString(R.string.manage_subscription_storefront, UserDataManager.getInstance().getEmail()));
                }

                // The headline prefers the subscription name, then the provider. With neither, it
                // shows the status text and blanks the access line, so the status is not repeated
                // under it.
                if (!TextUtils.isEmpty(subscriptionName))
                    subscriptionText.setText(subscriptionName);
                else if (!TextUtils.isEmpty(subscriptionProvider))
                    subscriptionText.setText(subscriptionProvider);
                else
                {
                    subscriptionText.setText(getStatusText());
                    accessUntilText.setText("");
                }

                // The paused section appears only for active playback billed through Google, and
                // tapping the details then acts like the manage button. Otherwise the click
                // listener is cleared, so one from an earlier pass does not linger.
                if (AuthManager.getInstance().hasActivePlayback(true) && BillingProvider.fromGateway(((UserAccount) UserDataManager.getInstance().accountDetails.getValue()).getSubscriptionProvider(false)) == BillingProvider.Google){
                    pausedSection.setVisibility(View.VISIBLE);
                    detailsSection.setOnClickListener(v -> onClick(cancelButton));
                } else {
                    pausedSection.setVisibility(View.GONE);
                    detailsSection.setOnClickListener(null);
                }

                // Without a plan, owner rights or available billing there is nothing to switch
                // between. The details show, the wait clears, the refresh is marked done, and the
                // method returns before the continue-button and analytics steps.
                if (accountPlanDetails == null || !AuthManager.getInstance().isOwnerAccount() || !AccountViewModel.isBillingAvailable(getContext(), accountPlanDetails.getProvider())) {
                    detailsSection.setVisibility(View.VISIBLE);
                    hideWait();
                    model.onRefreshDone();
                    return;
                } else {
                    // The current plan seeds both the list and the set of used orders, so a
                    // current plan with order 2 blocks any store plan whose order is also 2.
                    addedOrders.add(accountPlanDetails.getEffectiveOrder());
                    availableSkus.add(accountPlanDetails);
                    skuSelector.setCurrentPlan(accountPlanDetails);

                    if (selectedPlan == null) {
                        selectedPlan = accountPlanDetails;
                    }

                    for (SubscriptionPlan skuOption : storeManager.getAvailablePlans()) {
                        // A store plan is skipped when it is not flagged for settings, equals the
                        // current plan, or has an effective order already taken, which keeps one
                        // plan per order.
                        if (!skuOption.showInSettingsFlag || skuOption.equals(accountPlanDetails) || addedOrders.contains(skuOption.getEffectiveOrder()))
                            continue;

                        availableSkus.add(skuOption);
                        addedOrders.add(skuOption.getEffectiveOrder());
                    }

                    // Sorted with SubscriptionPlan.orderComparator, so the selector lists plans in
                    // that order whatever order the store returned them in.
                    Collections.sort(availableSkus, SubscriptionPlan.orderComparator);

                    skuSelector.populate(availableSkus, selectedPlan);
                    // With only the current plan, the selector, continue button and subtitle stay
                    // hidden as showLoadingState left them; two or more plans reveal them.
                    boolean hasMoreSkus = availableSkus.size() > 1;
                    if (hasMoreSkus) {
                        skuSelector.setVisibility(View.VISIBLE);
                        continueButton.setVisibility(View.VISIBLE);
                        subtitleText.setVisibility(View.VISIBLE);
                    }
                    detailsSection.setVisibility(View.VISIBLE);
                    hideWait();
                }
            }
            // This runs after the branch above and overrides it. Continue is INVISIBLE while the
            // selection is the current plan by reference, and visible for any other pick.
            if (selectedPlan == skuSelector.getCurrentPlan()) continueButton.setVisibility(View.INVISIBLE);
            else continueButton.setVisibility(View.VISIBLE);
            BaseGoogleAnalytics.getInstance().sendScreenViewEvent(AnalyticsScreen.subscription, false, null, availableSkus );
            model.onRefreshDone();
        }
    }

    public void hideWait() {
        if (getActivity() instanceof WaitIndicator)
            ((WaitIndicator) getActivity()).hideWait();
    }

    /**
     * Shows the wait and hides every section before a redraw; populateUiState and store events
     * both call it. Continue uses INVISIBLE rather than GONE, so it keeps its layout space.
     */
    public void showLoadingState(){
        if (getActivity() instanceof WaitIndicator)
            ((WaitIndicator) getActivity()).showWait();
        detailsSection.setVisibility(View.GONE);
        skuSelector.setVisibility(View.GONE);
        cancelButton.setVisibility(View.GONE);
        continueButton.setVisibility(View.INVISIBLE);
        subtitleText.setVisibility(View.GONE);

    }

    /**
     * Picks a label from the auth state in priority order: active playback gives paused, pending
     * playback suspended, an authorized subscription expired, and anything else an empty string.
     * Each label is upper-cased.
     */
    public String getStatusText(){
        UserAccount account = (UserAccount) UserDataManager.getInstance().accountDetails.getValue();
        if (AuthManager.getInstance().hasActivePlayback(true)){
            SimpleDateFormat displayUntil = new SimpleDateFormat("M/dd/yyyy'T'HH:mm", Locale.US);
            if (AppUtil.isDebug && account.getResumeDate() != null){
                displayUntil.format(account.getResumeDate());
            }
            return getString(R.string.paused).toUpperCase();
        } else if (AuthManager.getInstance().hasPendingPlayback(true)){
            return getString(R.string.suspended).toUpperCase();
        } else if (AuthManager.getInstance().hasAuthorizedSubscription(true)){
            AuthManager.getInstance().isLimitedAccount();
            return getString(R.string.expired).toUpperCase();
        }
        return "";
    }

    @Override
    public void onPlanSelected(SubscriptionPlan subscriptionPlan) {
        // Uses the same reference comparison as populateUiState, so picking the current plan again
        // hides continue.
        selectedPlan = subscriptionPlan;
        if (selectedPlan == skuSelector.getCurrentPlan()) continueButton.setVisibility(View.INVISIBLE);
        else continueButton.setVisibility(View.VISIBLE);
    }

    @Override
    public void onSkuCountChanged(int skusSize) {
        // An empty selector hides continue; a non-zero count leaves continue's visibility
        // unchanged.
        if (skusSize==0) continueButton.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();

        if (id == R.id.cancel_button){
            EventStream.getInstance().sendSelectedManageSubscriptionEvent();
            // Subscriptions billed through Google open the store's subscription page when that
            // billing is available. Every other case shows the wait and observes the bridge token
            // step, and manageSubscriptionListener opens the result.
            if (AccountViewModel.isBillingAvailable(getContext(), BillingProvider.Google) && BillingProvider.fromGateway(((UserAccount) UserDataManager.getInstance().accountDetails.getValue()).getSubscriptionProvider(false)) == BillingProvider.Google) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/account/subscriptions")));
            } else {
                if (getActivity() instanceof WaitIndicator) {
                    ((WaitIndicator) getActivity()).showWait();
                }
                AuthManager.getInstance().bridgeTokenStep.observe(manageSubscriptionListener, this, true, null);
            }
        } else if (id == R.id.continue_button) {
            // A purchase is dispatched only when a plan is picked, a current plan exists and the
            // two differ. Otherwise the wait clears and, if the lifecycle is ready, an error
            // dialog asks for a plan.
            if (selectedPlan != null && selectedPlan != skuSelector.getCurrentPlan() && skuSelector.getCurrentPlan()!=null) {
                EventStream.getInstance().sendSwitchedPlanEvent();
                storeManager.dispatchAction(AccountViewModel.AuthAction.PURCHASE, selectedPlan, null);
            } else {
                hideWait();
                if (AppUtil.isLifecycleReady(this, false))
                    DrawableDialog.showErrorDialog(TextUtils.isEmpty("New Plan Required") ? getString(R.string.subscription_info) : "New Plan Required", "You must select a plan to switch to.", this);
            }
        }
    }

    /**
     * Handles the bridge token step's result. On error it shows a dialog, stops observing and
     * clears the wait. On success it puts the preferred language into the {language} placeholder,
     * appends the token as a query parameter, and opens the URL only while the fragment has a
     * context.
     */
    public final Observer<ActivationRequest.ActivationResult> manageSubscriptionListener = new Observer<ActivationRequest.ActivationResult>() {
        @Override
        public final void onChanged(ActivationRequest.ActivationResult result) {
            AppUtil.debug(logTag, "Manage Subscription - Activation Result:", result);
            if (result.hasError()) {
                DrawableDialog.showErrorDialog(
                        ErrorUtils.getNetworkProblemMessage(result.error, getResources()),
                        ErrorUtils.getUserMessage(result.error, getResources()), getActivity());
                result.request.removeObserver(this);
                hideWait();
            } else if (result.isSuccess()) {
                hideWait();
                if (result.request == AuthManager.getInstance().bridgeTokenStep){
                    BridgeSettings bridgeSettings = (BridgeSettings) AuthManager.getInstance().bridgeTokenStep.getValue();
                    AppUtil.debug(logTag, "Bridge Settings:", bridgeSettings);
                    if (getContext() != null) {
                        String uri = bridgeSettings.mobileUrlSettings.replace("{language}", bridgeSettings.preferredLanguage) + "?token=" + bridgeSettings.bridgeToken;
                        HandheldUiUtils.openUrl(getActivity(), uri);
                    }
                }
            }
        }
    };

    /**
     * Handles store events. An event counts as handled when its action is the store SKU list
     * fetch, or when it is the current event and the tracked event equals the expected one; in
     * that second case the presenter also reloads data. Handled events reset the state and clear
     * its owner. Other events redraw the loading state on success, failure or cancel, resume the
     * SKU fetch on the current event, and make this fragment the state's owner.
     */
    public final Observer<AccountViewModel.AuthEvent> storeStateListener = new Observer<AccountViewModel.AuthEvent>() {
        @Override
        public final void onChanged(AccountViewModel.AuthEvent onSubscriptionCallback) {
            boolean handled = false;
            final AccountViewModel.AuthState state = onSubscriptionCallback.state;
            final LoadStateViewModel presenter = subscriptionPresenter;
            if (state.getAction() == AccountViewModel.AuthAction.GET_SKU_LIST_STORE || (onSubscriptionCallback == state.currentEvent && state.getTrackedEvent() == state.expectedEvent)){
                if (onSubscriptionCallback == state.currentEvent && state.getTrackedEvent() == state.expectedEvent){
                    presenter.reloadData();
                }
                state.reset();
                state.setOwner(null);
                handled = true;
            }

            if (handled){
                state.reset();
            } else {
                state.reset();
                if (onSubscriptionCallback == state.successEvent){
                    showLoadingState();
                } else if (onSubscriptionCallback == state.failureEvent || onSubscriptionCallback == state.cancelEvent){
                    showLoadingState();
                } else if (onSubscriptionCallback == state.currentEvent){
                    subscriptionPresenter.resumeSkuFetch();
                }
                state.setOwner(SubscriptionDetailFragment.this);
            }
        }
    };

}
