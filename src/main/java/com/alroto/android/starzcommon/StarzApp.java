package com.alroto.android.starzcommon;

import android.app.Activity;

import com.alroto.android.starzcommon.util.AppUtil;
import com.alroto.handheld.AVideoPlayer;
import com.alroto.handheld.CastExpandedActivity;
import com.alroto.handheld.SplashActivity;

import app.content.Content;

/**
 * Implemented by the Application. The shared layer reaches the app through it: to start playback,
 * to route deep links, to reopen the splash screen, for the API keys and the build flavor, and for
 * the app's lifecycle callbacks. AppUtil.initializeApplication casts the Application to it.
 */
public interface StarzApp {

    /**
     * Opens the player for content. related is the item the playback was started from, title the
     * source name used in reporting.
     */
    void startPlayback(Activity activity, String title, Content content, Content related, boolean isCast,
                       boolean allowCasting, boolean isLive, boolean isLicenseTypePlayOnly,
                       boolean startFromTopOrLive, int resumeTime, IntegrationActivity.DeepLinkData deepLinkData);

    /**
     * Routes a parsed deep link. Returns true when the link was consumed.
     */
    boolean handleDeepLink(IntegrationActivity.DeepLinkData pendingLink, boolean isAppLaunch);

    /**
     * Opens the splash screen; true opens it in offline mode.
     */
    void openSplash(boolean offline);

    /**
     * True while the user chose to stay offline: only downloads can be used.
     */
    boolean isOfflineMode();

    /**
     * Runs at the end of AppUtil.initializeApplication, once the shared singletons exist.
     */
    void initializeServices();

    /**
     * The build flavor dimensions: 1 product, 2 project, 3 store, 4 build type; null for others.
     */
    String getFlavorName(int flavor);

    /**
     * The API key sent in the signed authorization header.
     */
    String getAppKey();

    /**
     * The secret the authorization header is signed with.
     */
    String getAppKeyAlt();

    void onAppLaunch();

    void onAppResume();

    void onAppStop();

    void onAppDestroy();

    void onAppForeground();

    void onAppBackground();

    /**
     * True when the play button should download instead of play. The handheld app starts downloads
     * from the download buttons only.
     */
    default boolean isDownloadRequested() {
        return false;
    }

    /**
     * Runs the app's initialization if it has not run in this process yet.
     */
    default void ensureInitialized() {
        AppUtil.initializeApplication((android.content.Context) this, null);
    }

    /**
     * Runs first in AppUtil.initializeApplication, before any shared state is set up. The handheld
     * app needs no early setup.
     */
    default void preInitialize() {
    }

    /**
     * Called when the app state is reset. The offline choice is held by the splash screen, which
     * clears it on its next start, so there is nothing to clear here.
     */
    default void setInitialized(boolean initialized) {
    }

    default Class<? extends Activity> getSplashActivityClass() {
        return SplashActivity.class;
    }

    default Class<? extends Activity> getPlayerActivityClass() {
        return AVideoPlayer.class;
    }

    /**
     * Returns whether a network connection is available right now.
     */
    default boolean checkConnectivity() {
        return AppUtil.isNetworkConnected();
    }

    /**
     * Called before the expanded cast controller opens in place of the local player. The player
     * activity finishes right after this call, so by default nothing else is needed.
     */
    default void prepareCastScreen() {
    }

    /**
     * The cast configuration that CastOptionsProvider reads from the Application.
     */
    interface AppHooks {
        /**
         * The activity the cast notification and the mini controller open.
         */
        default Class<? extends Activity> getCastExpandedActivityClass() {
            return CastExpandedActivity.class;
        }

        /**
         * The receiver application id used in production.
         */
        default String getCastAppId() {
            return "CAST_APP_ID";
        }

        /**
         * The receiver application id selectable in developer settings.
         */
        default String getDevCastAppId() {
            return "DEV_CAST_APP_ID";
        }
    }
}
