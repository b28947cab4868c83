/*
 * Application class that sets up the handheld app's services, supplies app keys and flavor names,
 * starts playback and routes incoming deep links to screens. onCreate logs build info and hands
 * this application to the shared initializer. initializeServices installs, in this order, the
 * download manager, home-feed listeners, image helper, navigation settings, reporting services,
 * optional push messaging, the card presenter marker and analytics. handleDeepLink builds a host
 * activity, checks the consent gates, branches on the link target's ordinal and reports the open.
 * A lazily cached tablet flag chooses between the tablet and phone app keys.
 */
package com.alroto.handheld;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;

import androidx.camera.camera2.Camera2Config;
import androidx.camera.core.CameraXConfig;
import androidx.fragment.app.FragmentActivity;

import com.leanplum.Leanplum;
import com.leanplum.LeanplumActivityHelper;
import com.leanplum.LeanplumPushService;
import com.leanplum.annotations.Parser;
import com.alroto.android.starzcommon.IntegrationActivity;
import com.alroto.android.starzcommon.StarzApp;
import com.alroto.android.starzcommon.StarzCommonNav;
import com.alroto.android.starzcommon.reporting.appsflyer.AppsFlyerTracker;
import com.alroto.android.starzcommon.reporting.fabric.BaseFabricReporter;
import com.alroto.android.starzcommon.reporting.facebook.BaseFacebookReporter;
import com.alroto.android.starzcommon.reporting.firebase.BaseFirebase;
import com.alroto.android.starzcommon.reporting.googleAnalytics.BaseGoogleAnalytics;
import com.alroto.android.starzcommon.reporting.tealium.BaseEventStream;
import com.alroto.android.starzcommon.reporting.tune.BaseTuneHelper;
import com.alroto.android.starzcommon.util.AppUtil;
import com.alroto.android.starzcommon.util.ImageUrlHelper;
import com.alroto.android.starzcommon.util.L;
import com.alroto.handheld.integration.TvChannelSync;
import com.alroto.handheld.reporting.AppsFlyerReporting;
import com.alroto.handheld.reporting.EventStream;
import com.alroto.handheld.reporting.FabricReporting;
import com.alroto.handheld.reporting.Facebook;
import com.alroto.handheld.reporting.Firebase;
import com.alroto.handheld.reporting.GoogleAnalytics;
import com.alroto.handheld.reporting.TuneReporting;
import com.alroto.handheld.ui.BottomNavController;
import com.alroto.handheld.util.FirebaseABTest;
import com.alroto.handheld.util.HandheldImageHelper;
import com.alroto.starzplay.android.R;

import app.activation.AuthManager;
import app.activation.HomeFeeds;
import app.activation.LoaderRegistry;
import app.activation.UserDataManager;
import app.cards.CardPresenter;
import app.content.AppConfig;
import app.content.Content;
import app.content.UserInfo;
import sd.DevSettings;
import app.download.DownloadManagerBase;
import app.download.ExoDownloadController;
import reporting.ErrorReporter;
import app.feeds.HomeFeedCallbacks;
import app.imageloading.PreferencesHelper;
import app.scroll.ViewHelper;
import app.sku.AccountViewModel;
import types.ContentType;
import app.types.SubscriptionType;

import java.util.Objects;

public class StarzApplication extends Application implements AppUtil.TrackerProvider, StarzApp, StarzApp.AppHooks, CameraXConfig.Provider {

    /**
     * Always zero, set once in the static block.
     */
    public static final int defaultFlags;

    static {
        defaultFlags = 0;
    }

    /**
     * Description of this object, taken from the shared utility at construction.
     */
    public final String instanceId;
    /**
     * Null until the first app-key lookup, then caches whether the resources are tablet resources
     * so later lookups skip the check.
     */
    public Boolean isTablet;
    /**
     * Holds the lifecycle tracker that handleDeepLink reads for the launcher activity and that
     * getTracker returns.
     */
    public final AppUtil.ActivityTrackerHolder activityTracker;

    public StarzApplication() {
        super();
        this.instanceId = AppUtil.describeObject(this);
        this.isTablet = null;
        this.activityTracker = new AppUtil.ActivityTrackerHolder();
    }

    /**
     * Ensures the shared download manager exists: an existing instance is stored back unchanged,
     * otherwise a new ExoDownloadController is created, so repeated calls keep the first instance.
     */
    public static void initSingleton() {
        Objects.toString(DownloadManagerBase.instance);
        DownloadManagerBase manager;
        if(DownloadManagerBase.instance != null) {
            if(!AuthManager.getInstance().isAuthenticated() && AppUtil.isNetworkConnected()) {
                AppUtil.isAppInitialized();
            }
            manager = DownloadManagerBase.instance;
        }
        else {
            manager = (DownloadManagerBase)new ExoDownloadController();
        }
        DownloadManagerBase.instance = manager;
    }

    @Override
    public final boolean ensureTracker() {
        return this.activityTracker.ensureTracker();
    }

    @Override
    public final void attachBaseContext(Context base) {
        super.attachBaseContext(base);
    }

    @Override
    public final void onAppLaunch() {
    }

    @Override
    public final void startPlayback(Activity activity, String title, Content content, Content related, boolean b, boolean allowCasting, boolean isLive, boolean isLicenseTypePlayOnly, boolean startFromTopOrLive, int resumeTime, IntegrationActivity.DeepLinkData deepLinkData) {
        // Player request code taken from offset 1 of the view helper mapping; the login request
        // code and the account timeouts below use offsets 2, 10 and 14 the same way.
        final int offset = ViewHelper.toCodeOffset(1);
        AVideoPlayer.startPlayback(activity, title, content, related, offset, b, allowCasting, isLive, isLicenseTypePlayOnly, startFromTopOrLive, resumeTime, deepLinkData);
    }

    @Override
    public final boolean handleDeepLink(final IntegrationActivity.DeepLinkData pendingLink, final boolean isAppLaunch) {
        Objects.toString(pendingLink);
        // Channel-sync links skip all navigation: they only start the TV channel sync task and
        // count as handled.
        if(pendingLink.target == IntegrationActivity.NavigationTarget.FORCE_CHANNEL) {
            TvChannelSync.runSyncTask(this, "handleIntegrationLink");
            return true;
        }

        // Navigation proceeds only when this is not an app launch and the app state was not reset;
        // otherwise control drops to the splash launch at the end, which returns false.
        if(!isAppLaunch && (!AppUtil.resetApplicationState(this))) {
            FragmentActivity actualActivity;
            try {
                actualActivity = IntegrationActivity.buildActivity(isAppLaunch, pendingLink, this);
            }
            catch(ActivityNotFoundException e) {
                this.openSplash(false);
                return false;
            }

            // If either the loader registry or the stored preferences call for the GDPR consent
            // screen, no navigation happens and false is returned.
            if(!LoaderRegistry.getInstance().shouldShowGdprConsent(this)) {
                if(!PreferencesHelper.shouldShowGdprConsent(this)) {
                    Activity currentActivity = null;
                    // The launcher activity is used only while the tracker says the previous
                    // activity was not destroyed; otherwise it stays null.
                    if(!this.activityTracker.tracker.previousActivityDestroyed) {
                        currentActivity = this.activityTracker.tracker.launcherActivity.get();
                    }

                    // The navigator comes from the built activity first and falls back to the
                    // tracked launcher activity; it can still end up null, which case 15 allows
                    // for.
                    BottomNavController navigator = actualActivity instanceof BaseActivity ?

                            ((BaseActivity)actualActivity).getNavigator() : null;

                    if(navigator == null && currentActivity instanceof BaseActivity) {
                        navigator = ((BaseActivity)currentActivity).getNavigator();
                    }

                    Objects.toString(pendingLink);
                    actualActivity.toString();
                    Objects.toString(currentActivity);
                    Objects.toString(navigator);

                    IntegrationActivity.NavigationTarget target = pendingLink.target;
                    // Cases are NavigationTarget ordinals, so reordering that enum changes which
                    // branch runs; the default branch does nothing but still reaches the
                    // entered-from-deeplink event.
                    switch(target.ordinal()) {
                        // Links with pending authentication return true at once, with no
                        // navigation or analytics; unsupported links send only the open event.
                        case 1: {
                            if(pendingLink.pendingAuth != null) {
                                Objects.toString(pendingLink);
                                return true;
                            }

                            if(!IntegrationActivity.isSupportedLink(pendingLink, this)) {
                                Objects.toString(pendingLink);
                                BaseGoogleAnalytics.getInstance().sendDeepLinkOpenEvent(pendingLink, null);
                                return true;
                            }
                            // supported link: falls through to the common navigation
                        }
                        // Shared navigation path: hands the link to the common navigator, then
                        // reports the open.
                        case 0:
                        case 3:
                        case 4: {
                            StarzCommonNav.navigate(actualActivity, pendingLink);
                            BaseGoogleAnalytics.getInstance().sendDeepLinkOpenEvent(pendingLink, null);
                            break;
                        }
                        // Reports the open before navigating; if the navigator returns false and
                        // no authentication is pending, an authentication screen is given the
                        // link, while any other base activity shows the add-device confirmation
                        // dialog.
                        case 2: {
                            BaseGoogleAnalytics.getInstance().sendDeepLinkOpenEvent(pendingLink, null);
                            final boolean logIn = StarzCommonNav.navigate(actualActivity, pendingLink);
                            if(!logIn) {
                                if(pendingLink.pendingAuth == null) {
                                    if(actualActivity instanceof BaseActivity) {
                                        if(actualActivity instanceof AuthenticationActivity) {
                                            ((AuthenticationActivity)actualActivity).setLinkToProcess(pendingLink);
                                        }
                                        else {
                                            ((BaseActivity)actualActivity).showConfirmDialogForAddingDevice(pendingLink);
                                        }
                                    }
                                }
                            }

                            break;
                        }
                        // Unlike case 1, a pending-auth link or an unsupported link here returns
                        // true without sending the open event.
                        case 5: {
                            if(pendingLink.pendingAuth != null) {
                                Objects.toString(pendingLink);
                                return true;
                            }

                            if(IntegrationActivity.isSupportedLink(pendingLink, this)) {
                                LandingActivity.launchAt(actualActivity, pendingLink);
                                BaseGoogleAnalytics.getInstance().sendDeepLinkOpenEvent(pendingLink, null);
                                break;
                            }

                            Objects.toString(pendingLink);
                            return true;
                        }
                        // Same pending-auth and support checks as case 1; supported links fall
                        // through to the landing screen.
                        case 10:
                        case 18:
                        case 19: {
                            if(pendingLink.pendingAuth != null) {
                                Objects.toString(pendingLink);
                                return true;
                            }

                            if(!IntegrationActivity.isSupportedLink(pendingLink, this)) {
                                Objects.toString(pendingLink);
                                BaseGoogleAnalytics.getInstance().sendDeepLinkOpenEvent(pendingLink, null);
                                return true;
                            }
                            // supported link: falls through to opening the landing screen
                        }
                        // Opens the landing screen for the link and reports the open.
                        case 6:
                        case 7:
                        case 8:
                        case 9:
                        case 12:
                        case 13:
                        case 14:
                        case 16: {
                            LandingActivity.launchAt(actualActivity, pendingLink);
                            BaseGoogleAnalytics.getInstance().sendDeepLinkOpenEvent(pendingLink, null);
                            break;
                        }
                        // Only OTT subscribers get the misc screen with code 106; when the user
                        // info is null or the subscription is another type, only the open event is
                        // sent.
                        case 11: {
                            UserInfo userInfo = (UserInfo)UserDataManager.getInstance().info.getValue();
                            if(userInfo != null && userInfo.subscriptionType == SubscriptionType.OTT) {
                                MiscActivity.launchMe(106, null, actualActivity);
                            }
                            else {
                                Objects.toString(pendingLink);
                            }

                            BaseGoogleAnalytics.getInstance().sendDeepLinkOpenEvent(pendingLink, null);
                            break;
                        }
                        // The profile screen opens only for authenticated users, launched from the
                        // navigator's activity when a navigator exists and from this application
                        // otherwise; the open event is sent either way.
                        case 15: {
                            if(AuthManager.getInstance().isAuthenticated()) {
                                ProfileActivity.launchMe(navigator != null ? navigator.activity : this, 7, navigator, null, false, 131072);
                            }
                            BaseGoogleAnalytics.getInstance().sendDeepLinkOpenEvent(pendingLink, null);
                            break;
                        }
                        // Opens a content detail page; pending-auth and unsupported links return
                        // true with no event, unlike case 1.
                        case 17: {
                            if(pendingLink.pendingAuth != null) {
                                Objects.toString(pendingLink);
                                return true;
                            }

                            if(!IntegrationActivity.isSupportedLink(pendingLink, this)) {
                                Objects.toString(pendingLink);
                                return true;
                            }

                            final Content primaryItem = pendingLink.getPrimaryItem();
                            if(primaryItem != null) {
                                // A separate host activity is built for the detail launch, with
                                // null as its first argument instead of the launch flag.
                                final FragmentActivity targetActivity = IntegrationActivity.buildActivity(null, pendingLink, this);
                                final Bundle itemId = new Bundle();
                                Content secondaryItem = pendingLink.getSecondaryItem();
                                ContentType primaryType = primaryItem.contentType;
                                // movies, series and episodes open their own page; other items open the secondary item if present
                                final boolean usePrimaryItem = primaryType == ContentType.Movie || primaryType == ContentType.SeriesSeasoned || primaryType == ContentType.Series || primaryType == ContentType.Episode || secondaryItem == null;
                                // The movies tab is chosen when the opened item is a movie and the
                                // series tab for every other type; for example, a primary item of
                                // an unlisted type with a Movie secondary item opens the secondary
                                // item and selects action_movies.
                                itemId.putInt("selected_item_id", (usePrimaryItem ? primaryType : secondaryItem.contentType) == ContentType.Movie ? R.id.action_movies : R.id.action_series);
                                ContentDetailActivity.launchMe(usePrimaryItem ? primaryItem : secondaryItem, targetActivity, pendingLink, "handleIntegrationLink-" + pendingLink, itemId);
                                // The open event carries the primary item even when the secondary
                                // item is the one opened.
                                BaseGoogleAnalytics.getInstance().sendDeepLinkOpenEvent(pendingLink, primaryItem);
                            }
                            else {
                                Objects.toString(pendingLink);
                            }
                            break;
                        }
                        default: {
                            break;
                        }
                    }

                    // Every branch that breaks out of the switch, including default, records the
                    // entered-from-deeplink event with the target name, source and campaign; the
                    // early returns above skip it.
                    EventStream.getInstance().sendEnteredFromDeeplinkEvent(target.name(), pendingLink.source, pendingLink.campaign);
                    return true;
                }
            }

            return false;
        }

        // Reached on app launch or after a state reset: the splash screen starts and the link is
        // reported unhandled.
        SplashActivity.launch(this);
        return false;
    }

    @Override
    public final void onAppResume() {
    }

    @Override
    public final AppUtil.ActivityLifecycleTracker getTracker() {
        return this.activityTracker.tracker;
    }

    @Override
    public final String getAppKey() {
        // The first call computes and caches the tablet flag; every later call returns the tablet
        // or phone key from that cached value.
        if(this.isTablet == null) {
            this.isTablet = Boolean.valueOf(AppUtil.isTabletResources(this.getResources()));
        }

        return this.isTablet.booleanValue() ? "TABLET_APP_KEY_PLACEHOLDER" : "PHONE_APP_KEY_PLACEHOLDER";
    }

    @Override
    public final CameraXConfig getCameraXConfig() {
        // CameraX is configured with the default Camera2 backend.
        return CameraXConfig.Builder.fromConfig(Camera2Config.defaultConfig()).build();
    }

    @Override
    public final String getAppKeyAlt() {
        AppUtil.isTabletResources(this.getResources());
        Objects.toString(this.getResources());
        Objects.toString(this.getResources().getConfiguration());
        // Shares the cached flag with getAppKey, so whichever method runs first fixes the value
        // for both.
        if(this.isTablet == null) {
            this.isTablet = Boolean.valueOf(AppUtil.isTabletResources(this.getResources()));
        }

        return this.isTablet.booleanValue() ? "TABLET_ALT_APP_KEY_PLACEHOLDER" : "PHONE_ALT_APP_KEY_PLACEHOLDER";
    }

    @Override
    public final void onAppDestroy() {
    }

    @Override
    public final void onAppStop() {
    }

    @Override
    public final String getFlavorName(int flavor) {
        // Maps flavor codes 1 to 4 to names, so 3 gives google; any other code, including 0 or a
        // negative one, gives null.
        switch(flavor) {
            default: {
                return null;
            }
            case 2: {
                return "hh";
            }
            case 1: {
                return "intlStarz";
            }
            case 3: {
                return "google";
            }
            case 4: {
                return "release";
            }
        }
    }

    @Override
    public final void openSplash(boolean curActivity) {
        // True launches the splash screen in offline mode; false launches it normally.
        if(curActivity) {
            SplashActivity.launchOffline(this);
            return;
        }

        SplashActivity.launch(this);
    }

    @Override
    public final void onAppForeground() {
    }

    @Override
    public final boolean isOfflineMode() {
        // Offline state is owned by the splash screen.
        return SplashActivity.isOfflineMode();
    }

    @Override
    public final void onActivityAttached(Activity activity) {
        if(activity.isTaskRoot()) {
            Objects.toString(activity);
        }

        // Video player activities are left with their own orientation.
        if(activity instanceof AVideoPlayer) {
            return;
        }

        try {
            // Per the Android orientation constants, tablets get -1, which leaves the orientation
            // unspecified, and phones get 1, which locks them to portrait.
            if(AppUtil.isTabletContext(activity)) {
                activity.setRequestedOrientation(-1);
            }
            else {
                activity.setRequestedOrientation(1);
            }
        }
        catch(Exception e) {
            // A failure while setting the orientation is reported as unexpected behaviour instead
            // of propagating out of the attach callback.
            ErrorReporter.getInstance().report(new L.UnExpectedBehavior("onActivityCreated " + activity, e));
        }
    }

    @Override
    public final void onCreate() {
        // Build info is logged before the base onCreate runs; the shared initializer then receives
        // this application with a null second argument.
        AppUtil.logBuildInfo();
        super.onCreate();
        AppUtil.initializeApplication(this, null);
    }

    @Override
    public final void onAppBackground() {
    }

    @Override
    public final void initializeServices() {
        // When dev settings exist, a toast shows the environment after any stored proxy has been
        // applied.
        if(DevSettings.instance != null) {
            DevSettings.instance.showEnvironmentToast(this, DevSettings.applyStoredProxy());
        }

        boolean isDebug = AppUtil.isDebug;
        StarzApplication.initSingleton();
        // A new HomeFeedCallbacks replaces the shared home-feeds instance; the casts below depend
        // on this assignment having just run.
        HomeFeeds.instance = new HomeFeedCallbacks();
        UserDataManager.getInstance().register(((HomeFeedCallbacks) HomeFeeds.instance).homeRecommenderListener);
        UserDataManager.getInstance().register(((HomeFeedCallbacks) HomeFeeds.instance).userRecommendationListener);
        UserDataManager.getInstance().register(((HomeFeedCallbacks) HomeFeeds.instance).screenSaverRecommenderListener);
        int imageHelperVersion = HandheldImageHelper.versionCode;
        // The image helper is created reflectively only when none is set yet; a construction
        // failure is rethrown as a runtime error, which stops startup.
        if(ImageUrlHelper.getInstance() == null) {
            try {
                ImageUrlHelper.instance = (ImageUrlHelper)HandheldImageHelper.class.getConstructor().newInstance();
            }
            catch(Exception e) {
                throw new RuntimeException("DEV ERROR", e);
            }
        }

        // Navigation gets the offset-2 login request code, the authentication screen as its auth
        // activity and immediate rather than deferred navigation.
        StarzCommonNav.loginRequestCode = ViewHelper.toCodeOffset(2);
        StarzCommonNav.authActivity = AuthenticationActivity.class;
        StarzCommonNav.deferNavigation = false;
        BaseFacebookReporter.initialize(this, Facebook.class);
        // Besides the app context and reporting class, the tune helper receives the device id
        // loaded through the registry's device-id loader.
        BaseTuneHelper.initialize(this, TuneReporting.class, LoaderRegistry.getInstance().deviceIdLoader.getValue().loadDeviceId(this));
        BaseFirebase.initialize(this, Firebase.class);
        AppsFlyerTracker.initialize(this, AppsFlyerReporting.class);
        BaseEventStream.initialize(this, EventStream.class);
        int primaryTimeout = ViewHelper.toCodeOffset(10);
        int secondaryTimeout = ViewHelper.toCodeOffset(14);
        AccountViewModel.primaryTimeout = primaryTimeout;
        AccountViewModel.secondaryTimeout = secondaryTimeout;
        // Push messaging is set up only when consent is not required or ads cookies were accepted;
        // otherwise none of the Leanplum calls run.
        if((!LoaderRegistry.getInstance().isConsentRequired()) || AppConfig.CookiesCategory.Ads.accepted) {
            // Notification channels exist only from API 26, so older devices skip creating one.
            if(Build.VERSION.SDK_INT >= 26) {
                NotificationChannel channel = new NotificationChannel(this.getString(R.string.leanplum_channel_id), this.getString(R.string.leanplum_channel_name), NotificationManager.IMPORTANCE_DEFAULT);
                channel.setDescription(this.getString(R.string.leanplum_channel_description));
                this.getSystemService(NotificationManager.class).createNotificationChannel(channel);
            }

            // Leanplum receives its context, parsed variables, lifecycle callbacks and push
            // customizer before start; the start-response handler is added after start.
            Leanplum.setApplicationContext(this);
            Parser.parseVariables(((Context)this));
            LeanplumActivityHelper.enableLifecycleCallbacks(this);
            LeanplumPushService.setCustomizer(new PushNotificationCustomizer(this));
            Leanplum.enableVerboseLoggingInDevelopmentMode();
            Leanplum.start(this);
            Leanplum.addStartResponseHandler(new LeanplumStartCallback(this));
        }

        FirebaseABTest.initialize();
        ViewHelper viewHelper = new ViewHelper();
        CardPresenter.Marker previousMarker = CardPresenter.initMarker;
        Objects.toString(viewHelper);
        // The card presenter marker can be set only once: a second run of this method finds it set
        // and throws, so initializeServices must run at most once per process.
        if(CardPresenter.initMarker != null) {
            throw new RuntimeException("DEV ERROR " + CardPresenter.initMarker);
        }

        CardPresenter.initMarker = viewHelper;
        // Analytics and crash reporting are initialized last, after the marker is set.
        BaseGoogleAnalytics.initialize(this, GoogleAnalytics.class);
        BaseFabricReporter.initialize(this, FabricReporting.class);
    }
}
