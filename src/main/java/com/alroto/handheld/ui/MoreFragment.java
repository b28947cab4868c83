/*
 * Builds the account menu screen: a settings list whose footer holds the login prompt, free-trial
 * controls and version line, plus a profile header and an affiliate logo. A LoadStateViewModel
 * state machine drives loading, and onChanged reacts to each state it emits. On the populate-UI
 * state it fills the list and header from the singleton auth and user-data managers, then reports
 * the refresh as done. List clicks route by item id to a URL, a dialog, subscription, logout or a
 * generic screen launcher; logout results come back through authObserver. Deferred work goes
 * through pausableExecutor, which onPause pauses and onResume resumes.
 */
package com.alroto.handheld.ui;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.Observer;

import com.bumptech.glide.Glide;

import app.activation.AuthManager;
import app.activation.LoaderRegistry;
import app.activation.UserDataManager;
import app.browse.AccountMenuSection;
import app.content.AppConfig;
import app.content.Affiliate;
import app.content.UserProfile;
import app.dialogs.DrawableDialog;
import app.dialogs.PrivacyNoticeDialog;
import app.dialogs.WebTextDialog;
import app.download.DownloadManagerBase;
import app.imageloading.PausableExecutor;
import app.network.ErrorUtils;
import app.sku.AccountViewModel;
import actions.ContinueClickListener;
import app.ui.listeners.CancelClickListener;
import app.ui.listeners.ClickRouter;
import com.alroto.android.starzcommon.StarzCommonNav;
import com.alroto.android.starzcommon.reporting.appsflyer.AppsFlyerTracker;
import com.alroto.android.starzcommon.reporting.facebook.BaseFacebookReporter;
import com.alroto.android.starzcommon.reporting.firebase.BaseFirebase;
import com.alroto.android.starzcommon.reporting.googleAnalytics.AnalyticsScreen;
import com.alroto.android.starzcommon.reporting.googleAnalytics.BaseGoogleAnalytics;
import com.alroto.android.starzcommon.reporting.tealium.EventStreamProperty;
import com.alroto.android.starzcommon.reporting.tealium.EventStreamScreen;
import com.alroto.android.starzcommon.reporting.tune.BaseTuneHelper;
import com.alroto.android.starzcommon.util.AppUtil;
import com.alroto.android.starzcommon.util.ImageUrlHelper;
import com.alroto.android.starzcommon.util.SpecialExceptionHandler;
import com.alroto.android.starzcommon.util.ui.BaseDialogFragment;
import com.alroto.android.starzcommon.util.ui.LoadStateViewModel;
import com.alroto.android.starzcommon.util.ui.WaitIndicator;
import com.alroto.handheld.BaseActivity;
import com.alroto.handheld.DeferredCallback;
import com.alroto.handheld.LandingActivity;
import com.alroto.handheld.MiscActivity;
import com.alroto.handheld.reporting.EventStream;
import com.alroto.handheld.util.FirebaseABTest;
import com.alroto.handheld.util.HandheldUiUtils;
import com.alroto.starzplay.android.R;

import java.util.List;

/**
 * Acts as its own list click handler, state observer, executor provider and refresh target, so
 * this one instance is what gets registered in each role.
 */
public class MoreFragment extends Fragment implements AdapterView.OnItemClickListener, Observer<LoadStateViewModel.State>, PausableExecutor.PausableExecutorProvider, SpecialExceptionHandler.ExceptionDescribable, LandingActivity.Refreshable {
    public static final int DEFAULT_POSITION = 0;
    public final String logTag = AppUtil.describeObject(this);
    public AccountViewModel authManager;
    public AccountMenuSection viewModel;
    /**
     * Owned by this fragment. onPause sets its paused flag and onResume calls resume(); other
     * classes reach it through getPausableExecutor.
     */
    public final PausableExecutor pausableExecutor = new PausableExecutor(this);
    public ListView settingsList;
    public SettingsAdapter2 adapter;
    public ViewGroup profileAction;
    public TextView profileNameView;
    public ImageView profileIcon;
    public View profileNameContainer;
    public TextView profileInitialView;
    public TextView emailView;
    public View startFreeTrialContainer;
    public Button startFreeTrialButton;
    public ImageView affiliateLogo;
    public TextView versionText;
    /**
     * The jump happens only for a positive id that the adapter can find. After the first
     * populate-UI pass the field is set to 0, so the jump is attempted at most once.
     */
    public int fragmentId = -1; // FragmentId to jump to on startup.

    @Override
    public PausableExecutor getPausableExecutor() {
        return pausableExecutor;
    }

    @Override
    public String myDescriptionForException() {
        // A fixed label rather than logTag, so exception descriptions read the same for every
        // instance.
        return "MoreFragment";
    }

    @Override
    public void refresh2() {
        // Clears the root view's padding before the all-titles child takes over the container;
        // this step is skipped if the view has not been created yet.
        if (getView() != null)
            getView().setPadding(0, 0, 0, 0);

        // Show all titles in the container and keep it on the back stack.
        ViewAllFragment allTitles = ViewAllFragment.newInstance(null, getString(R.string.all_titles));
        FragmentManager childFragmentManager = getChildFragmentManager();
        FragmentTransaction transaction = childFragmentManager.beginTransaction();
        // replace removes whatever child currently sits in R.id.container. addToBackStack lets
        // back navigation restore that child.
        transaction.replace(R.id.container, allTitles, null);
        transaction.addToBackStack(null);

        // The transaction is not committed here. It is handed to DeferredCallback on the pausable
        // executor, so its commit follows the executor's scheduling.
        pausableExecutor.execute(new DeferredCallback(transaction, 1));

        // Queued with post, after the transaction task has already gone to execute.
        pausableExecutor.post(new FragmentFollowUp(17, this));
    }

    @Override
    public void onChanged(LoadStateViewModel.State state) {
        // Each state carries its owning machine. The checks below compare by identity against that
        // machine's state objects, so a state that matches none of them does nothing.
        LoadStateViewModel.StateMachine stateMachine = state.owner;
        stateMachine.logState();

        if (state == stateMachine.errorPromptState) {
            // network error
            DrawableDialog.showMessageDialog(
                    ErrorUtils.getNetworkProblemMessage(stateMachine.getVolleyError(), getResources()),
                    ErrorUtils.getUserMessage(stateMachine.getVolleyError(), getResources()), null, MoreFragment.this);

            // After the network error dialog is shown, the machine is paused with this fragment as
            // host.
            stateMachine.onPaused(this);
        } else if (state == stateMachine.authLoginState) {
            stateMachine.launchRegistration(this);
        } else if (state == stateMachine.populatePresentersState) {
            stateMachine.populatePresenters(this);
        } else if (state == stateMachine.populateUiState) {
            // Synchronising on the item list serialises this copy into the adapter with other code
            // holding the same lock, such as onResume.
            synchronized (viewModel.getItems()) {
                adapter.inject(viewModel.getItems());
            }

            // The config is used only by the debug suffix below. The cast assumes the
            // configuration loader holds an AppConfig.
            AppConfig appConfig = (AppConfig) LoaderRegistry.getInstance().configurationLoader.getData();

            String version = "v5.5.1 (3172)";

            // Each A/B flag appends one bracketed letter. For example, with the purchase selector
            // shown and purchase-after-create off, the version gains "(B)(C)".
            if (!FirebaseABTest.getInstance().isShowPurchaseSelector())
                version += "(A)";
            else version += "(B)";
            if (!FirebaseABTest.getInstance().isPurchaseAfterCreate())
                version += "(C)";
            else version += "(B)";

            // Debug builds also append config details, the current access token and the language
            // list.
            if (AppUtil.isDebug) {
                version += " Config[ " + appConfig.catalogPartner + "/" + appConfig.getDisplayName() + "/" + appConfig.hasUrlChanged() +
                        " ] - User[ " + AuthManager.getInstance().getAccessToken(false) + " ]";
                version += " Languages[" + (appConfig.availableLanguages + "") + "]";
            }

            // The footer layout may not contain a version view, so the text is set only when one
            // was found.
            if (versionText != null)
                versionText.setText(version);

            // The header shows only when the user is signed in and a profile is selected.
            // Signed-out users have it hidden.
            if (AuthManager.getInstance().isAuthenticated()) {
                UserProfile selectedProfile = UserDataManager.getInstance().getSelectedProfile();

                profileAction.setVisibility(selectedProfile != null ? View.VISIBLE : View.GONE);

                // Expects account info to be loaded once the user is authenticated. The email line
                // is hidden when the value is null or empty.
                String email = UserDataManager.getInstance().info.getData().getAccount().getEmail();

                if (!TextUtils.isEmpty(email))
                    emailView.setText(email);

                emailView.setVisibility(!TextUtils.isEmpty(email) ? View.VISIBLE : View.GONE);

                if (selectedProfile != null) {
                    // The initial overlay shows only for a non-primary profile, when the avatar
                    // overlay is enabled and the profile has an initial. Otherwise it is blanked
                    // and hidden.
                    boolean showInitial = !selectedProfile.isPrimary()
                            && LoaderRegistry.getInstance().isAvatarOverlayEnabled() &&
                            !TextUtils.isEmpty(selectedProfile.getInitial());

                    profileInitialView.setText(showInitial ? selectedProfile.getInitial() : "");
                    profileInitialView.setVisibility(showInitial ? View.VISIBLE : View.GONE);

                    // The getAdminId value decides the icon's visibility and is also the image
                    // source passed to the loader below.
                    profileIcon.setVisibility(!TextUtils.isEmpty(selectedProfile.getAdminId()) ? View.VISIBLE : View.GONE);
                    profileNameView.setVisibility(!TextUtils.isEmpty(selectedProfile.getName()) ? View.VISIBLE : View.GONE);
                    profileNameView.setText(selectedProfile.getName());

                    if (!TextUtils.isEmpty(selectedProfile.getAdminId()))
                        ImageUrlHelper.loadImageWithOptions(Glide.with(profileAction), selectedProfile.getAdminId(), true)
                                .into(profileIcon);
                }

            } else {
                profileAction.setVisibility(View.GONE);
            }

            // The container follows sign-in state while the button follows free-trial
            // availability; the two are set independently.
            startFreeTrialContainer.setVisibility(!AuthManager.getInstance().isAuthenticated() ? View.VISIBLE : View.GONE);
            startFreeTrialButton.setVisibility(AccountViewModel.isFreeTrialAvailable(getActivity(), true) ? View.VISIBLE : View.GONE);

            String affiliateLogoUrl = null;
            Affiliate affiliate = UserDataManager.getInstance().info.getData().affiliate;

            // The logo URL is read from the affiliate's subtitle.
            if (affiliate != null)
                affiliateLogoUrl = affiliate.getSubtitle();

            // Hidden for active accounts and for a missing or blank URL. For example, a subtitle
            // of "  " trims to "" and hides the logo.
            if (UserDataManager.hasActiveAccount() || affiliateLogoUrl == null || affiliateLogoUrl.trim().equals("")) {
                affiliateLogo.setVisibility(View.GONE);
            } else {
                affiliateLogo.setVisibility(View.VISIBLE);
                ImageUrlHelper.loadImage(Glide.with(this), affiliateLogoUrl).into(affiliateLogo);
            }

            // Opens the requested item by simulating a click on it. For example, FragmentId 117
            // found at position 3 calls onItemClick(null, null, 3, 117), which opens the FAQ.
            if (fragmentId > 0 && adapter.findPositionById(fragmentId) >= 0) {
                onItemClick(null, null, adapter.findPositionById(fragmentId), fragmentId);
            }

            // Reset whether or not the jump happened, so later refreshes never repeat it.
            fragmentId = 0;

            // The download state is refreshed on every populate pass, before completion is
            // reported.
            DownloadManagerBase.instance.refreshState();

            // Reports completion to the machine only after every view above has been updated.
            stateMachine.onRefreshDone();
        }
    }

    /**
     * Both download listeners report through isSafe whether the activity lifecycle is ready. They
     * are added in onViewCreated and removed in onDestroyView.
     */
    public final DownloadManagerBase.ReadyListener lifecycleListener = new DownloadManagerBase.ReadyListener() {
        @Override
        public boolean isSafe() {
            return AppUtil.isLifecycleReady(getActivity(), false);
        }

        @Override
        public void onReady() {
            // Asks the view model to refresh the menu, with both flags false.
            viewModel.requestRefresh(false, false);
        }
    };

    public final DownloadManagerBase.ListListener listListener = new DownloadManagerBase.ListListener() {
        @Override
        public boolean isSafe() {
            return AppUtil.isLifecycleReady(getActivity(), false);
        }

        @Override
        public void onListLoaded(List list) {
            // Any loaded download entry sets the adapter's warning flag, and an empty list clears
            // it; the redraw then shows the new flag.
            adapter.hasWarning = list.size() > 0;
            adapter.notifyDataSetChanged();
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent, so the root's layout params are not resolved against a
        // container.
        ViewGroup ll = (ViewGroup) inflater.inflate(R.layout.fragment_more, null);

        adapter = new SettingsAdapter2(getActivity());
        settingsList = (ListView) ll.findViewById(R.id.main_settings_list);
        View footer = inflater.inflate(R.layout.more_list_footer, null);
        // Added before setAdapter, which older Android versions require for list footers.
        settingsList.addFooterView(footer);
        settingsList.setAdapter(adapter);
        settingsList.setOnItemClickListener(this);

        // Selects an item to open after the first load; -1 when the argument is absent.
        if (getArguments() != null) {
            fragmentId = getArguments().getInt("FragmentId", -1);
        }

        profileAction = (ViewGroup) ll.findViewById(R.id.action_profile);
        profileNameView = (TextView) ll.findViewById(R.id.profile_name);
        profileIcon = (ImageView) ll.findViewById(R.id.profile_icon);
        profileInitialView = (TextView) ll.findViewById(R.id.profile_initial_overlay);
        profileNameContainer = ll.findViewById(R.id.profile_name_container);
        // The icon and the name container share the same click behaviour.
        profileIcon.setOnClickListener(new CancelClickListener(9, this));
        profileNameContainer.setOnClickListener(new CancelClickListener(9, this));

        // Starts hidden; the populate-UI pass decides whether it shows.
        profileAction.setVisibility(View.GONE);
        emailView = (TextView) ll.findViewById(R.id.email);

        TextView loginPromptView = (TextView) footer.findViewById(R.id.login_link);

        HandheldUiUtils.setLoginPrompt(getContext(), loginPromptView, new ContinueClickListener(10, this));

        startFreeTrialContainer = footer.findViewById(R.id.start_free_trial);

        startFreeTrialButton = (Button) footer.findViewById(R.id.sft_start_free_trial);

        if (startFreeTrialButton != null) {
            String experimentId = LoaderRegistry.getInstance().getSupportEmail();
            // Uses the upper-cased getSupportEmail value when it is non-empty, otherwise the
            // default start-free-trial string.
            startFreeTrialButton.setText(TextUtils.isEmpty(experimentId) ? getResources().getString(R.string.start_free_trial) : experimentId.toUpperCase());

            startFreeTrialButton.setOnClickListener(new ClickRouter(12, this));
        }

        // Starts hidden; the populate-UI pass shows it for signed-out users.
        startFreeTrialContainer.setVisibility(View.GONE);

        affiliateLogo = (ImageView) ll.findViewById(R.id.affiliate_logo);
        versionText = (TextView) footer.findViewById(R.id.version_text);

        if (getArguments() != null) {
            fragmentId = getArguments().getInt("FragmentId", -1);
        }

        return ll;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        DownloadManagerBase.instance.addListener(lifecycleListener, null);
        DownloadManagerBase.instance.addListener(listListener, null);

        // The savedInstanceState check tells the view model whether the fragment is being
        // recreated.
        viewModel = LoadStateViewModel.obtainViewModel(this, this, AccountMenuSection.class);
        viewModel.onAttached(this, savedInstanceState != null);
        // Starts a product list load separately from the menu state machine.
        LoaderRegistry.getInstance().getProductListLoader().load(null, null, false, null);

    }

    @Override
    public void onDestroyView() {
        // Removes the listeners added in onViewCreated, so download callbacks stop reaching views
        // that are being destroyed.
        DownloadManagerBase.instance.removeListener(lifecycleListener);
        DownloadManagerBase.instance.removeListener(listListener);
        super.onDestroyView();
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // Actions are chosen by item id, not by position. A null item does nothing.
        final SettingsAdapter2.SettingsItem item = adapter.getItem(position);

        if (item == null)
            return;

        adapter.notifyDataSetChanged();

        switch (item.id) {
            case 117: { // help / FAQ
                EventStream.getInstance().sendNavigatedSettingsEvent(EventStreamProperty.settings_navigation_item_faq);

                HandheldUiUtils.openUrl(getActivity(), LoaderRegistry.getInstance().getFaqUrl());
            }
            break;
            case 119: { // privacy notice
                PrivacyNoticeDialog.showPrivacyNotice(this);
            }
            break;
            case 120: { // web text dialog
                WebTextDialog dialog = BaseDialogFragment.create(WebTextDialog.class, WebTextDialog.WebTextDialogHost.class, null, null, R.style.BASE_INFO_DIALOG);

                dialog.setNightMode(true);
                BaseDialogFragment.show(dialog, "PrivacyNotice", this, null);
            }
            break;
            // The renew flow sends the start event to each reporter before navigating to the
            // subscription flow.
            case 123: { // renew
                EventStream.getInstance().sendStartedSubscriptionEvent(EventStreamProperty.renew.getTag());

                BaseFirebase.getInstance().sendStarzAppStartFreeTrialEvent();
                BaseTuneHelper.getInstance().sendFreeTrialStarzEvent();
                AppsFlyerTracker.getInstance().sendFreeTrialStarzEvent();
                BaseFacebookReporter.getInstance().sendStartFreeTrialEvent();
                BaseFacebookReporter.getInstance().sendAddedToCartEvent();
                StarzCommonNav.startSubscription(this, 5);
            }
            break;
            // Shows the wait indicator, lets a navigation-listener activity react, then runs
            // LOGOUT. The wait is hidden when authObserver sees the wait state. The cast requires
            // the activity to implement WaitIndicator.
            case 122: { // log out
                ((WaitIndicator) getActivity()).showWait();

                if (getActivity() instanceof MainNavigationListener)
                    ((MainNavigationListener) getActivity()).onLogout();

                // The auth view model is created on the first logout and reused afterwards, with
                // authObserver attached.
                if (authManager == null)
                    authManager = AccountViewModel.obtain(this, authObserver);

                authManager.perform(AccountViewModel.AuthAction.LOGOUT, null, null);
            }
            break;
            // Any other id goes to MiscActivity with the navigator, which requires the host to be
            // a BaseActivity.
            default: {
                MiscActivity.launchMe(
                        item.id, ((BaseActivity) getActivity()).getNavigator(),
                        getActivity());
            }
        }
    }

    /**
     * Handles logout results. An error shows a dialog whose message includes the correlation id.
     * The wait state hides the wait indicator. Every event ends with onHandled.
     */
    public final Observer<AccountViewModel.AuthEvent> authObserver = new Observer<AccountViewModel.AuthEvent>() {
        @Override
        public void onChanged(AccountViewModel.AuthEvent event) {
            AccountViewModel.AuthState authState = event.getOwner();

            authState.logState();

            if (event == authState.getErrorState()) {
                String message = authState.describeError(getResources());

                message = ErrorUtils.withCorrelationId(authState.getError(), message);

                String title = ErrorUtils.getNetworkProblemMessage(authState.getError(), getResources());

                // The error is reset only after the title and message have been built from it.
                authState.resetError();
                authState.getError();

                DrawableDialog.showErrorDialog(title, message, MoreFragment.this);
            } else if (event == authState.getWaitState()) {
                ((WaitIndicator) getActivity()).hideWait();
            }

            authState.onHandled(MoreFragment.this);
        }
    };

    @Override
    public void onPause() {
        // Sets the paused flag directly; onResume clears it through resume().
        pausableExecutor.paused = true;

        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Resumes the executor after super.onResume, so queued work runs while the fragment is
        // resumed.
        pausableExecutor.resume();

        EventStream.getInstance().sendViewedScreenEvent(EventStreamScreen.mobile_menu);
        BaseGoogleAnalytics.getInstance().sendScreenViewEvent(AnalyticsScreen.mobile_menu, true);

        // The items are reinjected on every resume, and afterwards onResult(null) is sent to the
        // view model.
        synchronized (viewModel.getItems()) {
            adapter.inject(viewModel.getItems());
        }

        viewModel.onResult(null);
    }

}
