package com.alroto.android.starzcommon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;

import com.alroto.android.starzcommon.IntegrationActivity.DeepLinkData;
import com.alroto.android.starzcommon.IntegrationActivity.NavigationTarget;
import com.alroto.handheld.AVideoPlayer;
import com.alroto.handheld.AuthenticationActivity;
import com.alroto.handheld.BrowseWithBackendTest;
import com.alroto.handheld.ContentDetailActivity;
import com.alroto.handheld.LandingActivity;
import com.alroto.handheld.ProfileWithBackendTest;
import com.alroto.handheld.SplashActivity;
import com.alroto.handheld.WelcomeActivity;
import com.alroto.android.starzcommon.util.AppUtil;
import com.alroto.starzplay.android.R;

import app.player.LanguageTag;

import backend.Backend;
import backend.Host;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * Job 30, open the app from a link: a VIEW intent, resolved through the manifest's filters, reaches
 * the deep-link entry activity, which parses it and hands it to the Application's handleDeepLink.
 * With the app not running (the entry activity is the task root) the link waits in
 * pendingDeepLink while the splash screen starts the app, and opens once start-up ends; with the
 * app running it is routed at once.
 */
@RunWith(RobolectricTestRunner.class)
public class IntegrationActivityTest {
    @After
    public void clearPendingLink() {
        BrowseWithBackendTest.forgetCatalogState();
        ProfileWithBackendTest.signOutAndForget();
        // the locale codes the replacement's configuration gave the languages (process-wide tags)
        for (String language : new String[] {"en", "es"}) {
            LanguageTag.forTag(language).overrideTag = null;
            LanguageTag.forTag(language).preferOwn = false;
        }
        IntegrationActivity.pendingDeepLink = null;
        IntegrationActivity.pendingIntegration = null;
        IntegrationActivity.pendingRequest = null;
        IntegrationActivity.lastDeepLink = null;
    }

    /** Resolves the link as the system would and runs the entry activity it resolves to. */
    private static Intent open(String link) {
        Application app = RuntimeEnvironment.getApplication();
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(link)).addCategory(Intent.CATEGORY_BROWSABLE);
        ResolveInfo resolved = app.getPackageManager().resolveActivity(view, 0);
        assertNotNull("manifest filter takes " + link, resolved);
        assertEquals(IntegrationActivity.class.getName(), resolved.activityInfo.name);

        IntegrationActivity activity = Robolectric.buildActivity(IntegrationActivity.class, view).create().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("entry activity finishes at once", activity.isFinishing());
        return shadowOf(app).getNextStartedActivity();
    }

    /** Opens the link from another app while the app runs: the entry activity is not its task's root. */
    private static void openWhileRunning(String link) {
        ActivityController<IntegrationActivity> entry = Robolectric.buildActivity(IntegrationActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse(link)).addCategory(Intent.CATEGORY_BROWSABLE));
        shadowOf(entry.get()).setIsTaskRoot(false);
        // it finishes in its creation, and the system destroys it
        entry.create();
        assertTrue("entry activity finishes at once", entry.get().isFinishing());
        entry.destroy();
    }

    /** The details page of the title is shown with these texts. */
    private static boolean details(Host host, String... texts) {
        return host.reached(ContentDetailActivity.class)
                && Host.visibleTexts(host.current().getWindow().getDecorView()).containsAll(List.of(texts));
    }

    // With the backend replacement, browsing signed out: a title link opens the title's details
    // from the replacement's data; a play link opens its title and asks to sign in before playing.
    @Test
    @Config(qualifiers = "w411dp-h2400dp")
    public void titleLinkOpensItsDetailsAndAPlayLinkTheSignInStep() {
        Host host = new Host();
        BrowseWithBackendTest.browse(host);
        String site = "https://" + host.current().getString(R.string.app_name_com) + "/us/en/";

        openWhileRunning(site + "movies/1002");
        assertTrue(host.describe(), host.settle(() -> details(host, "Iron Orchard",
                "Two rival growers race to save their orchards before the frost."), 15000));
        assertTrue(Backend.get().received().toString(), Backend.get().received().stream()
                .anyMatch(r -> r.startsWith("GET /catalog/content?") && r.matches(".*contentIds=1002(&.*)?")));

        // the phone is on Wi-Fi (no notice about cellular data before playing)
        ConnectivityManager connectivity = (ConnectivityManager) AppUtil.appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        try {
            openWhileRunning(site + "play/1003");
            // the player's start request: signed out, the replacement refuses it and the app asks to sign in
            assertTrue(host.describe(), host.settle(() -> host.reached(AuthenticationActivity.class), 15000));
        } finally {
            shadowOf(connectivity).setActiveNetworkInfo(network);
        }
        assertTrue(Backend.get().received().toString(), Backend.get().saw("POST /api/v1/playback/start"));
        assertTrue(host.describe(), host.started.stream().anyMatch(c -> c.get() instanceof ContentDetailActivity
                && Host.visibleTexts(c.get().getWindow().getDecorView()).contains("Paper Comets")));
        assertTrue(host.describe(), host.started.stream().anyMatch(c -> c.get() instanceof AVideoPlayer));
    }

    // A title link while the app is not running: the entry activity is its task's root, the link
    // waits over start-up (the splash screen goes on to Landing rather than Welcome), then opens
    // the title's details, once.
    @Test
    @Config(qualifiers = "w411dp-h2400dp")
    public void titleLinkOnAColdStartOpensItsDetailsOnceStartUpEnds() {
        Backend backend = Backend.get();
        Host host = new Host();
        String link = "https://" + RuntimeEnvironment.getApplication().getString(R.string.app_name_com) + "/us/en/movies/1002";
        host.launch(IntegrationActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(link)).addCategory(Intent.CATEGORY_BROWSABLE));

        assertTrue(host.describe(), host.settle(() -> details(host, "Iron Orchard",
                "Two rival growers race to save their orchards before the frost."), 20000));
        host.settle(null, 1000);
        assertTrue(host.describe(), host.started.stream().anyMatch(c -> c.get() instanceof LandingActivity));
        assertFalse(host.describe(), host.started.stream().anyMatch(c -> c.get() instanceof WelcomeActivity));
        assertEquals(host.describe(), 1, host.started.stream().filter(c -> c.get() instanceof ContentDetailActivity).count());
        assertNull(IntegrationActivity.pendingDeepLink);
        assertTrue(backend.received().toString(), backend.received().stream()
                .anyMatch(r -> r.startsWith("GET /catalog/content?") && r.matches(".*contentIds=1002(&.*)?")));
    }

    @Test
    public void downloadsLinkStartsSplashWithDownloadsPending() {
        Application app = RuntimeEnvironment.getApplication();
        String link = app.getString(R.string.app_name_scheme) + "://" + app.getString(R.string.deeplink_downloads);

        Intent started = open(link);

        assertNotNull("an activity is started", started);
        assertEquals(SplashActivity.class.getName(), started.getComponent().getClassName());
        DeepLinkData pending = IntegrationActivity.pendingDeepLink;
        assertNotNull("link kept until start-up is done", pending);
        assertEquals(NavigationTarget.DOWNLOADS, pending.target);
        assertEquals(NavigationTarget.DOWNLOADS, pending.action);
    }

    @Test
    public void playAppLinkStartsSplashWithAutoPlayDetailPending() {
        Application app = RuntimeEnvironment.getApplication();
        // the form TV channel programs, Watch-Next and Cast use: https://<host>/<country>/en/play/<id>
        String link = "https://" + app.getString(R.string.app_name_com) + "/us/en/play/12345?utm_source=tv";

        Intent started = open(link);

        assertEquals(SplashActivity.class.getName(), started.getComponent().getClassName());
        DeepLinkData pending = IntegrationActivity.pendingDeepLink;
        assertNotNull(pending);
        assertEquals(NavigationTarget.DETAIL, pending.target);
        assertEquals("12345", pending.id);
        assertTrue("play links play at once", pending.autoPlay);
        assertEquals("tv", pending.campaign.source);
    }

    @Test
    public void unknownLinkOpensSplashWithoutPendingLink() {
        Application app = RuntimeEnvironment.getApplication();

        Intent started = open(app.getString(R.string.app_name_scheme) + "://no-such-screen");

        assertEquals(SplashActivity.class.getName(), started.getComponent().getClassName());
        assertNull("nothing to route later", IntegrationActivity.pendingDeepLink);
    }
}
