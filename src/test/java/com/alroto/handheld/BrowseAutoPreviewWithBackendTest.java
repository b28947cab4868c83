package com.alroto.handheld;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.dialogs.PlaybackNetworkDialog;
import app.player.BasePlayer;
import backend.Backend;
import backend.DeviceSurface;
import backend.Host;

import com.alroto.handheld.ui.ApplicationSettingsFragment;
import com.alroto.handheld.ui.view.PreviewCardView;
import com.alroto.starzplay.android.R;

import org.junit.After;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/**
 * Job 11 with the backend replacement: signed in, the Movies tab's trailer row starts the preview of
 * its focused title by itself (autoplay in browse is on by default). Unsubscribed, the replacement
 * refuses the play session and nothing plays; subscribed, the replacement opens a session for the
 * title's preview and the app's player plays its stream on the card (the device's surface and
 * decoder are stand-ins, Host's); once its first frame shows, the card's controls show, and the
 * expand button plays that session in the quick player; leaving the tab sends the playback stop.
 * With autoplay turned off in the app settings, the tab starts no preview. Home's banner plays its
 * title's preview, ends its session once Home is left, and plays again after a row's preview. On
 * each start of the app, a new user's first visit to Movies after Home's banner played plays the
 * row's preview, asked for once, and the cellular prompt answered "Don't show again" is not asked
 * again (an earlier run's screens, which Host stops, played and asked of their own). Back on Home
 * after the prompt's OK, one prompt stands and its OK plays the banner's preview.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h2400dp")
public class BrowseAutoPreviewWithBackendTest {
    private static final String PREVIEW_STREAM = "cdn/a/1901/manifest.mpd";

    @After
    public void forget() {
        BrowseWithBackendTest.forgetCatalogState();
        ProfileWithBackendTest.signOutAndForget();
        DeviceSurface.shown = false;
        PlaybackWithBackendTest.releasePlayer();
        // the next test counts the play sessions of its own run
        Backend.get().clearReceived();
    }

    private static View previewCard(View root) {
        if (root instanceof PreviewCardView)
            return root;
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = previewCard(((ViewGroup) root).getChildAt(i));
                if (found != null)
                    return found;
            }
        return null;
    }

    private static ApplicationSettingsFragment appSettings(androidx.fragment.app.FragmentManager manager) {
        for (androidx.fragment.app.Fragment f : manager.getFragments()) {
            if (f instanceof ApplicationSettingsFragment && f.isResumed())
                return (ApplicationSettingsFragment) f;
            ApplicationSettingsFragment child = appSettings(f.getChildFragmentManager());
            if (child != null)
                return child;
        }
        return null;
    }

    private static long count(Backend backend, String request) {
        return backend.received().stream().filter(request::equals).count();
    }

    /** Opens a tab of Landing and waits for one of its rows. */
    private static void tab(Host host, LandingActivity landing, int tab, String row) {
        Host.tap(landing.findViewById(tab));
        assertTrue(host.describe(), host.settle(() -> Host.visibleTexts(landing.findViewById(R.id.rowList)).contains(row), 10000));
    }

    /** Autoplay turned off in the app settings (More, Settings, App settings), then back to Landing. */
    private static void autoplayOff(Host host) {
        AccountSettingsWithBackendTest.openSetting(host, 111);
        assertTrue(host.describe(), host.settle(() -> appSettings(((MiscActivity) host.current()).getSupportFragmentManager()) != null, 10000));
        Host.tap(appSettings(((MiscActivity) host.current()).getSupportFragmentManager()).autoplayToggle);
        // back to the settings list, then back to Landing
        host.current().onBackPressed();
        host.settle(() -> appSettings(((MiscActivity) host.current()).getSupportFragmentManager()) == null, 5000);
        host.current().onBackPressed();
        assertTrue(host.describe(), host.settle(() -> host.reached(LandingActivity.class), 10000));
    }

    /**
     * A new subscribed user signed in on Home, its banner playing its preview (through the app's play
     * operation, whose cellular prompt signInAs answers).
     */
    private static LandingActivity signInWithTheBannerPlaying(Backend backend, Host host, String name) {
        String email = name + java.util.UUID.randomUUID() + "@example.com";
        backend.createAccount(email, "secret1");
        backend.markSubscribed(email, true);
        LandingActivity landing = PlaybackWithBackendTest.signInAs(host, email);
        assertTrue(backend.received().toString(), PlaybackWithBackendTest.watch(host, () -> landing.findViewById(R.id.play_muter).isShown()));
        return landing;
    }

    /** The shown tab's trailer row plays its preview: the card's controls show. */
    private static void assertRowPreviewPlays(Backend backend, Host host, LandingActivity landing) {
        assertTrue(backend.received().toString(), PlaybackWithBackendTest.watch(host, () -> previewCard(landing.findViewById(R.id.rowList)) != null
                && previewCard(landing.findViewById(R.id.rowList)).findViewById(R.id.play_expander).isShown()));
    }

    /** The cellular prompts the app has shown so far in this test, on any screen. */
    private static long cellularPrompts() {
        String message = RuntimeEnvironment.getApplication().getString(R.string.your_wifi_connection_is_poor_streaming_over_cellular);
        return ShadowDialog.getShownDialogs().stream().filter(d -> d.findViewById(R.id.dialog_text) instanceof TextView
                && message.contentEquals(((TextView) d.findViewById(R.id.dialog_text)).getText())).count();
    }

    /** The cellular prompts standing on Landing. */
    private static java.util.List<androidx.fragment.app.DialogFragment> prompts(LandingActivity landing) {
        return Host.dialogs(landing).stream().filter(d -> d instanceof PlaybackNetworkDialog).collect(java.util.stream.Collectors.toList());
    }

    /**
     * Home asks the cellular prompt: one stands on screen while the page settles (its rows are
     * built again as late loads land, at times while it waits), and its OK plays the banner's
     * preview with no prompt left.
     */
    private static void answerOkOnHome(Backend backend, Host host, LandingActivity landing) {
        assertTrue(host.describe(), host.settle(() -> !prompts(landing).isEmpty(), 10000));
        host.settle(null, 2000);
        assertEquals(host.describe(), 1, prompts(landing).size());
        Host.tap(prompts(landing).get(0).getDialog().findViewById(R.id.negativeButton));
        assertTrue(backend.received().toString(), PlaybackWithBackendTest.watch(host, () -> landing.findViewById(R.id.play_muter) != null
                && landing.findViewById(R.id.play_muter).isShown()));
        assertTrue(host.describe(), prompts(landing).isEmpty());
    }

    @Test
    public void backOnHomeAfterOkOnePromptAsksAndItsOkPlaysTheBanner() {
        Backend backend = Backend.get();
        // on three starts of the app, a new user answers OK on Home, goes to Series and back
        for (int start = 0; start < 3; start++) {
            String email = "ok-" + java.util.UUID.randomUUID() + "@example.com";
            backend.createAccount(email, "secret1");
            backend.markSubscribed(email, true);
            Host host = new Host();
            DeviceSurface.shown = true;
            LandingActivity landing = PurchaseWithBackendTest.signIn(host, email, "secret1");
            answerOkOnHome(backend, host, landing);
            tab(host, landing, R.id.action_series, "All Series");
            tab(host, landing, R.id.action_home, "New Releases");
            answerOkOnHome(backend, host, landing);
        }
    }

    @Test
    public void trailerRowPlaysTheFocusedTitlesPreviewAndStopsIt() {
        Backend backend = Backend.get();
        String email = "preview-" + java.util.UUID.randomUUID() + "@example.com";
        backend.createAccount(email, "secret1");
        Host host = new Host();
        DeviceSurface.shown = true;
        LandingActivity landing = PurchaseWithBackendTest.signIn(host, email, "secret1");
        // unsubscribed, Home's banner plays nothing either: no play request, no offer over Home
        host.settle(null, 2000);
        assertFalse(backend.received().toString(), backend.saw("POST /api/v1/playback/start"));
        assertEquals(host.describe(), landing, host.current());
        tab(host, landing, R.id.action_movies, "All Movies");
        assertTrue(backend.received().toString(), host.settle(() -> backend.saw("POST /api/v1/playback/start"), 20000));
        host.settle(null, 1000);
        assertNotEquals("unsubscribed, nothing plays", backend.base + PREVIEW_STREAM, BasePlayer.getInstance().mediaUrl);

        // subscribed (the test's own call), the user comes back to Movies
        backend.markSubscribed(email, true);
        tab(host, landing, R.id.action_series, "All Series");
        backend.clearReceived();
        tab(host, landing, R.id.action_movies, "All Movies");
        assertTrue(backend.received().toString(), host.settle(() -> (backend.base + PREVIEW_STREAM).equals(BasePlayer.getInstance().mediaUrl), 20000));

        // the preview plays on the card: at its first frame the card's controls, its expand button among them, show
        View card = previewCard(landing.findViewById(R.id.rowList));
        assertNotNull(card);
        assertTrue(backend.received().toString(), PlaybackWithBackendTest.watch(host, () -> card.findViewById(R.id.play_expander).isShown()));
        assertTrue(backend.received().toString(), backend.saw("GET /cdn/a/1901/segment.m4s"));
        Host.tap(card.findViewById(R.id.play_expander));
        assertTrue(host.describe(), host.settle(() -> host.reached(QuickPlayActivity.class), 10000));
        QuickPlayActivity quick = (QuickPlayActivity) host.current();
        assertEquals(backend.base + PREVIEW_STREAM, quick.session.getMediaUrl());
        assertEquals(backend.base + PREVIEW_STREAM, BasePlayer.getInstance().mediaUrl);

        Host.tap(quick.findViewById(R.id.close));
        assertTrue(host.describe(), host.settle(() -> host.reached(LandingActivity.class), 10000));
        tab(host, landing, R.id.action_series, "All Series");
        // each session the row opened is stopped
        assertTrue(backend.received().toString(), host.settle(() -> count(backend, "POST /api/v1/playback/stop")
                == count(backend, "POST /api/v1/playback/start"), 10000));

        // autoplay turned off in the app settings: back on Movies, no preview starts
        autoplayOff(host);
        backend.clearReceived();
        tab(host, landing, R.id.action_movies, "All Movies");
        host.settle(() -> backend.saw("POST /api/v1/playback/start"), 5000);
        assertFalse(backend.received().toString(), backend.saw("POST /api/v1/playback/start"));
    }

    @Test
    public void homeBannerPlaysItsTitlesPreviewAndStopsIt() {
        Backend backend = Backend.get();
        Host host = new Host();
        LandingActivity landing = signInWithTheBannerPlaying(backend, host, "banner-");
        assertEquals(backend.base + PREVIEW_STREAM, BasePlayer.getInstance().mediaUrl);

        // leaving Home stops it and ends its play session, as a row's ends once its tab is left (none went out)
        tab(host, landing, R.id.action_series, "All Series");
        assertTrue(backend.received().toString(), host.settle(() -> BasePlayer.getInstance().isReleased(), 10000));
        assertNotEquals(backend.base + PREVIEW_STREAM, BasePlayer.getInstance().mediaUrl);
        assertTrue(backend.received().toString(), host.settle(() -> count(backend, "POST /api/v1/playback/stop")
                == count(backend, "POST /api/v1/playback/start"), 10000));

        // after a row's preview on Movies, then Series, Home's banner plays again (its stream was never fetched)
        tab(host, landing, R.id.action_movies, "All Movies");
        assertRowPreviewPlays(backend, host, landing);
        tab(host, landing, R.id.action_series, "All Series");
        backend.clearReceived();
        tab(host, landing, R.id.action_home, "New Releases");
        assertTrue(backend.received().toString(), PlaybackWithBackendTest.watch(host, () -> landing.findViewById(R.id.play_muter) != null
                && landing.findViewById(R.id.play_muter).isShown()));
        assertTrue(backend.received().toString(), backend.saw("GET /cdn/a/1901/segment.m4s"));

        // with autoplay off, back on Home none starts
        autoplayOff(host);
        backend.clearReceived();
        tab(host, landing, R.id.action_home, "New Releases");
        host.settle(() -> backend.saw("POST /api/v1/playback/start"), 5000);
        assertFalse(backend.received().toString(), backend.saw("POST /api/v1/playback/start"));
    }

    @Test
    public void withHomesBannerPlayedMoviesPlaysItsRowsPreviewOnTheFirstVisit() {
        Backend backend = Backend.get();
        // a new user on each start of the app: Home's banner plays its preview (its cellular prompt,
        // which signInAs answers "Don't show again" on the first start, is not asked again), then
        // Movies, whose trailer row plays its preview on the first visit, asked for once
        for (int start = 0; start < 2; start++) {
            Host host = new Host();
            LandingActivity landing = signInWithTheBannerPlaying(backend, host, "first-visit-");
            backend.clearReceived();
            tab(host, landing, R.id.action_movies, "All Movies");
            assertRowPreviewPlays(backend, host, landing);
            assertTrue(backend.received().toString(), backend.saw("GET /cdn/a/1901/segment.m4s"));
            assertEquals(backend.received().toString(), 1, count(backend, "POST /api/v1/playback/start"));
            assertEquals(1, cellularPrompts());
        }
    }
}
