/*
 * Provides the shared base for the app's activities. In onCreate each activity binds to a
 * PausableExecutor kept in a ViewModel; onPause sets it paused and onResumeFragments resumes it,
 * and most UI work is run or posted through it. onPostCreate builds the bottom navigation and the
 * cast controls, then observes user info and profiles. When a user change succeeds, the activity
 * refreshes the toolbar and navigation and may show the geo, parental-PIN, welcome and
 * cookie-consent prompts. The activity also routes dialog and fragment dismiss callbacks to its
 * listeners and acts on player results for ratings and follow-up navigation. onDestroy packs
 * navigator state and the pending-change flag into the executor, and the next owner reads them
 * back in onPostCreate.
 */
package com.alroto.handheld;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Pair;
import android.view.View;
import android.view.ViewStub;
import android.view.Window;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.mediarouter.app.MediaRouteButton;

import com.alroto.android.starzcommon.IntegrationActivity;
import com.alroto.android.starzcommon.StarzCommonNav;
import com.alroto.android.starzcommon.operationhelper.DeviceOperation;
import com.alroto.android.starzcommon.operationhelper.OperationViewModel;
import com.alroto.android.starzcommon.reporting.starzanalytics.RecommenderAnalytics;
import com.alroto.android.starzcommon.util.AppUtil;
import com.alroto.android.starzcommon.util.L;
import com.alroto.android.starzcommon.util.ui.BaseDialogFragment;
import com.alroto.android.starzcommon.util.ui.ConfirmDialogFragment;
import com.alroto.android.starzcommon.util.ui.ListenedFragment;
import com.alroto.handheld.reporting.EventStream;
import com.alroto.handheld.ui.AddToListGridFragment;
import com.alroto.handheld.ui.BottomNavController;
import com.alroto.handheld.ui.BaseCookieConsentFragment;
import com.alroto.handheld.ui.CpraCookieFragment;
import com.alroto.handheld.ui.GdprFragment;
import com.alroto.handheld.ui.CastDialogFactory;
import com.alroto.handheld.util.FilterDrawer;
import com.alroto.handheld.util.ToolbarHelper;
import com.alroto.starzplay.android.R;

import dialogs.AddDeviceConfirmDialog;
import app.dialogs.GeoFilterLaunchDialog;
import app.dialogs.MissingPinDialog;
import app.dialogs.RatingDialog;
import dialogs.WelcomeDialog;

import app.activation.ActivationRequest;
import app.activation.AuthManager;
import app.activation.LoaderRegistry;
import app.activation.UserDataManager;

import app.content.Content;
import app.content.RecommendedCarousel;

import types.ContentType;

import app.download.DownloadManagerBase;

import app.dispatch.ActionRunnable;
import app.dispatch.TaskRunnable;
import app.dispatch.TaskRunnable2;

import app.imageloading.LocaleManager;
import app.imageloading.PausableExecutor;
import app.imageloading.PreferencesHelper;

import app.player.CastManager;

import com.google.android.gms.cast.framework.CastButtonFactory;

import androidx.core.content.ContextCompat;

import reporting.ErrorReporter;

import app.scroll.ViewHelper;

import app.request.ActivationCodeRequest;

import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

public abstract class BaseActivity extends AppCompatActivity implements PausableExecutor.PausableExecutorProvider, BaseDialogFragment.ListenerProvider, BottomNavController.BottomNavCallbacks, ListenedFragment.ListenerProvider, RecommenderAnalytics.RecommenderCarouselHolder {
    /**
     * Built from this instance, so each activity object gets its own log tag.
     */
    protected final String TAG = AppUtil.describeObject(this);
    /**
     * Key for the pending-change flag. It is used in the onSaveInstanceState bundle and in the
     * bundle passed to stateTracker.reset in onDestroy, and onPostCreate reads it back from either
     * one.
     */
    private final String SAVE_USER_PENDING = "SAVE_USER_PENDING";
    /**
     * One listener per activity, so the add in onResumeFragments and the remove in onPause act on
     * the same object.
     */
    private final CastManager.SafeListener castListener = new CastListener();
    /**
     * The activity's executor. It is assigned in onCreate and stays null before that.
     */
    protected PausableExecutor stateTracker;
    protected BottomNavController navigator;
    protected MediaRouteButton mediaRouteButton;
    /**
     * Set when a successful activation result arrives. It is cleared in runAtChange only once
     * profiles are loaded or the user is signed out, so a change that lands during recreation
     * survives and is re-run by the next instance.
     */
    private boolean userPendingRun = false;
    /**
     * Returned by getListener for AddToListGridFragment and called when that grid is dismissed.
     */
    private AddToListGridFragment.Host addToListListener = new AddToListGridFragment.Host() {
        @Override
        public void onDismiss(AddToListGridFragment fragment) {
            // A grid opened with BackToPrevious true goes back to the welcome dialog. Otherwise
            // the bottom navigation, hidden while the grid was shown, is made visible again and a
            // toolbar refresh is posted.
            if (fragment.backToPrevious) {
                WelcomeDialog.show(BaseActivity.this);
            } else {
                View bottomNav = BaseActivity.this.getNavigator().bottomNav;
                if (bottomNav != null && bottomNav.getVisibility() != View.VISIBLE) {
                    bottomNav.setVisibility(View.VISIBLE);
                }
                BaseActivity.this.getPausableExecutor().post(() -> BaseActivity.this.adjustToolbar("onDismiss(AddToListGridFragment)", false));
            }
        }
    };
    /**
     * Runs when the welcome dialog is dismissed, but only in layouts with a secondary_container.
     * It hides the bottom navigation and adds the grid fragment under tag "h" with BackToPrevious
     * false, so dismissing that grid takes the restore branch above instead of reopening the
     * welcome dialog.
     */
    private WelcomeDialog.Listener disneyListener = new WelcomeDialog.Listener() {
        @Override
        public void onDismiss(WelcomeDialog dialog) {
            if (BaseActivity.this.findViewById(R.id.secondary_container) != null) {
                View bottomNav = BaseActivity.this.getNavigator().bottomNav;
                if (bottomNav != null && bottomNav.getVisibility() != View.GONE) {
                    bottomNav.setVisibility(View.GONE);
                }
                AddToListGridFragment fragment = ListenedFragment.create(AddToListGridFragment.class, AddToListGridFragment.Host.class);
                fragment.getArguments().putBoolean("BackToPrevious", false);
                AppUtil.addFragmentTransaction(fragment, R.id.secondary_container, BaseActivity.this, true, false, "h");
                BaseActivity.this.getPausableExecutor().post(() -> BaseActivity.callWelcomeDialogDismissed(BaseActivity.this));
            }
        }
    };
    /**
     * Registered on both user info and profiles, so a change to either one can trigger
     * runAtChange. Unsuccessful results are ignored and leave the pending flag as it was.
     */
    private Observer<ActivationRequest.ActivationResult> userListener = new Observer<ActivationRequest.ActivationResult>() {
        @Override
        public void onChanged(ActivationRequest.ActivationResult result) {
            Objects.toString(result);
            if (result.isSuccessful()) {
                userPendingRun = true;
                BaseActivity.this.getPausableExecutor().execute(runAtChange);
            }
        }
    };
    /**
     * Applies a user change to the UI. Lifecycle readiness is sampled first, before the profile
     * check.
     */
    private Runnable runAtChange = new Runnable() {
        @Override
        public void run() {
            boolean lifecycleReady = AppUtil.isLifecycleReady(BaseActivity.this, false);
            AuthManager.getInstance().isAuthenticated();
            UserDataManager.getInstance().profiles.isLoaded();
            Objects.toString(BaseActivity.this);
            // Signed in but profiles not loaded yet: wait for the next change
            if (AuthManager.getInstance().isAuthenticated() && !UserDataManager.getInstance().profiles.isLoaded()) {
                AuthManager.getInstance().isAuthenticated();
                Objects.toString(BaseActivity.this);
                return;
            }
            // Cleared before the lifecycle check. If the activity is not ready, the change is
            // dropped rather than kept pending.
            userPendingRun = false;
            if (!lifecycleReady) {
                return;
            }
            // The splash screen gets no UI update at all. Authentication and profile screens get
            // the toolbar and navigation refresh but none of the prompts.
            if (!(BaseActivity.this instanceof SplashActivity)) {
                BaseActivity.this.adjustToolbar("userChanged", false);
                BottomNavController navigator = BaseActivity.this.navigator;
                if (navigator != null) {
                    navigator.refresh(null, false, false);
                }
                if (!(BaseActivity.this instanceof AuthenticationActivity) && !(BaseActivity.this instanceof ProfileActivity)) {
                    BaseActivity.this.checkGeoFilter();
                    if (AuthManager.getInstance().isAuthenticated()) {
                        BaseActivity.this.checkShowWelcomeNewAccount();
                    }
                    // The banner tag keeps repeated user changes from stacking banners. A
                    // signed-out user with the GDPR preference set gets the CPRA fragment;
                    // otherwise the loader registry decides whether the GDPR fragment is shown.
                    // Either one is added over android.R.id.content.
                    if (AppUtil.findFragmentByTagOrId(BaseActivity.this, BaseCookieConsentFragment.class, "BaseInitialCookiesBanner", -1) == null) {
                        if (!AuthManager.getInstance().isAuthenticated() && PreferencesHelper.shouldShowGdprConsent(BaseActivity.this)) {
                            AppUtil.addFragmentTransaction(ListenedFragment.create(CpraCookieFragment.class, CpraCookieFragment.CpraDismissListener.class),
                                    android.R.id.content, BaseActivity.this, false, false, "BaseInitialCookiesBanner");
                        } else if (LoaderRegistry.getInstance().shouldShowGdprConsent(BaseActivity.this)) {
                            AppUtil.addFragmentTransaction(ListenedFragment.create(GdprFragment.class, GdprFragment.GdprFragmentListener.class),
                                    android.R.id.content, BaseActivity.this, false, false, "BaseInitialCookiesBanner");
                        }
                    }
                }
            }
        }
    };
    /**
     * Handles the add-device confirmation. Only the positive button acts: it reads the deep link
     * stored in the dialog's arguments and, when the code is non-empty, submits a DeviceOperation
     * with that code as the fourth parameter. Progress is reported to addDeviceOperationObserver.
     */
    private final AddDeviceConfirmDialog.Listener addDeviceConfirmListener = new AddDeviceConfirmDialog.Listener() {
        @Override
        public void onPositiveButtonClicked(AddDeviceConfirmDialog dialog) {
            final IntegrationActivity.DeepLinkData stationLinkData = StarzCommonNav.fromArguments(dialog.getArguments());
            if ((stationLinkData != null) && !TextUtils.isEmpty(stationLinkData.code)) {
                OperationViewModel.submitParam(BaseActivity.this, addDeviceOperationObserver, DeviceOperation.class,
                        new ActivationCodeRequest.ActivationCodeParams(null, null, null, stationLinkData.code));
            }
        }

        @Override
        public void onNegativeButtonClicked(AddDeviceConfirmDialog dialog) {
        }

        @Override
        public void onDismiss(AddDeviceConfirmDialog dialog) {
        }
    };

    /**
     * Debug log line for the activities' lifecycle traces.
     */
    public static void logd(String tag, String message) {
        L.d(tag, message);
    }

    // Static entry points used by the posted runnables
    public static void callWelcomeDialogDismissed(BaseActivity activity) {
        activity.welcomeDialogDismissed();
    }

    /**
     * Reached from the runnable posted after the welcome dialog adds the grid fragment.
     */
    private void welcomeDialogDismissed() {
        adjustToolbar("onDismiss(NewAccountWelcomeDialog)", false);
    }

    public static void callAdjustToolbarNeverShow(BaseActivity activity, String note) {
        activity.neverShowToolbar(note);
    }

    /**
     * Both of these paths end in the three-argument adjustToolbar, which only refreshes a new
     * ToolbarHelper.
     */
    private void neverShowToolbar(String note) {
        adjustToolbar("NEVER SHOW IT!", false, note);
    }

    public static void callAdjustToolbarNeverShowAlt(BaseActivity activity, String note) {
        activity.neverShowToolbarAlt(note);
    }

    private void neverShowToolbarAlt(String note) {
        adjustToolbar("NEVER SHOW IT!", false, note);
    }

    public static void callUpdateStatusBarColor(BaseActivity activity) {
        activity.updateStatusBarColorNow();
    }

    /**
     * Uses the cast overlay colour while more than one cast session exists and the mini controller
     * is visible; otherwise it uses c05. The window is written only when the colour actually
     * differs from the current one.
     */
    private void updateStatusBarColorNow() {
        final View chrome = findViewById(R.id.castMiniController);
        final Window window = getWindow();
        final int statusColorOverChrome = ContextCompat.getColor(this, R.color.cast_overlay_color);
        final int statusColorNormal = ContextCompat.getColor(this, R.color.c05);
        if (CastManager.hasMultipleSessions() && chrome != null && chrome.getVisibility() == View.VISIBLE) {
            if (statusColorOverChrome != window.getStatusBarColor()) {
                window.setStatusBarColor(statusColorOverChrome);
            }
        } else {
            if (statusColorNormal != window.getStatusBarColor()) {
                window.setStatusBarColor(statusColorNormal);
            }
        }
    }

    private void updateStatusBarColor() {
        // Hops to the UI thread because cast callbacks call this, as well as onResumeFragments.
        runOnUiThread(this::updateStatusBarColorNow);
    }

    @Override
    public void attachBaseContext(Context newBase) {
        // Wraps the base context through LocaleManager, so resources for this activity resolve
        // with its locale.
        super.attachBaseContext(LocaleManager.instance.wrapContext(newBase));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        AppUtil.describeIntent(getIntent());
        AppUtil.bundleToMap(savedInstanceState).toString();

        super.onCreate(savedInstanceState);

        {
            // Keeps the current executor when it is already owned by this instance and is not
            // standalone. Otherwise it takes the ViewModel-scoped executor from this activity's
            // ViewModelStore.
            PausableExecutor staticStateHolder = getPausableExecutor();
            if ((staticStateHolder != null) && (staticStateHolder.owner == this) && !staticStateHolder.standalone) {
                Objects.toString(this);
                AppUtil.bundleToMap(staticStateHolder.savedState).toString();
            } else {
                ViewModelProvider vmProvider = new ViewModelProvider(this);
                staticStateHolder = vmProvider.get(PausableExecutor.class);
                boolean isEmptyWrappers;
                // Each collection is checked under its own lock, as other code guarding these
                // collections expects.
                synchronized (staticStateHolder.wrappers) {
                    isEmptyWrappers = staticStateHolder.wrappers.isEmpty();
                }
                boolean isEmptyTasks;
                synchronized (staticStateHolder.pendingTasks) {
                    isEmptyTasks = staticStateHolder.pendingTasks.isEmpty();
                }
                // A fetched executor that still has an owner, pending tasks or wrappers was not
                // reset by its previous owner's onDestroy, and this throws right away instead of
                // sharing that state.
                if ((staticStateHolder.owner != null) || !isEmptyTasks || !isEmptyWrappers) {
                    throw new RuntimeException("DEV ERROR - onDestroy NOT CALLED for modeViewModel?" + staticStateHolder.standalone + " , owner:" + staticStateHolder.owner + " , mapSafe.isEmpty?" + isEmptyWrappers + " , list.isEmpty?"+ isEmptyTasks);
                }
                staticStateHolder.tag = AppUtil.describeObject(staticStateHolder) + "-" + AppUtil.describeObject(this);
                toString();
                AppUtil.bundleToMap(staticStateHolder.savedState).toString();

                // Ownership is claimed only after the checks pass, and onDestroy's reset is what
                // releases it.
                staticStateHolder.owner = this;
            }
            stateTracker = staticStateHolder;
        }
    }

    @Override
    public boolean disableNavBanner() {
        // The navigation banner is off for the splash, misc and profile screens.
        return this instanceof SplashActivity || this instanceof MiscActivity || this instanceof ProfileActivity;
    }

    /**
     * With delay true, a TaskRunnable2 with code 21 is posted. Otherwise the executor runs a
     * lambda that reaches the three-argument overload with "NEVER SHOW IT!" as reason and the
     * given reason as note.
     */
    public void adjustToolbar(String reason, boolean delay) {
        if (delay) {
            getPausableExecutor().post(new TaskRunnable2(this, 21, reason));
        } else {
            getPausableExecutor().execute(() -> BaseActivity.callAdjustToolbarNeverShowAlt(this, reason));
        }
    }

    public ToolbarHelper getToolbarBuilder() {
        // Builds a new ToolbarHelper on every call; none is cached.
        return new ToolbarHelper(this);
    }

    /**
     * The cast button is shown only when the subclass allows it and the device is a mobile with
     * Play Services. It is hidden in every other case, and nothing happens if the layout has no
     * button.
     */
    public void adjustCastFab() {
        if (mediaRouteButton != null) {
            if (showCastFab() && AppUtil.isMobileWithPlayServices()) {
                mediaRouteButton.setVisibility(View.VISIBLE);
            } else {
                mediaRouteButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * None of the parameters are read; the call only builds a ToolbarHelper and refreshes it.
     */
    public void adjustToolbar(String reason, boolean delay, String note) {
        getToolbarBuilder().refresh();
    }

    @Override
    public PausableExecutor getPausableExecutor() {
        return stateTracker;
    }

    public BottomNavController getNavigator() {
        return navigator;
    }

    @Override
    public BaseDialogFragment.DismissListener<?> getListener(BaseDialogFragment alertDialog) {
        // The welcome dialog gets the welcome listener and the add-device dialog gets
        // addDeviceConfirmListener. An unknown dialog with no tag is reported to ErrorReporter
        // with the activity's fragment list. Either kind of unknown dialog returns null.
        BaseDialogFragment.DismissListener res = null;
        if (alertDialog instanceof WelcomeDialog) {
            res = disneyListener;
        }
        if (alertDialog instanceof AddDeviceConfirmDialog) {
            res = addDeviceConfirmListener;
        }
        if ((res == null) && (alertDialog.getTag() == null)) {
            ErrorReporter.getInstance().report(new L.UnExpectedBehavior("onDismiss NONSENSE NULL Dialog TAG Encountered for " + alertDialog + " ,, invalidApp?" + AppUtil.hasActiveSession() + " -- While " + this + " having Fragment List of : " + AppUtil.getAllFragments(this)));
        }
        Objects.toString(alertDialog);
        alertDialog.getTag();
        Objects.toString(res);
        return res;
    }

    @Override
    public ListenedFragment.DismissListener<?> getListener(ListenedFragment fragment) {
        // AddToListGridFragment is the only fragment that gets a listener; every other fragment
        // gets null.
        if (fragment instanceof AddToListGridFragment) {
            return addToListListener;
        }
        return null;
    }

    /**
     * Does nothing for null content or when a RatingDialog is already showing. The already-rated
     * flag is written before the dialog is shown, so later checkRatings calls stop offering it
     * even if this dialog is dismissed without a rating.
     */
    private void launchRatingDialog(Content toRate) {
        if (null == toRate) {
            return;
        }
        RatingDialog dialog = AppUtil.findFragmentOfType(this, RatingDialog.class);
        if (null != dialog) {
            return;
        }
        PreferencesHelper.putBoolean2(this, "com.lg.ratings.already.rated", true);
        dialog = BaseDialogFragment.create(RatingDialog.class, RatingDialog.Listener.class, null, null, R.style.TOAST_DIALOG);
        Bundle args = dialog.getArguments();
        args.putParcelable("RatingMainDialog.Content", toRate);
        dialog.setArguments(args);
        BaseDialogFragment.show(dialog, "RatingMainDialog", this, null);
    }

    private void checkRatings(Content toRate) {
        if (null == toRate) {
            return;
        }
        // The do-not-show flag defaults to true and must be true for the dialog to appear. The
        // test flag counts only in debug builds, and it bypasses every other condition.
        final boolean doNotShow = PreferencesHelper.getBoolean2(this, "com.lg.ratings.do.not.show", true);
        final boolean alreadyRatedTM = PreferencesHelper.getBoolean2(this, "com.lg.ratings.already.rated", false);
        final boolean RATINGS_TEST = AppUtil.isDebug && PreferencesHelper.getBoolean2(this, "com.lg.ratings.test", false);
        Set<String> viewedContent = PreferencesHelper.getPrefs(this, "com.lg.ratings.content.count").getStringSet("com.lg.ratings.content.count", null);
        Objects.toString(viewedContent);
        // The count is the number of distinct ids in the stored string set, and a missing set
        // counts as zero.
        int contentCount = viewedContent == null ? 0 : viewedContent.size();
        int launchCount = PreferencesHelper.getPrefs(this, null).getInt("com.lg.ratings.app.launch.count", 0);
        {
            // Thresholds come from the partner properties, with 5 as the default for both.
            LoaderRegistry.getInstance().partnerPropertiesLoader.getValue().getIntExtra(5, "RATINGS_CONTENT_VIEWED_NUMBER");
            LoaderRegistry.getInstance().partnerPropertiesLoader.getValue().getIntExtra(5, "RATINGS_APP_LAUNCH_NUMBER");
        }
        toRate.toString();
        // Apart from test mode, the dialog needs the do-not-show flag set, no earlier rating, and
        // both counts at or above their thresholds. With the defaults, 5 viewed items and 4
        // launches show nothing, while 5 and 5 launch the dialog.
        if (RATINGS_TEST || (doNotShow && !alreadyRatedTM)) {
            if (RATINGS_TEST || ((contentCount >= LoaderRegistry.getInstance().partnerPropertiesLoader.getValue().getIntExtra(5, "RATINGS_CONTENT_VIEWED_NUMBER")) && (launchCount >= LoaderRegistry.getInstance().partnerPropertiesLoader.getValue().getIntExtra(5, "RATINGS_APP_LAUNCH_NUMBER")))) {
                launchRatingDialog(toRate);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        AuthManager.getInstance().isAuthenticated();
        AppUtil.describeIntent(data);
        // Request offset 1 with data is a player result. Request offset 2 with data is a deep
        // link, which shows the add-device confirmation only for a DEVICE_ACTIVATE target and a
        // signed-in user. Any other request is ignored.
        if ((requestCode != ViewHelper.toCodeOffset(1)) || (data == null)) {
            if ((requestCode == ViewHelper.toCodeOffset(2)) && (data != null)) {
                // Deep link asking to add a device
                final IntegrationActivity.DeepLinkData deepLinkData = StarzCommonNav.fromIntent(data);
                if ((deepLinkData != null) && (deepLinkData.target == IntegrationActivity.NavigationTarget.DEVICE_ACTIVATE) && AuthManager.getInstance().isAuthenticated()) {
                    showConfirmDialogForAddingDevice(deepLinkData);
                }
            }
        } else {
            // An OK result offers a rating only for movies and episodes.
            if (resultCode == Activity.RESULT_OK) {
                final Content toRate = data.getParcelableExtra("com.alroto.amznfiretv.fragment.VideoPlayer.content");
                if (toRate != null) {
                    final ContentType type = toRate.contentType;
                    if (((type == ContentType.Movie) || (type == ContentType.Episode))) {
                        checkRatings(toRate);
                    }
                }
            } else if ((resultCode == 1002) || (resultCode == 1003)) {
                Content toOpen = data.getParcelableExtra("com.alroto.amznfiretv.fragment.VideoPlayer.content");
                if (null != toOpen) {
                    if ((resultCode == 1002) && (toOpen.getParent() != null) && (toOpen.contentType.equals(ContentType.Episode) || toOpen.contentType.equals(ContentType.Bonus))) {
                        toOpen = toOpen.getParent();
                        ContentDetailActivity.launchMe(toOpen, this, "Autoroll", navigator);
                    } else if (resultCode == 1003) {
                        ContentDetailActivity.launchMe(toOpen, this, "SilentOpen", navigator);
                    }
                }
            }
        }
    }

    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The navigator is created here, after onCreate, so code that can run earlier has to
        // tolerate it being null.
        navigator = new BottomNavController(this, this);
        // Navigation state comes from the saved state when there is one, and from the intent
        // extras otherwise. The second flag is true only on a fresh LandingActivity.
        navigator.refresh(savedInstanceState == null ? navigator.activity.getIntent().getExtras() : savedInstanceState, (this instanceof LandingActivity) && (savedInstanceState == null), false);
        ViewStub stub = (ViewStub) findViewById(R.id.stubCastMiniController);
        // The cast mini controller is inflated only on mobile devices with Play Services;
        // elsewhere the stub stays uninflated.
        if (AppUtil.isMobileWithPlayServices() && stub != null) {
            View inflated = stub.inflate();
            stub.toString();
            Objects.toString(inflated);
        } else {
            Objects.toString(stub);
        }
        // Both registrations are bound to this activity's lifecycle. The same observer serves
        // both.
        UserDataManager.getInstance().info.observe(this, userListener);
        UserDataManager.getInstance().profiles.observe(this, userListener);

        mediaRouteButton = (MediaRouteButton) findViewById(R.id.media_route_button);
        if (null != mediaRouteButton) {
            // Wires the cast route button to the Cast framework and to the app's own dialog
            // factory.
            CastButtonFactory.setUpMediaRouteButton(getApplicationContext(), mediaRouteButton);
            mediaRouteButton.setDialogFactory(new CastDialogFactory());
        }

        // Lets the navigator hear download events; onDestroy removes it again.
        if ((DownloadManagerBase.instance != null) && (navigator != null)) {
            DownloadManagerBase.instance.addListener(navigator, null);
        }

        adjustCastFab();

        Bundle doLate = null;

        {
            // Takes the bundle left by the previous instance's onDestroy and clears it from the
            // executor, so it is consumed only once.
            PausableExecutor staticStateHolder = stateTracker;

            if (null != staticStateHolder) {
                doLate = staticStateHolder.savedState;
                staticStateHolder.savedState = null;
            }
        }

        navigator.getClass();
        AppUtil.bundleToMap(savedInstanceState).toString();
        AppUtil.bundleToMap(doLate).toString();

        // The flag from savedInstanceState wins. When that flag is false or missing, the
        // executor's bundle is checked. For example, an activity destroyed with a change pending
        // passes true through reset, and the next instance runs runAtChange here.
        userPendingRun = (savedInstanceState != null) && savedInstanceState.getBoolean(SAVE_USER_PENDING, false);

        if (!userPendingRun && (doLate != null)) {
            userPendingRun = doLate.getBoolean(SAVE_USER_PENDING, false);
        }

        if (userPendingRun) {
            getPausableExecutor().execute(runAtChange);
        }
    }

    @Override
    public void onResume() {
        // The cast button is re-evaluated on every resume, since showCastFab or Play Services
        // availability can differ.
        adjustCastFab();
        super.onResume();
    }


    @Override
    public void onResumeFragments() {
        super.onResumeFragments();
        // The executor is resumed only after fragments are resumed, and onPause sets it paused
        // again.
        stateTracker.resume();
        updateStatusBarColor();
        CastManager.addListener(castListener);
    }

    @Override
    public void onPause() {
        isFinishing();
        isChangingConfigurations();

        // Paused before super.onPause, so work sent to the executor after this point goes through
        // its paused state.
        stateTracker.paused = true;

        // Stops status bar updates from cast events while the activity is not in front.
        CastManager.removeListener(castListener);
        super.onPause();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        if (navigator != null) {
            navigator.saveState(outState);
        }
        // Saved so a change still waiting for profiles is re-run after recreation.
        outState.putBoolean(SAVE_USER_PENDING, userPendingRun);

        super.onSaveInstanceState(outState);
    }

    @Override
    public void onDestroy() {
        isFinishing();
        isChangingConfigurations();

        // Undoes the listener added in onPostCreate.
        if (DownloadManagerBase.instance != null) {
            if (navigator != null) {
                DownloadManagerBase.instance.removeListener(navigator);
            }
        }

        // Hands navigator state and the pending flag to the executor's reset. The executor
        // outlives this instance through its ViewModel, and the next owner reads them in
        // onPostCreate.
        if (null != stateTracker) {
            Bundle saveContext = new Bundle();

            if (null != navigator) {
                navigator.saveState(saveContext);
            }

            saveContext.putBoolean(SAVE_USER_PENDING, userPendingRun);

            isChangingConfigurations();
            stateTracker.reset(saveContext);
        }
        super.onDestroy();
    }

    @Override
    public boolean removeOnlyOnDestroy() {
        // This activity reports false for removeOnlyOnDestroy.
        return false;
    }

    /**
     * The recommender carousel and content last acted on, or null.
     */
    private Pair<RecommendedCarousel, Content> lastActionedRecommenderCarousel;

    @Override
    public void set(Pair<RecommendedCarousel, Content> content) {
        lastActionedRecommenderCarousel = content;
    }

    @Override
    public Pair<RecommendedCarousel, Content> getLastRecommenderCarousel() {
        return lastActionedRecommenderCarousel;
    }

    /**
     * Returns the stored pair and clears it, so each action is consumed at most once.
     */
    @Override
    public Pair<RecommendedCarousel, Content> resetLastRecommenderCarousel() {
        Pair<RecommendedCarousel, Content> result = lastActionedRecommenderCarousel;
        lastActionedRecommenderCarousel = null;
        return result;
    }

    /**
     * Subclasses override this to hide the cast button.
     */
    public boolean showCastFab() {
        return true;
    }

    /**
     * Drives the add-device operation. An error-prompt state shows the error view and retries the
     * transition with FALSE. Every other state cancels the operation, and success first shows the
     * success view when a bottom navigation exists.
     */
    final private Observer<OperationViewModel.State> addDeviceOperationObserver = new Observer<OperationViewModel.State>() {
        @Override
        public void onChanged(OperationViewModel.State state) {
            final OperationViewModel.OperationState operationModel = state.owner;
            operationModel.owner.logState();
            if (state == operationModel.errorPromptNeeded) {
                View errorView = navigator.deviceAddErrorView;
                if (errorView != null && errorView.getVisibility() != View.VISIBLE) {
                    errorView.setVisibility(View.VISIBLE);
                }
                operationModel.transitionWithRetry(Boolean.FALSE, BaseActivity.this);
            } else {
                if (state == operationModel.success) {
                    BottomNavController navigator = BaseActivity.this.navigator;
                    if (navigator != null && (navigator.bottomNav != null)) {
                        View successView = navigator.deviceAddSuccessView;
                        if (successView != null && successView.getVisibility() != View.VISIBLE) {
                            successView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        Objects.toString(navigator);
                    }
                }
                operationModel.cancel(BaseActivity.this);
            }
        }
    };

    /**
     * Does nothing for a signed-out user. The deep link data is stored in the dialog's arguments
     * so the positive button can read the code back, and the dialog is shown under tag "CONFIRM".
     */
    public void showConfirmDialogForAddingDevice(IntegrationActivity.DeepLinkData stationLinkData) {
        Objects.toString(stationLinkData);
        AuthManager.getInstance().isAuthenticated();
        if (!AuthManager.getInstance().isAuthenticated()) {
            return;
        }
        String confirmTitle = getString(R.string.device_confirmation);
        // The activation code is formatted into the confirmation message.
        String confirmMessage = getString(R.string.device_confirm_to_add, stationLinkData.code);
        String confirmOKLabel = getString(R.string.add_device);
        String confirmNoLabel = getString(R.string.no_thanks);

        ConfirmDialogFragment d = ConfirmDialogFragment.newInstance(AddDeviceConfirmDialog.class, AddDeviceConfirmDialog.Listener.class, confirmTitle, confirmMessage, confirmOKLabel, confirmNoLabel);
        Bundle args = d.getArguments();
        args = StarzCommonNav.putInArguments(args, stationLinkData);
        d.setArguments(args);
        BaseDialogFragment.show(d, "CONFIRM", this, null);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // The exited-view event is sent after the default back handling.
        EventStream.getInstance().sendExitedViewEvent();
    }

    @Override
    public boolean onNavItemSelected(int navKey) {
        // Opens LandingActivity at the chosen key and returns false.
        LandingActivity.launchAt(navKey, this);
        return false;
    }

    /**
     * Runs two checks, and both dialogs can appear in one call. Each check compares the value from
     * getAccessToken(false) with the configured catalogPartner. The first shows MissingPinDialog
     * once per partner for a user with a parental PIN. The second shows GeoFilterLaunchDialog
     * whenever the partner differs from the last one stored.
     */
    public void checkGeoFilter() {
        if (!AuthManager.getInstance().isAuthenticated()) {
            return;
        }
        boolean isDebug = false;
        boolean geoClear = false;
        boolean no_geo_in_future = false;
        // Assumes user info is already loaded, since getValue() is dereferenced directly.
        boolean parental_controls_exist = UserDataManager.getInstance().info.getValue().hasParentalPin;
        String authGeo = AuthManager.getInstance().getAccessToken(isDebug);
        String catalogPartner = LoaderRegistry.getInstance().configurationLoader.getValue().catalogPartner;

        if (parental_controls_exist && (authGeo != null) && (!authGeo.equals(catalogPartner))) {
            SharedPreferences pr = PreferencesHelper.getPrefs(this, "com.alroto.mobile.listPincountry");
            Set<String> geoList = pr.getStringSet("com.alroto.mobile.listPincountry", new HashSet<String>());
            // add returns false for a partner already in the stored set, so the PIN dialog is
            // shown once per partner and never again.
            if (geoList.add(catalogPartner)) {
                PreferencesHelper.putStringSet2(this, "com.alroto.mobile.listPincountry", geoList);
                no_geo_in_future = true;
            }

            geoClear = no_geo_in_future;
        }

        if (geoClear) {
            BaseActivity context = this;
            BaseDialogFragment.show(BaseDialogFragment.create(MissingPinDialog.class, MissingPinDialog.MissingPinDialogContract.class, getResources().getString(R.string.you_dont_have_parental_controls_set), getResources().getString(R.string.update_in_your_settings), R.style.BASE_INFO_DIALOG), "MissingPINDialog", context, null);
        }

        geoClear = false;
        // Both flags are reset here, so the PIN check above does not suppress the geo dialog
        // below.
        no_geo_in_future = false;
        authGeo = AuthManager.getInstance().getAccessToken(isDebug);
        catalogPartner = LoaderRegistry.getInstance().configurationLoader.getValue().catalogPartner;
        if ((authGeo != null) && (!authGeo.equals(catalogPartner))) {
            String oldLocation = PreferencesHelper.getPrefs(this, null).getString("com.alroto.mobile.lastcountry", null);
            // With last stored partner Y and current partner X, the dialog shows and X is stored,
            // so the next call with X shows nothing.
            if ((oldLocation == null) || (!oldLocation.equals(catalogPartner))) {
                geoClear = true;
                PreferencesHelper.getPrefs(this, null).edit().putString("com.alroto.mobile.lastcountry", catalogPartner).apply();
                no_geo_in_future = false;
            }
        } else {
            // When the values match or the token is null, the stored partner is cleared, so a
            // later mismatch shows the dialog again.
            PreferencesHelper.getPrefs(this, null).edit().putString("com.alroto.mobile.lastcountry", null).apply();
        }

        geoClear = geoClear && !no_geo_in_future;
        if (geoClear) {
            BaseActivity context = this;
            BaseDialogFragment.show(BaseDialogFragment.create(GeoFilterLaunchDialog.class, GeoFilterLaunchDialog.GeoFilterLaunchDialogContract.class, getResources().getString(R.string.looks_like_you_are_outside), getResources().getString(R.string.you_will_now_have_access_to_all), R.style.BASE_INFO_DIALOG), "GeoFilterLaunchDialog", context, null);
        }
    }

    /**
     * Acts only when the account id is in the stored welcome set. The welcome is marked as shown
     * first and the bottom navigation is hidden. On the primary profile, where the active profile
     * id equals the account id, the welcome dialog opens; on other profiles the grid fragment
     * opens and an ActionRunnable with code 14 is posted.
     */
    private void checkShowWelcomeNewAccount() {
        String userId = UserDataManager.getInstance().getAccountId();
        if (!TextUtils.isEmpty(userId)) {
            PreferenceManager.getDefaultSharedPreferences(this).getStringSet("com.alroto.isShowNewProfileWelcome", new HashSet<>()).contains(userId);
        }
        toString();
        String userIdLog = UserDataManager.getInstance().getAccountId();
        if (!TextUtils.isEmpty(userIdLog) && PreferenceManager.getDefaultSharedPreferences(this).getStringSet("com.alroto.isShowNewProfileWelcome", new HashSet<>()).contains(userIdLog)) {
            // Mark the welcome as shown right away so it is not shown again
            PreferencesHelper.setProfileWelcomeShown(this, UserDataManager.getInstance().getAccountId(), true);

            // Hide the bottom navigation
            View view = getNavigator().bottomNav;
            if (view != null && view.getVisibility() != View.GONE) {
                view.setVisibility(View.GONE);
            }

            // On the primary profile show the welcome dialog
            if (UserDataManager.getInstance().getActiveProfile().id.equals(UserDataManager.getInstance().getAccountId())) {
                WelcomeDialog.show(this);
                // Otherwise show the welcome grid fragment
            } else {
                AddToListGridFragment fragment = ListenedFragment.create(AddToListGridFragment.class, AddToListGridFragment.Host.class);
                fragment.getArguments().putBoolean("BackToPrevious", false);
                AppUtil.addFragmentTransaction(fragment, R.id.secondary_container, this, true, false, "h");
                getPausableExecutor().post(new ActionRunnable(14, this));
            }
        }
    }

    /**
     * Returns null here; activities with a filter drawer override it.
     */
    public FilterDrawer getFilterDrawer() {
        return null;
    }

    // Cast state changes move the mini controller, so the status bar colour follows
    public final class CastListener implements CastManager.CompletionListener, CastManager.SeekListener {
        @Override
        public boolean isSafe() {
            // Cast callbacks are accepted only while the activity's lifecycle is ready.
            return AppUtil.isLifecycleReady(BaseActivity.this, false);
        }

        @Override
        public void onStatusChanged() {
            updateStatusBarColor();
        }

        @Override
        public void onStatusRefreshed() {
            updateStatusBarColor();
        }

        @Override
        public void onSeekDone() {
            updateStatusBarColor();
        }

        @Override
        public void onCastCompleted() {
            // A finished cast can change whether the cast button should be shown.
            adjustCastFab();
        }
    }

    @Override
    @TargetApi(Build.VERSION_CODES.O)
    public void onMultiWindowModeChanged(boolean isInMultiWindowMode, Configuration newConfig) {
        // Calls the default handling; the new configuration is not applied here.
        super.onMultiWindowModeChanged(isInMultiWindowMode, newConfig);
        Objects.toString(newConfig);
    }

    @Override
    public void onTopResumedActivityChanged(boolean isTopResumedActivity) {
        // Only the default handling runs here.
        super.onTopResumedActivityChanged(isTopResumedActivity);
    }
}
