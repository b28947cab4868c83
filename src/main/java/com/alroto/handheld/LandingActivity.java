/*
 * Hosts the main bottom-navigation screen. One fragment at a time lives in R.id.container, tagged
 * with the decimal string of the selected nav item id. switchFragments builds each swap as a
 * transaction whose commit is wrapped and run through stateTracker, and fragmentTransactionCommit
 * holds at most one pending commit. Deep links that arrive through onNewIntent go to handleLink,
 * which picks a tab or opens another screen and then calls switchFragments with the link. On a
 * fresh start onCreate adds the language selector, a GDPR or CPRA cookie banner, an affiliate
 * alert and account checks, while an AppUpdateViewModel reports in-app update progress back
 * through the listener callbacks. Back presses go in turn to the filter drawer, the cookie banner
 * and the current fragment before the tab rules apply.
 */
package com.alroto.handheld;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;

import androidx.annotation.Nullable;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.snackbar.SnackbarContentLayout;
import com.alroto.android.starzcommon.IntegrationActivity;
import com.alroto.android.starzcommon.StarzCommonNav;
import com.alroto.android.starzcommon.util.AppUtil;
import com.alroto.android.starzcommon.util.ImageUrlHelper;
import com.alroto.android.starzcommon.util.L;
import com.alroto.android.starzcommon.util.SpecialExceptionHandler;
import com.alroto.android.starzcommon.util.ui.BaseDialogFragment;
import com.alroto.android.starzcommon.util.ui.ListenedFragment;
import com.alroto.android.starzcommon.util.ui.WaitIndicator;
import com.alroto.handheld.reporting.Firebase;
import com.alroto.handheld.ui.AddToListGridFragment;
import com.alroto.handheld.ui.AffiliateAlertFragment;
import com.alroto.handheld.ui.BaseCookieConsentFragment;
import com.alroto.handheld.ui.BottomNavController;
import com.alroto.handheld.ui.BrowseFragment;
import com.alroto.handheld.ui.BrowsePageFragment;
import com.alroto.handheld.ui.CpraCookieFragment;
import com.alroto.handheld.ui.EditorialDetailFragment;
import com.alroto.handheld.ui.FilterDrawerHost;
import com.alroto.handheld.ui.GdprFragment;
import com.alroto.handheld.ui.MainNavigationListener;
import com.alroto.handheld.ui.MoreFragment;
import com.alroto.handheld.ui.SearchBrowseFragment;
import com.alroto.handheld.util.FilterDrawer;
import com.alroto.handheld.util.HandheldUiUtils;
import com.alroto.handheld.util.ToolbarHelper;
import com.alroto.starzplay.android.R;

import app.activation.ActivationRequest;
import app.activation.AuthManager;
import app.activation.LoaderRegistry;
import app.activation.UserAccessCache;
import app.activation.UserDataManager;
import app.content.Affiliate;
import app.content.AppConfig;
import app.content.ContentBlock;
import app.content.UserAccess;
import reporting.ErrorReporter;
import app.dialogs.DrawableDialog;
import app.dialogs.EthnioSurveyDialog;
import app.dialogs.LanguageSelectorDialog;
import app.download.DownloadManagerBase;
import app.imageloading.AppUpdateViewModel;
import app.imageloading.BackPressHandler;
import app.imageloading.LocaleManager;
import app.imageloading.PreferencesHelper;
import app.player.LanguageTag;
import app.scroll.ViewHelper;
import app.sku.AccountViewModel;

import java.util.List;

/**
 * Acts as its own observer of account events (onChanged), its own filter-drawer host and the
 * listener of its update view model, so all of those callbacks run on this activity instance.
 */
public class LandingActivity extends BaseActivity implements WaitIndicator, FilterDrawerHost, Observer<AccountViewModel.AuthEvent>, EthnioSurveyDialog.EthnioSurveyDialogHost, AppUpdateViewModel.Listener, SpecialExceptionHandler.ExceptionDescribable, MainNavigationListener{
    private static final String STAG = "LandingActivity";
    /**
     * Milliseconds for the affiliate logo slide-out when hideAffiliateLogo is animated; the
     * non-animated path uses 0.
     */
    public static final int AFFILIATE_LOGO_ANIM_DURATION = 600;
    public static final int SCROLL_DY_THRESHOLD = 200;
    private static final boolean IS_CHECK_DEVICE_PLAYBACK_COMPATIBILITY = AppUtil.isDebug &&  AppUtil.versionCode == 9999;
    protected FilterDrawer filterDrawer;
    /**
     * The wait_layout view that showWait and hideWait toggle; it is assigned only after onCreate
     * passes the reset check.
     */
    private View commonWaitBusy;
    /**
     * Assigned in onCreate at the same point this activity is registered as observer through
     * obtain; onChanged dereferences it on the subscription-checked event.
     */
    protected AccountViewModel subscriptionManager;

    /**
     * Implemented by fragments that can reload themselves; handleLink calls refresh2 on the
     * current fragment for one link action and otherwise leaves the fragment alone.
     */
    public interface Refreshable {
        public void refresh2();
    }

    private View affiliateLogoContainer;
    private ImageView affiliateLogoImageView;

    /**
     * Tag given to the forced-upgrade dialog so getListener can route its dismissal to
     * upgradeErrorDialogListener; getListener matches it case-insensitively.
     */
    private final String TAG_FORCE_UPGRADE = "ForceUpgradeDialog";
    /**
     * The single pending fragment-switch task. switchFragments cancels any earlier task before
     * queuing the next one, and the task clears this field when it runs, so null means no switch
     * is waiting.
     */
    private Runnable fragmentTransactionCommit = null;
    /**
     * False until home is first shown through switchFragments; after that, each switch onto home
     * asks the survey dialog to show.
     */
    private boolean homeVisited = false;
    /**
     * Kept so the resume, activity-result, snackbar and dismissal callbacks can query update
     * state; it stays null if onCreate returned early.
     */
    private AppUpdateViewModel appUpgrader;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // When the application state is reset, onCreate stops before setContentView, so the views,
        // filterDrawer and appUpgrader stay unset; the later null checks on filterDrawer and
        // appUpgrader cover this case.
        super.onCreate(savedInstanceState);
        if (AppUtil.resetApplicationState(this))
            return;

        setContentView(R.layout.landing);

        // ViewModelProvider scopes the view model to this activity, so it is kept across
        // configuration changes while the listener is pointed at the new activity instance on each
        // creation.
        AppUpdateViewModel appUpgrader = new ViewModelProvider(this).get(AppUpdateViewModel.class);
        appUpgrader.setListener(this);
        appUpgrader.checkUpdateAvailable(this);
        this.appUpgrader = appUpgrader;

        appUpgrader.isUpdateComplete();

        L.d(TAG, "onCreate " + savedInstanceState);
        // Runs only on a fresh launch, not on recreation from saved state; onResultNeedUpgrade
        // also calls resumePendingNavigation when no update download is present.
        if (savedInstanceState == null) {
            // skip annoying dialogs if updating
            if (this.appUpgrader == null || !this.appUpgrader.isUpdateComplete())
                AppUtil.resumePendingNavigation(this);
        }
        // Fresh-launch prompts: a language selector when LocaleManager asks for one, the geo
        // filter check, and at most one cookie banner.
        if (null == savedInstanceState) {
            if (LocaleManager.shouldSelectLanguage()) {
                LanguageSelectorDialog dialog = BaseDialogFragment.create(LanguageSelectorDialog.class, LanguageSelectorDialog.LanguageSelectorCallback.class, null, null, R.style.BASE_DIALOG);
                BaseDialogFragment.show(dialog, "PreferredLanguageDialog", LandingActivity.this, null);
            }
            checkGeoFilter();
            // Both banner kinds share the tag BaseInitialCookiesBanner, so an existing banner of
            // either kind blocks a second one and onBackPressed can find it. GDPR is checked first
            // and wins when both apply, and either banner is added to android.R.id.content, above
            // the whole layout rather than inside the tab container.
            BaseCookieConsentFragment cookieFragment = AppUtil.findFragmentByTagOrId(this, BaseCookieConsentFragment.class, "BaseInitialCookiesBanner", -1);
            if (cookieFragment == null) {
                if (LoaderRegistry.getInstance().shouldShowGdprConsent(this)) {
                    GdprFragment fragment = ListenedFragment.create(GdprFragment.class, GdprFragment.GdprFragmentListener.class);
                    AppUtil.addFragmentTransaction(fragment, android.R.id.content, this, false, false, "BaseInitialCookiesBanner");
                } else if (PreferencesHelper.shouldShowGdprConsent(this)) {
                    CpraCookieFragment ccpaCookieNoticeFragment = ListenedFragment.create(CpraCookieFragment.class, CpraCookieFragment.CpraDismissListener.class);
                    AppUtil.addFragmentTransaction(ccpaCookieNoticeFragment, android.R.id.content, this, false, false, "BaseInitialCookiesBanner");
                }
            }
        }
        AuthManager.getInstance().hasAuthorizedSubscription(true);
        AuthManager.getInstance().hasPendingPlayback(true);
        L.d(TAG, "onCreate savedInstanceState " + AppUtil.bundleToMap(savedInstanceState));
        // Unauthenticated users get the store SKU list fetched, but only on a fresh launch.
        // Authenticated users without an authorized subscription, or with a pending playback, get
        // SHOW_CC_FAIL_IF_NEEDED on every creation. In both cases obtain is given this activity as
        // the observer whose onChanged handles the result.
        if (!AuthManager.getInstance().isAuthenticated()) {
                if (savedInstanceState == null) {
                    subscriptionManager = AccountViewModel.obtain(this, this);
                    subscriptionManager.start(AccountViewModel.AuthAction.GET_SKU_LIST_STORE);
                }

        } else if (!AuthManager.getInstance().hasAuthorizedSubscription(true) ||
                AuthManager.getInstance().hasPendingPlayback(true)) {
            subscriptionManager = AccountViewModel.obtain(this, this);
            subscriptionManager.start(AccountViewModel.AuthAction.SHOW_CC_FAIL_IF_NEEDED);
        }

        // The affiliate alert is considered only for an authenticated user whose affiliate has a
        // display name, and only while the shared preference
        // affiliate.alert.fragment.shown.in.landing is still false, its default; loadListener then
        // reacts to the access cache result.
        if (savedInstanceState == null) {
            if (AuthManager.getInstance().isAuthenticated()) {
                Affiliate affiliate = UserDataManager.getInstance().info.getData().affiliate;
                String displayName = affiliate == null ? null : affiliate.displayName;
                if (displayName != null && !PreferenceManager.getDefaultSharedPreferences(this).getBoolean("affiliate.alert.fragment.shown.in.landing",
                        false)) {
                    UserAccessCache ua = UserDataManager.getInstance().access;
                    ua.observe(loadListener, this, true, null);
                }
            }
        }
        // FilterDrawer receives the saved state, which holds the selections written by
        // onSaveInstanceState. Locking the END drawer closed stops it from being swiped open.
        filterDrawer = new FilterDrawer(this, (DrawerLayout) findViewById(R.id.drawer_layout), savedInstanceState);
        filterDrawer.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, Gravity.END);
        commonWaitBusy = findViewById(R.id.wait_layout);

        affiliateLogoContainer  = findViewById(R.id.affiliate_logo);
        affiliateLogoImageView  = findViewById(R.id.affiliate_logo_img);
        // Called last because it needs affiliateLogoContainer and affiliateLogoImageView, which
        // are assigned just above.
        loadAffiliateLogo();

    }

    /**
     * Without an active account the container keeps its layout visibility. Otherwise the container
     * is made visible even when there is no affiliate or icon URL, and in that case a null path is
     * handed to the image helper.
     */
    private void loadAffiliateLogo(){
        if (!UserDataManager.hasActiveAccount())
            return;

        RequestManager requestManager = Glide.with(this);
        Affiliate affiliate = UserDataManager.getInstance().info.getData().affiliate;
        String affiliateLogoPath = affiliate == null ? null : affiliate.getIconUrl();

        ImageUrlHelper.loadImageWithOptions(requestManager,affiliateLogoPath,false).into(affiliateLogoImageView);
        affiliateLogoContainer.setVisibility(View.VISIBLE);
    }

    /**
     * Shows the affiliate alert once the access cache loads. Failed results and results from other
     * sources are ignored, and a result of null or None in any letter case shows nothing. The
     * alert gets the provider name, the message and is.show.once=true, and then the wait overlay
     * is hidden.
     */
    private Observer<ActivationRequest.ActivationResult> loadListener = new Observer<ActivationRequest.ActivationResult>() {
        @Override
        public void onChanged(ActivationRequest.ActivationResult result) {
            L.d(TAG, "loadListener " + result);
            // let's setAlert
            if (result.isSuccess()) {
                // only care about success
                if (result.source == UserDataManager.getInstance().access) {
                    UserAccess access = UserDataManager.getInstance().access.getData();
                    if (access.result != null && !access.result.equalsIgnoreCase("None")) {
                        final AffiliateAlertFragment affiliateAlertFragment = new AffiliateAlertFragment();
                        Bundle args = new Bundle();
                        args.putString("mvpd.friendly.name", access.getProviderName());
                        args.putParcelable("affiliate.alert.fragment.message", access.message);
                        args.putBoolean("is.show.once", true);

                        affiliateAlertFragment.showAlert(LandingActivity.this, args);
                        hideWait();
                    }
                }
            }
        }
    };

    /**
     * The cast button is hidden only while a MoreFragment fills the container; an empty container
     * still returns true.
     */
    @Override
    public boolean showCastFab() {
        return !(AppUtil.findFragmentByTagOrId(this, null, null, R.id.container) instanceof MoreFragment);
    }

    /**
     * Saves the three filter selections; onCreate passes the resulting bundle to the FilterDrawer
     * constructor. A null filterDrawer, which happens when onCreate returned early, is reported
     * instead of saved, and the super call still runs.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        if(filterDrawer != null){
            outState.putParcelable("SELECTED_CONTENT_TYPE", filterDrawer.selectedContentType);
            outState.putParcelableArrayList("SELECTED_RELEASE_YEARS", filterDrawer.selectedReleaseYears);
            outState.putParcelableArrayList("SELECTED_RUNTIMES", filterDrawer.selectedRuntimes);
        }
        else
            ErrorReporter.getInstance().report(new L.UnExpectedBehavior("onSaveInstanceState invalid filterDrawer  ,, " + "invalidApp?" + AppUtil.hasActiveSession()));
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onDestroy() {
        // navigator is inherited and can be null here when creation stopped early; it is released
        // before the base teardown.
        if (navigator != null)
            navigator.onDestroy();

        super.onDestroy();
    }

    @Override
    public void onResumeFragments() {
        super.onResumeFragments();

        // check whether a pending in-app update has been installed
        if (appUpgrader != null) {
            appUpgrader.onResume();
        }

        // Any open filter drawer is closed each time fragments resume.
        if (getFilterDrawer() != null)
            getFilterDrawer().closeDrawerIfOpen();

        adjustToolbar("onResumeFragments", false);
        // While a fragment switch is still queued, the expiration warning is left to
        // switchFragments, which schedules it after queuing the switch; otherwise it is scheduled
        // here.
        if (fragmentTransactionCommit != null) {
            L.d(TAG, "onResumeFragments, rescheduling fragmentTransactionCommit= " + fragmentTransactionCommit);
        } else {
            DownloadManagerBase.instance.scheduleExpirationWarning();
        }

    }

    /**
     * Replaces any earlier host; does nothing when the drawer was never created.
     */
    @Override
    public void setFilterDrawerListener(final FilterDrawer.FilterHost listener) {
        FilterDrawer filterDrawer = this.filterDrawer;
        if (filterDrawer != null) {
            filterDrawer.filterHost = listener;
        }
    }

    /**
     * Clears the host only if it is the same object that registered, so a fragment that leaves
     * after another has registered does not remove the newer host.
     */
    @Override
    public void unsetFilterDrawerListener (final FilterDrawer.FilterHost listener) {
        FilterDrawer filterDrawer = this.filterDrawer;
        if (filterDrawer != null  && filterDrawer.filterHost == listener) {
            filterDrawer.filterHost = null;
        }
    }

    /**
     * launchAt uses SINGLE_TOP with CLEAR_TOP, so a running instance receives later launches here.
     * Nothing is done while AppUtil.hasActiveSession() is true. A deep link under
     * IntegrationActivity.link goes to handleLink; otherwise the extras, such as selected_item_id
     * from launchAt(int, ...), are passed to navigator.refresh.
     */
    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if(AppUtil.hasActiveSession())
            return;

        if(intent != null){
            final IntegrationActivity.DeepLinkData link = intent.getParcelableExtra("IntegrationActivity.link");
            if (link != null) {
                handleLink(link);
            } else {
                navigator.refresh(intent.getExtras(), true, false);
            }
        }
    }

    /**
     * Maps a link to a bottom-nav tab, an extra screen or a direct action. Editorial, purchase and
     * refresh actions return early without touching the tabs. Every other action selects a tab,
     * may open MiscActivity, and calls switchFragments with the link so a fresh fragment can
     * receive it.
     */
    private void handleLink(IntegrationActivity.DeepLinkData link) {
        L.d(TAG, "handleLink " + link);
        int selectedItem;
        // Stays 0 unless a More-tab action picks a screen code, and 0 means MiscActivity is not
        // launched.
        int miscScreen = 0;
        // the link action is matched by its ordinal
        switch (link.action.ordinal()) {
            // Only editorial blocks are handled; another block type or a null block does nothing.
            // An existing BrowseFragment opens the block itself; otherwise an
            // EditorialDetailFragment is pushed onto the back stack, so back returns to the tab.
            case 5: {
                ContentBlock block = link.getBlock();
                if (block != null && block.type == ContentBlock.BlockType.Editorial) {
                    BrowseFragment browseFragment = AppUtil.findFragmentOfType(this, BrowseFragment.class);
                    L.d(TAG, this + " handleLink " + block + " in " + browseFragment);
                    if (browseFragment != null) {
                        browseFragment.onSwimlaneHeaderClick(block);
                    } else {
                        EditorialDetailFragment editorialFragment = EditorialDetailFragment.newInstance(block);
                        final FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                        transaction.replace(R.id.container, editorialFragment, null);
                        transaction.addToBackStack(null);
                        // The commit is handed to the pausable executor instead of being made
                        // inline, while the toolbar is adjusted right away.
                        getPausableExecutor().execute(() -> transaction.commit());
                        adjustToolbar("BlockList-EditorialonFullListOpen", true);
                    }
                }
                return;
            }
            case 7:
                selectedItem = R.id.action_movies;
                break;
            case 8:
                selectedItem = R.id.action_series;
                break;
            // Both actions land on the search tab, and getFragmentForTag passes the link to the
            // new SearchBrowseFragment.
            case 9:
            case 10:
                selectedItem = R.id.action_search;
                break;
            case 12:
                selectedItem = R.id.action_more;
                // The screen code depends on whether more than one language is available.
                miscScreen = LocaleManager.availableLanguages().size() > 1 ? 115 : 101;
                break;
            // For an unauthenticated user miscScreen stays 0, so this action only shows the More
            // tab; for example ordinal 14 while logged out selects action_more and launches
            // nothing else.
            case 14:
                selectedItem = R.id.action_more;
                if (AuthManager.getInstance().isAuthenticated())
                    miscScreen = 104;
                break;
            case 16:
                selectedItem = R.id.action_more;
                if (AuthManager.getInstance().isAuthenticated())
                    miscScreen = 103;
                break;
            // Purchase and offer links. When authenticated, a purchase link opens screen 5;
            // otherwise the offer must exist, and the authorized-subscription check chooses screen
            // 4 or 5. When unauthenticated, plain links open screen 2, and affiliate or promo
            // links open screen 1 only if they are purchase links or match an offer; any other
            // link is dropped.
            case 18:
                if (AuthManager.getInstance().isAuthenticated()) {
                    if (AccountViewModel.isPurchaseLink(this, link)) {
                        StarzCommonNav.openScreenForLink(this, 5, link);
                    } else {
                        if (AccountViewModel.findOffer(this, link, -1) == null)
                            return;
                        StarzCommonNav.openScreenForLink(this, AuthManager.getInstance().hasAuthorizedSubscription(true) ? 4 : 5, link);
                    }
                } else if (!IntegrationActivity.isAffiliateLink(this, link) && !IntegrationActivity.isPromoLink(this, link)) {
                    StarzCommonNav.openScreenForLink(this, 2, link);
                } else if (AccountViewModel.isPurchaseLink(this, link) || AccountViewModel.findOffer(this, link, -1) != null) {
                    StarzCommonNav.openScreenForLink(this, 1, link);
                }
                return;
            case 19: {
                // Refreshes the visible fragment in place when it implements Refreshable, with no
                // tab change.
                Fragment current = AppUtil.findFragment(this);
                if (current instanceof Refreshable) {
                    ((Refreshable) current).refresh2();
                }
                return;
            }
            // Any other ordinal, including values not listed, goes to home.
            default:
                selectedItem = R.id.action_home;
                break;
        }
        // The tab is selected first, so switchFragments reads the new navigator.selectedItemId
        // when it builds the tag.
        navigator.selectItem(selectedItem, false);
        if (miscScreen > 0) {
            MiscActivity.launchMe(miscScreen, getNavigator(), this);
        }
        switchFragments(link);
    }

    @Override
    public void onScrollDown() {
        hideAffiliateLogo(true);
    }

    @Override
    public void onLogout() {
      hideAffiliateLogo(false);
    }

    /**
     * Slides the logo down by its own height, over AFFILIATE_LOGO_ANIM_DURATION when animated or
     * at once otherwise. The end action hides it and snaps the translation back to 0, so
     * resetAffiliateLogo only has to make it visible again in its original place.
     */
    private void hideAffiliateLogo(boolean animated){
        if (affiliateLogoContainer == null)
            return;
        int duration = 0;
        if (animated)
            duration = AFFILIATE_LOGO_ANIM_DURATION;
        affiliateLogoContainer.animate().translationY(affiliateLogoContainer.getHeight()).setDuration(duration).withEndAction(new Runnable() {
            @Override
            public void run() {
                affiliateLogoContainer.setVisibility(View.GONE);
                affiliateLogoContainer.animate().setDuration(0).translationY(0);
            }
        }).start();
    }

    /**
     * Only restores visibility, because hideAffiliateLogo's end action has already reset the
     * translation.
     */
    private void resetAffiliateLogo(){
        if (affiliateLogoContainer == null)
            return;
        affiliateLogoContainer.setVisibility(View.VISIBLE);
    }

    /**
     * Back is offered in order to the open filter drawer, the cookie banner and the current
     * fragment's BackPressHandler, and the first that consumes it stops the rest; only after that
     * do the tab rules run.
     */
    @Override
    public void onBackPressed() {
        final FilterDrawer filterDrawer = getFilterDrawer();
        if (filterDrawer != null && filterDrawer.closeDrawerIfOpen())
            return;
        BaseCookieConsentFragment cookieFragment = AppUtil.findFragmentByTagOrId(this, BaseCookieConsentFragment.class, "BaseInitialCookiesBanner", -1);
        if (cookieFragment != null && cookieFragment.onBackPressed()) {
            L.d(TAG,cookieFragment.toString() + "consumed the back event, ConsentFragment");
            return;
        }

        Fragment currentFragment = AppUtil.findFragment(this);
        if (currentFragment instanceof BackPressHandler) {
            if (((BackPressHandler) currentFragment).onBackPressed()) {
                L.d(TAG,currentFragment.toString() + "consumed the back event");
                adjustToolbar("onBackPressed-" + currentFragment,true);
                return;
            }
        }

        // On another tab with back-stack entries, back pops one entry and re-selects the tab of
        // the new top fragment; on another tab with no entries it goes to home instead of passing
        // to the base handler.
        int backStackCount = getSupportFragmentManager().getBackStackEntryCount();
        int selectedItem = navigator.selectedItemId;
        if(currentFragment != null)
            currentFragment.getChildFragmentManager().getBackStackEntryCount();
        L.d(TAG,  "onBackPressed selectedItem: " + BottomNavController.navItemName(selectedItem) + "  backstackCount: " + backStackCount + "  CurrentFragment: " + currentFragment);
        // on the home page with an empty back stack, back press does 2 things:
        // 1- check and show the currency Code alert
        // 2- Exit the App.
        if (selectedItem == R.id.action_home)
        {
            if (backStackCount == 0) {
                HandheldUiUtils.cardImageOutline.showDialogCheckPlanCurrency(this);
            }
            super.onBackPressed();
            adjustToolbar("onbackpressed EditorialGridFragment", true);
        }
        else if (backStackCount > 0) {
            super.onBackPressed();
            currentFragment = AppUtil.findFragment(this);
            // navItemFromFragment returns -1 for a fragment it does not recognise, and that -1 is
            // passed to selectItem unchanged.
            selectedItem = navItemFromFragment(currentFragment);
            navigator.selectItem(selectedItem, false);
            adjustToolbar("onBackPressed-" + currentFragment, true);

            L.d(TAG, BottomNavController.navItemName(selectedItem) + " = " + currentFragment);
        }
        else
            navigate(R.id.action_home);
    }



    /**
     * Selects a tab through the navigator, passing true where handleLink passes false.
     */
    public void navigate(final int id) {
        navigator.selectItem(id, true);
    }

    /**
     * Toolbar clicks routed here by ClickRouter kind 1.
     */
    public static void onToolbarClick(LandingActivity activity, View view) {
        // This method's body was lost; nothing in the tree tells what a toolbar click on the landing page did.
    }

    @Override
    public void onNegativeButtonClicked(final EthnioSurveyDialog dialog) {
    }

    /**
     * Reads homeScreenSurveyID from the partner properties; when there is no ID, no URL is built
     * and nothing opens.
     */
    @Override
    public void onPositiveButtonClicked(EthnioSurveyDialog dialog) {
        String surveyId = LoaderRegistry.getInstance().partnerPropertiesLoader.getData().getStringExtra("homeScreenSurveyID");
        String url = surveyId != null ? "https://ethn.io/" + surveyId : null;

        if (url != null) {
            HandheldUiUtils.openUrl(this, url);
        }
    }

    @Override
    public void onDismiss(EthnioSurveyDialog dialog) {

    }

    /**
     * Label this activity gives to exception descriptions.
     */
    @Override
    public String myDescriptionForException() {
        return "LandingPage";
    }

    /**
     * Every tab selection switches with no link, so the tagged-fragment reuse rules in
     * switchFragments apply. It also brings back the affiliate logo for active accounts after a
     * scroll or logout hid it.
     */
    @Override
    public boolean onNavItemSelected(int id) {
        switchFragments(null);
        if (UserDataManager.hasActiveAccount())
            resetAffiliateLogo();
        return true;
    }

    /**
     * The banner is disabled when the container is empty or shows More. Otherwise an active
     * playback keeps it enabled even on home; with no playback the home browse page disables it
     * and other pages defer to the base class. The home test needs the fragment's PAGE argument to
     * be present.
     */
    @Override
    public boolean disableNavBanner() {

        Fragment frg = AppUtil.findFragmentByTagOrId(this, null, null, R.id.container);
        if (frg == null || frg instanceof MoreFragment)
            return true;

        if (AuthManager.getInstance().hasActivePlayback(false))
            return false;

        if (frg instanceof BrowsePageFragment) {
            BrowsePageFragment bpf = (BrowsePageFragment) frg;
            if (bpf.getArguments().getString("PAGE").equals("home"))
                return true;
        }
        return super.disableNavBanner();
    }

    /**
     * Looks up a fragment by the decimal tag of the nav id, the same tag switchFragments gives
     * when replacing; returns null when none is attached.
     */
    private Fragment getReusableFragmentFromTag(int id) {
        //noinspection UnnecessaryLocalVariable
        final Fragment fragment = getSupportFragmentManager().findFragmentByTag(fragmentTag(id));
        L.d(TAG, "[TAG_FRAGMENT] getReusableFragmentFromTag, reusing " + fragment);
        return fragment;
    }

    /**
     * Tag for a nav item is its id as a decimal string; an id of 7 becomes "7".
     */
    private String fragmentTag(int id) {
        return String.valueOf(id);
    }


    /**
     * Reverse of getFragmentForTag. PAGE is compared ignoring case, so "Series" maps to
     * action_series; other pages or fragment types give -1.
     */
    private int navItemFromFragment(Fragment frag){
        int selectedItem = -1;
        if (frag instanceof BrowsePageFragment) {
            final String page = ((BrowsePageFragment) frag).getArguments().getString("PAGE");
            if (page.equalsIgnoreCase("home"))
                selectedItem = R.id.action_home;
            else if (page.equalsIgnoreCase("series"))
                selectedItem = R.id.action_series;
            else if (page.equalsIgnoreCase("movies"))
                selectedItem = R.id.action_movies;
        } else if (frag instanceof SearchBrowseFragment)
            selectedItem = R.id.action_search;
        else if (frag instanceof MoreFragment)
            selectedItem = R.id.action_more;

        return selectedItem;
    }
    /**
     * Acts only on the update flow's request code. A cancelled result after the update reports
     * complete finishes the activity; other outcomes are only logged and their intent described.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if(requestCode == getUpdateRequestCode()){
            if(appUpgrader != null ) {
                boolean updateComplete = appUpgrader.isUpdateComplete();
                L.d(TAG,"onActivityResult isUpdateComplete ?" + updateComplete);
            }
            AppUtil.describeIntent(data);
            if(resultCode == RESULT_CANCELED){
                if(appUpgrader != null && appUpgrader.isUpdateComplete())
                    finish();
            }

        }
    }

    /**
     * Shows the fragment for navigator.selectedItemId in the container and does nothing until the
     * lifecycle is ready. Reselecting the visible tab with no link acts on the current fragment
     * instead of replacing it; otherwise a replace transaction is built now and committed later by
     * a wrapped task.
     */
    private void switchFragments(@Nullable final IntegrationActivity.DeepLinkData link) {
        if (!AppUtil.isLifecycleReady(this, false)) {
            return;
        }

        final String tag = fragmentTag(navigator.selectedItemId);
        final String navName = BottomNavController.navItemName(navigator.selectedItemId);
        final Fragment current = AppUtil.findFragmentByTagOrId(this, null, null, R.id.container);

        if (current != null && tag.equals(current.getTag()) && link == null) {
            // selected tab is of the current visible fragment
            L.d(TAG, "switchFragments " + navName + " link " + link + " SAME: " + current + ", " + fragmentTransactionCommit);
            // Reselection first cancels any queued switch, so a switch to another tab that is
            // still waiting is dropped and the visible tab stays.
            if (fragmentTransactionCommit != null) {
                // cancel the pending fragment transaction
                stateTracker.cancel(fragmentTransactionCommit);
                L.d(TAG, "switchFragments, removing filter fragment transaction " + fragmentTransactionCommit);
                fragmentTransactionCommit = null;
            }

            // A fragment that handles back unwinds its own state first; otherwise browse pages
            // scroll to the top, and search either resets or focuses its field.
            if (current instanceof BackPressHandler && ((BackPressHandler) current).onBackPressed()) {
                adjustToolbar("switchFragments SAME FRAGMENT BACK", true);
            } else if (current instanceof BrowsePageFragment) {
                RecyclerView grid = ((BrowsePageFragment) current).recyclerView;
                if (grid != null) {
                    grid.smoothScrollToPosition(0);
                }
            } else if (current instanceof SearchBrowseFragment) {
                SearchBrowseFragment frag = (SearchBrowseFragment) current;
                Fragment f = AppUtil.findFragment(frag);
                // With no child fragment on top of search, a scrolled list or paused search is
                // unpaused and scrolled up; only when search is already at the top and not paused
                // does the edit text take focus with a forced keyboard. A child fragment is
                // dismissed with a back press instead.
                if (f == null) {
                    boolean doNotRequestFocus = frag.recyclerView.computeVerticalScrollOffset() != 0 || frag.searchPaused;
                    if (doNotRequestFocus) {
                        frag.searchPaused = false;
                        frag.recyclerView.smoothScrollToPosition(0);
                    } else {
                        frag.searchView.searchEditText.requestFocus();
                        InputMethodManager manager = (InputMethodManager) frag.getActivity().getSystemService(INPUT_METHOD_SERVICE);
                        manager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
                    }
                } else {
                    frag.getActivity().onBackPressed();
                }
            }
            return;
        }

        if (navigator.selectedItemId == R.id.action_home) {
            // if user moved out of home page to other pages in the NavBar
            if (!homeVisited) {
                homeVisited = true;
                // show survey if Authenticated and it was not answered before
            } else {

                // Reached on each switch onto home after the first one.
                EthnioSurveyDialog.show(AppUtil.getActivityOf(this), AppUtil.getResourcesOf(this), this);
            }
        }

        // A tagged fragment is reused only when no link is given and the container is empty. When
        // there is a current fragment a fresh instance replaces it, and a link always forces a
        // fresh instance so the link can reach it.
        Fragment fragment = getReusableFragmentFromTag(navigator.selectedItemId);
        boolean reusing = fragment != null && link == null;
        final FragmentManager fm = getSupportFragmentManager();
        final FragmentTransaction addFragment = fm.beginTransaction();
        if (!reusing) {
            fragment = getFragmentForTag(navigator.selectedItemId, link);
        } else if (current != null) {
            Fragment fmg = getFragmentForTag(navigator.selectedItemId, link);
            L.e(TAG, "[TAG_FRAGMENT][BUG_NVGY-517] switchFragments: reusing fragment" + fragment + " BUT current=" + current + " != fragment= " + fmg);
            fragment = fmg;
        }
        L.d(TAG, "[TAG_FRAGMENT] switchFragments: " + current + " -> " + fragment + " reusing= " + reusing);

        // Fade animations for entry and exit; the pop animations are 0, so back-stack pops are not
        // animated.
        addFragment.setCustomAnimations(R.anim.frag_fade_in, R.anim.frag_fade_out, 0, 0);

        if (current != null) {
            addFragment.remove(current);
        }
        addFragment.replace(R.id.container, fragment, tag);

        final Fragment target = fragment;
        // Only the latest switch may commit: an earlier queued task is cancelled, and its
        // transaction is never committed.
        if (fragmentTransactionCommit != null) {
            L.d(TAG, "switchFragments,  fragmentTransactionCommit: " + fragmentTransactionCommit + " is waiting for execution, cancelling it");
            stateTracker.cancel(fragmentTransactionCommit);
        }

        // Opening More clears the completed-downloads visibility flag and refreshes the More pill
        // when the switch is queued, before the commit runs.
        if (fragment instanceof MoreFragment) {
            PreferencesHelper.setCompletedDownloadsVisible(this, false);
            getNavigator().updateMorePill();
        }

        // The task checks the container again when it runs; if the fragment tagged for this tab is
        // already there and no link is given, it commits nothing. Otherwise it empties the whole
        // back stack at once, so the tab starts from its root, and then commits. In every case it
        // clears fragmentTransactionCommit, clears filters with false and refreshes the toolbar.
        fragmentTransactionCommit = stateTracker.wrapTask(navName + ",reuse:" + reusing, () -> {
            Fragment frag = AppUtil.findFragment(LandingActivity.this);
            L.d(TAG, "switchFragments, frag = " + frag);
            if (frag != null && tag.equalsIgnoreCase(frag.getTag()) && link == null) {
                L.d(TAG, "switchFragments, doing nothing since tag is the same and link is null, frag = " + frag + " target: " + target);
            } else {
                if (getSupportFragmentManager().getBackStackEntryCount() != 0) {
                    L.d(TAG, "switchFragments, pop all the back stack");
                    getSupportFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                }

                L.d(TAG, "switchFragments, commitNow addFragment");
                hideWait();

                addFragment.commit();
            }
            fragmentTransactionCommit = null;
            filterDrawer.clearFilters(false);

            adjustToolbar("switchFragment",true);
        });
        L.d(TAG, "switchFragments, fragmentTransactionCommit = " + fragmentTransactionCommit);
        // stateTracker decides when the wrapped task runs; until then onResumeFragments sees a
        // non-null fragmentTransactionCommit.
        stateTracker.execute(fragmentTransactionCommit);
        DownloadManagerBase.instance.scheduleExpirationWarning();
    }

    /**
     * Builds a new fragment for a nav item id; the parameter named tag is that id. The page names
     * home, series and movies match those navItemFromFragment reads back, only search receives the
     * link, and an unknown id returns null.
     */
    private Fragment getFragmentForTag(final int tag, final IntegrationActivity.DeepLinkData link) {
        Fragment fragment = null;

        if (R.id.action_home == tag) {
            fragment = BrowsePageFragment.newInstance2("home");

        } else if (R.id.action_series == tag) {
            fragment = BrowsePageFragment.newInstance2("series");

        } else if (R.id.action_movies == tag) {
            fragment = BrowsePageFragment.newInstance2("movies");

        } else if (R.id.action_search == tag) {
            fragment = new SearchBrowseFragment();

            if (link != null) {
                final Bundle args = new Bundle();
                args.putParcelable("IntegrationActivity.link", link);
                fragment.setArguments(args);

            }
        } else if (R.id.action_more == tag) {
            fragment = new MoreFragment();
        }

        return fragment;
    }

    private void hideShowFragment(FragmentTransaction transaction, Fragment fragment, boolean show, List<Fragment> others, int position) {
        for (Fragment other : others) {
            if (other != null) {
                transaction.hide(other);
            }
        }
        if (show) {
            transaction.show(fragment);
        } else {
            transaction.add(R.id.container, fragment, "" + position);
        }
    }

    @Override
    public FilterDrawer getFilterDrawer() {
        return filterDrawer;
    }

    @Override
    public boolean removeOnlyOnDestroy() {
        return false;
    }

    /**
     * Shortcut for launchAt with no extra bundle.
     */
    public static void launchAt(int id, Activity activity) {
        launchAt(id, activity, null);
    }

    /**
     * setFlags replaces any flags already on the intent. The extras are added after
     * selected_item_id, so a bundle that carries that key overrides id.
     */
    public static void launchAt(int id, Activity activity, Bundle extras) {
        Intent intent = new Intent(activity, LandingActivity.class)
                .setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("selected_item_id", id);
        if (extras != null)
            intent.putExtras(extras);
        activity.startActivity(intent);
        L.d(STAG, activity + " launched at id= " + id + "(" + BottomNavController.navItemName(id) + ")");
    }

    /**
     * Uses addFlags and stores the link under IntegrationActivity.link, the key onNewIntent reads.
     */
    public static void launchAt(Context context, IntegrationActivity.DeepLinkData link) {
        Intent intent = new Intent(context, LandingActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("IntegrationActivity.link", link);
        context.startActivity(intent);
    }

    /**
     * Plain start with no flags or extras, so no selected_item_id or link is passed.
     */
    public static void start(final Context context) {
        context.startActivity(new Intent(context, LandingActivity.class));
    }

    /**
     * Same readiness test that switchFragments uses before touching fragments.
     */
    @Override
    public boolean isSafe() {
        return AppUtil.isLifecycleReady(this, false);
    }

    @Override
    public void showWait() {
        // Toggles the shared wait_layout overlay; loadListener and the switch task hide it.
        commonWaitBusy.setVisibility(View.VISIBLE);
    }

    @Override
    public void hideWait() {
        commonWaitBusy.setVisibility(View.GONE);
    }

    /**
     * Toolbar settings come first from an AddToListGridFragment anywhere in the activity, which is
     * cast to ToolbarProvider, then from a providing fragment in the container. Failing both, the
     * default shows the logo with no back button and no title, and is hidden only on More.
     */
    @Override
    public ToolbarHelper getToolbarBuilder() {
        Fragment fragment = AppUtil.findFragmentOfType(this, AddToListGridFragment.class);
        if (fragment != null) {
            return ((ToolbarHelper.ToolbarProvider) fragment).getToolbarHelper();
        }
        Fragment current = AppUtil.findFragmentByTagOrId(this, null, null, R.id.container);
        L.d(TAG, "getToolbarBuilder " + current);
        if (current instanceof ToolbarHelper.ToolbarProvider) {
            return ((ToolbarHelper.ToolbarProvider) current).getToolbarHelper();
        }
        ToolbarHelper helper = new ToolbarHelper(this);
        // for landing page toolbar
        helper.visible = !(current instanceof MoreFragment);
        helper.showBackButton = false;
        helper.showLogo = true;
        helper.title = null;
        return helper;
    }

    /**
     * Refreshes the cast button and the navigator before the base toolbar update, so each
     * adjustToolbar call also re-evaluates showCastFab.
     */
    @Override
    public void adjustToolbar(String s, boolean updateBottomNav, String title) {
        adjustCastFab();
        navigator.refresh(null, false, true);
        super.adjustToolbar(s, updateBottomNav, title);
    }

    /**
     * state.refresh runs before the event is compared with the state's fields. A subscription
     * check whose isSubscribed(false) is null does nothing, and false for an unauthenticated user
     * opens screen 1. For SHOW_CC_FAIL_IF_NEEDED, a not-authenticated or not-subscribed event
     * opens screen 8 only when a playback is pending and isGoogleAccount is true.
     */
    @Override
    public void onChanged(AccountViewModel.AuthEvent authEvent) {
        AccountViewModel.AuthState state = authEvent.state;
        state.refresh();

        if (authEvent == state.subscriptionChecked) {
            Boolean success = subscriptionManager.isSubscribed(false);
            if (success != null) {
                if(!success && !AuthManager.getInstance().isAuthenticated()){
                    StarzCommonNav.openScreen(this, 1);
                }


            }
        } else {
            if (state.getAction() == AccountViewModel.AuthAction.SHOW_CC_FAIL_IF_NEEDED) {
                if (authEvent == state.notAuthenticated || authEvent == state.notSubscribed) {
                    // not auth or not subscribed
                    if (AuthManager.getInstance().hasPendingPlayback(false) && UserDataManager.getInstance().isGoogleAccount()) {

                        StarzCommonNav.openScreen(this, 8);


                    }
                }

            }
        }
        // only need to monitor once
        state.removeObserver(this);
    }

    /**
     * Request code for the update flow, derived through ViewHelper.toCodeOffset; onActivityResult
     * compares against this same method.
     */
    @Override
    public int getUpdateRequestCode() {
        return ViewHelper.toCodeOffset(15);
    }

    @Override
    public void onInstallDownloadProgress(float percent, boolean updateProgress) {

    }

    /**
     * Offers a restart in an indefinite snackbar anchored on secondary_container, and its action
     * completes the update. The action text colour is set through the snackbar's first child view,
     * which depends on the Material SnackbarContentLayout structure.
     */
    @Override
    public void onInstallDownloadDone(boolean success) {
        View rootView  = findViewById(R.id.secondary_container);
        Snackbar snackbar = Snackbar.make ( rootView , getString(R.string.update_downloaded) , Snackbar.LENGTH_INDEFINITE);
        snackbar.setAction(getString(R.string.restart), new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                appUpgrader.complete();
            }
        });
        int textColor = getResources().getColor(R.color.c09);
        ((SnackbarContentLayout) ((ViewGroup) snackbar.getView()).getChildAt(0)).getActionView().setTextColor(textColor);
        snackbar.show();
    }


    /**
     * Once the update is downloaded and no result is pending, a reporting event is sent and a
     * forced-upgrade dialog is shown with its title and message from the partner properties. It
     * uses TAG_FORCE_UPGRADE, so its dismissal reaches upgradeErrorDialogListener. Without a
     * download, pending navigation resumes instead.
     */
    @Override
    public void onResultNeedUpgrade(boolean neededUpdate, Exception failure) {
        if (appUpgrader != null && appUpgrader.isDownloaded()) {
            if (appUpgrader.resultPending) {
                L.i(TAG, "onCalledForFreshCheck result Pending");
            } else {
                String forceUpgradeTitle = LoaderRegistry.getInstance().partnerPropertiesLoader.getData().getStringExtra("forcedUpgradeTitle");
                String forceUpgradeMsg = LoaderRegistry.getInstance().partnerPropertiesLoader.getData().getStringExtra("forcedUpgradeMessage");
                Firebase.getInstance().sendStarzAppUpdateEvent();
                DrawableDialog.showMessageDialog(forceUpgradeTitle, forceUpgradeMsg, TAG_FORCE_UPGRADE, this);
            }
        } else {
            AppUtil.resumePendingNavigation(this);
        }
    }

    /**
     * The tag match is case-insensitive, the language selector is matched by type, and any other
     * dialog goes to the base class.
     */
    @Override
    public BaseDialogFragment.DismissListener<?> getListener(final BaseDialogFragment dialog) {
        if (TAG_FORCE_UPGRADE.equalsIgnoreCase(dialog.getTag())) {
            return upgradeErrorDialogListener;
        }
        if (dialog instanceof LanguageSelectorDialog) {
            return languageSelectorListener;
        }

        return super.getListener(dialog);
    }

    /**
     * Routes the two cookie banners to their dismissal listeners; any other fragment goes to the
     * base class.
     */
    @Override
    public ListenedFragment.DismissListener<?> getListener(final ListenedFragment fragment) {
        if (fragment instanceof CpraCookieFragment)
            return cpraListener;
        if (fragment instanceof GdprFragment)
            return gdprListener;
        return super.getListener(fragment);
    }

    /**
     * After the CPRA banner closes, a pending link is processed unless an update has completed,
     * the same gate onCreate uses.
     */
    private CpraCookieFragment.CpraDismissListener cpraListener = new CpraCookieFragment.CpraDismissListener() {
        @Override
        public void onDismiss(final CpraCookieFragment emitter) {
            if (appUpgrader == null || !appUpgrader.isUpdateComplete())
                IntegrationActivity.processPendingLink(LandingActivity.this);
        }
    };

    /**
     * Same rule for the GDPR banner.
     */
    private GdprFragment.GdprFragmentListener gdprListener = new GdprFragment.GdprFragmentListener() {
        @Override
        public void onDismiss(GdprFragment emitter) {
            if (appUpgrader == null || !appUpgrader.isUpdateComplete())
                IntegrationActivity.processPendingLink(LandingActivity.this);
        }
    };


    private LanguageSelectorDialog.LanguageSelectorCallback languageSelectorListener = new LanguageSelectorDialog.LanguageSelectorCallback() {
        @Override
        public void onDismiss(final LanguageSelectorDialog dialog) {
            // Done keeps the checked language, as the language setting does; close changes nothing.
            View checked = dialog.languageGroup.findViewById(dialog.languageGroup.getCheckedRadioButtonId());
            // getCheckedRadioButtonId is -1 when nothing is checked, and findViewById then returns
            // null, so no language is set. The checked button's tag must be a LanguageTag.
            if (dialog.done && checked != null)
                LocaleManager.instance.setLanguage((LanguageTag) checked.getTag(), false);
        }
    };

    /**
     * Any dismissal of the forced-upgrade dialog opens the app store, runs the currency check and
     * finishes this activity.
     */
    private DrawableDialog.DrawableDialogHost upgradeErrorDialogListener = new DrawableDialog.DrawableDialogHost() {
        @Override
        public void onDismiss(final DrawableDialog dialog) {
            AppUtil.openAppStore(LandingActivity.this);
            HandheldUiUtils.cardImageOutline.showDialogCheckPlanCurrency(LandingActivity.this);
            LandingActivity.this.finish();
        }

    };


}
