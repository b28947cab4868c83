package com.alroto.handheld;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.DrawableWrapper;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.DialogFragment;

import app.activation.LoaderRegistry;
import app.content.Content;
import app.content.ContentCache;
import app.dialogs.ForgotPinDialog;
import app.dialogs.PlaybackNetworkDialog;
import app.player.BasePlayer;
import app.player.PlaySessionHolder;
import backend.Backend;
import backend.DeviceSurface;
import backend.Host;
import backend.Library;
import backend.PlayStore;
import backend.Profiles;
import hd.PlaySession;

import com.alroto.handheld.dialog.ContentSelectDialog;
import com.alroto.handheld.ui.VideoPlayer;
import com.alroto.starzplay.android.R;
import com.google.gson.JsonObject;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Job 16 with the backend replacement, signed in: the home banner's play button opens the player
 * and its cellular prompt is answered. Without a subscription the replacement refuses the play
 * session and the app opens its purchase flow; paused in the store, the renewal screen offers Resume
 * Subscription, which leads to the store. Once the test's own call subscribes the account,
 * the play session comes from the replacement (stream on its CDN path, licence endpoint and
 * token), the player plays that stream (the device's surface and decoder are stand-ins, Host's):
 * its segments load, the first frame shows, the position moves while the user watches, progress
 * goes out as updates and back stops the session; the replacement keeps the resume point for the
 * account and title. An episode played to its end goes on to the next one. A title rated above the
 * profile's limit (job 23) is refused without the parental PIN: the app asks for it, a wrong one
 * is refused and asked again, the right one opens the play session.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h2400dp")
public class PlaybackWithBackendTest {
    private final Backend backend = Backend.get();
    private final String email = "login-" + UUID.randomUUID() + "@example.com";
    private Host host;

    @Before
    public void playerAndDownloadsOfThisApplication() {
        host = new Host();
    }

    @After
    public void signOut() {
        ProfileWithBackendTest.signOutAndForget();
        BrowseWithBackendTest.forgetCatalogState();
        DeviceSurface.shown = false;
        releasePlayer();
    }

    /** The player the app holds lets go of its decoder and threads, so nothing plays on after a test. */
    static void releasePlayer() {
        if (BasePlayer.instance instanceof PlaySessionHolder)
            ((PlaySessionHolder) BasePlayer.instance).releaseRenderer();
    }

    /** Signs a new account in from Welcome: Landing's home page, its first-run dialog closed. */
    private LandingActivity signIn() {
        backend.createAccount(email, "secret1");
        return signInAs(host, email);
    }

    /**
     * Signs an account in from Welcome with the device's surfaces on: Landing's home page, its first-run dialog
     * closed and, for a subscribed account, the cellular prompt of its banner's preview answered.
     */
    static LandingActivity signInAs(Host host, String email) {
        DeviceSurface.shown = true;
        LandingActivity landing = PurchaseWithBackendTest.signIn(host, email, "secret1");
        host.settle(() -> !Host.dialogs(landing).isEmpty(), 5000);
        while (!Host.dialogs(landing).isEmpty() || host.settle(() -> !Host.dialogs(landing).isEmpty(), 2000)) {
            DialogFragment dialog = Host.dialogs(landing).get(0);
            // Home's cellular prompt: a card over Home, not a whole dark page
            if (dialog instanceof PlaybackNetworkDialog)
                ScreensReadWithBackendTest.assertCardNotPage(dialog.getDialog().getWindow().getDecorView());
            Host.tap(dialog.getDialog().findViewById(dialog instanceof PlaybackNetworkDialog ? R.id.positiveButton : R.id.done));
            host.settle(() -> !Host.dialogs(landing).contains(dialog), 2000);
        }
        return landing;
    }

    /** The home banner's play button, then the player's cellular prompt answered. */
    private void playFromHome(LandingActivity landing) {
        assertTrue(host.describe(), host.settle(() -> host.reached(LandingActivity.class)
                && BrowseWithBackendTest.find(landing.findViewById(R.id.rowList), R.id.play_button) != null, 15000));
        Host.tap(BrowseWithBackendTest.find(landing.findViewById(R.id.rowList), R.id.play_button));
        allowCellular(host);
    }

    /** The player comes up; its cellular prompt, which shows until the user says otherwise, is answered. */
    static void allowCellular(Host host) {
        assertTrue(host.describe(), host.settle(() -> host.reached(AVideoPlayer.class), 15000));
        if (host.settle(() -> !Host.dialogs(host.current()).isEmpty(), 3000))
            Host.tap(Host.dialogs(host.current()).get(0).getDialog().findViewById(R.id.positiveButton));
    }

    /** A Continue Watching card's menu (its dots) plays the title; the player's cellular prompt is answered. */
    static void playFromContinueWatching(Host host, LandingActivity landing, String title) {
        assertTrue(host.describe(), host.settle(() -> ContinueWatchingWithBackendTest.cardInRow(landing, "Continue Watching", title) != null, 15000));
        Host.tap(ContinueWatchingWithBackendTest.cardInRow(landing, "Continue Watching", title).findViewById(R.id.more_menu_dots));
        // the menu's Play once it has the title's details (the row takes taps from then on)
        assertTrue(host.describe() + Backend.get().received(), host.settle(() -> Host.dialogs(landing).stream().anyMatch(d -> d instanceof ContentSelectDialog
                && Host.visibleTexts(d.getDialog().getWindow().getDecorView()).contains(landing.getString(R.string.play_xxx, title))), 10000));
        DialogFragment select = Host.dialogs(landing).stream().filter(d -> d instanceof ContentSelectDialog).findFirst().get();
        Host.tap(select.getDialog().findViewById(R.id.play_layout));
        allowCellular(host);
    }

    /**
     * The user watches: the device's clock (the main looper's) moves on half a second at a time
     * while the player works, until the condition holds; answers whether it does.
     */
    static boolean watch(Host host, BooleanSupplier until) {
        long end = System.currentTimeMillis() + 60000 * Long.getLong("backend.settle.factor", 3L);
        while (!until.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                return false;
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            host.settle(null, 40);
        }
        return true;
    }

    @Test
    public void playRefusedUnsubscribedThenStreamsReportsProgressAndStops() {
        LandingActivity landing = signIn();

        // no subscription: the replacement refuses the play session and the app opens its purchase flow
        playFromHome(landing);
        assertTrue(host.describe(), host.settle(() -> host.reached(AuthenticationActivity.class)
                && backend.saw("POST /api/v1/playback/start"), 15000));
        assertTrue("no play session", Library.history(backend.accounts.get(email)).isEmpty());
        host.current().finish(); // the user leaves the purchase screen (its store has nothing to sell here)

        // subscribed by the test's own call: the play session, the stream, updates and the stop
        backend.markSubscribed(email, true);
        playFromHome(landing);
        assertTrue(host.describe(), host.settle(() -> player(host) != null && player(host).hasPlaySession(), 15000));
        PlaySession session = (PlaySession) player(host).session;
        assertEquals(ContentCache.getInstance().get("1001", Content.class), session.content);
        assertEquals(backend.base + "cdn/a/1001/manifest.mpd", session.getMediaUrl());
        assertEquals(session.getMediaUrl(), BasePlayer.getInstance().mediaUrl);
        // once the device's surface is there, the player loads the stream from the CDN path
        assertTrue(backend.received().toString(), host.settle(() -> backend.saw("GET /cdn/a/1001/manifest.mpd"), 10000));
        assertTrue(session.buildTokenUrl(), session.buildTokenUrl().startsWith(backend.base + "api/v1/playback/license?token="));
        // the device's decoder takes the stream's video track: its segments load and the first frame shows
        VideoPlayer player = player(host);
        assertTrue(backend.received().toString(), watch(host, () -> backend.saw("GET /cdn/a/1001/segment.m4s")
                && !player.isWaitingForFirstRender()));
        // with the session's licence: the device's key request went to the replacement's licence endpoint
        assertTrue(backend.received().toString(), backend.saw("POST /api/v1/playback/license?token=" + session.licenseToken));

        // the user watches: the position moves, the controls (a tap on the picture) show it and the updates report it
        assertTrue(host.describe(), watch(host, () -> BasePlayer.getInstance().getCurrentPosition() >= 10000));
        if (player.controlsView.getVisibility() != View.VISIBLE)
            Host.tap(player.surfaceFrame);
        assertTrue(player.positionText.getText().toString(), player.positionText.isShown()
                && player.positionText.getText().toString().compareTo("00:10") >= 0);
        assertTrue(backend.received().toString(), host.settle(() -> resumeSeconds("1001") >= 10, 10000));
        // Back, Rewind and Forward: each control its shape, which shows on the black band, and its word; the
        // seek bar's track shows on the band and its played part on the track
        int[] controls = {R.id.player_back, R.id.player_rewind, R.id.player_forward};
        List<String> words = List.of("Back", "Rewind", "Forward");
        for (int i = 0; i < controls.length; i++) {
            ViewGroup control = host.current().findViewById(controls[i]);
            assertEquals(List.of(words.get(i)), Host.visibleTexts(control));
            assertTrue(words.get(i), WelcomeActivityTest.contrast(color(((ImageView) control.getChildAt(0)).getDrawable()), Color.BLACK) >= 3);
        }
        // Forward, then Rewind, move the position by their step
        long at = BasePlayer.getInstance().getCurrentPosition();
        Host.tap(host.current().findViewById(R.id.player_forward));
        assertTrue("forward from " + at, host.settle(() -> BasePlayer.getInstance().getCurrentPosition() >= at + VideoPlayer.SKIP_STEP_MS, 5000));
        long ahead = BasePlayer.getInstance().getCurrentPosition();
        Host.tap(host.current().findViewById(R.id.player_rewind));
        assertTrue("rewind from " + ahead, host.settle(() -> BasePlayer.getInstance().getCurrentPosition() <= ahead - VideoPlayer.SKIP_STEP_MS + 1000, 5000));
        LayerDrawable track = (LayerDrawable) player.seekBar.getProgressDrawable();
        int unplayed = color(track.findDrawableByLayerId(android.R.id.background));
        int played = color(((DrawableWrapper) track.findDrawableByLayerId(android.R.id.progress)).getDrawable());
        assertTrue("seek bar", WelcomeActivityTest.contrast(unplayed, Color.BLACK) >= 3 && WelcomeActivityTest.contrast(played, unplayed) >= 3);
        // the play/pause toggle shows the state: playing, the pause art; paused, the play art
        android.widget.ImageView toggle = host.current().findViewById(R.id.player_play_pause);
        assertEquals(R.drawable.player_pause_icon, shadowOf(toggle.getDrawable()).getCreatedFromResId());
        Host.tap(toggle);
        assertTrue(host.describe(), host.settle(() -> shadowOf(toggle.getDrawable()).getCreatedFromResId() == R.drawable.player_play_icon, 5000));
        Host.tap(toggle);

        // back stops the session; the replacement keeps where the user was
        leavePlayer(host);
        assertTrue("stopped", session.isStopped);
        assertTrue("resume point " + resumeSeconds("1001"), resumeSeconds("1001") >= 10);
    }

    @Test
    public void aPausedSubscriptionsPlayOffersToResumeIt() {
        // subscribed in the store (job 8): the user read again, Home's titles show no lock
        PurchaseWithBackendTest.subscribe(host, email);
        LandingActivity landing = (LandingActivity) host.current();
        Host.tap(landing.findViewById(R.id.action_home));
        assertTrue(host.describe(), host.settle(() -> ContinueWatchingWithBackendTest.cardInRow(landing, "New Releases", "Iron Orchard") != null
                && !ContinueWatchingWithBackendTest.cardInRow(landing, "New Releases", "Iron Orchard").findViewById(R.id.lock_badge).isShown(), 15000));

        // paused there (job 9), signed in on a fresh start: Play gets the renewal screen's paused
        // form, whose Resume Subscription opens the store's subscriptions page
        PlayStore.get().pause("monthly_subscription", 1);
        host = new Host();
        playFromHome(PurchaseWithBackendTest.signIn(host, email, "secret1"));
        assertTrue(host.describe(), host.settle(() -> host.reached(AuthenticationActivity.class)
                && host.current().findViewById(R.id.update) != null && host.current().findViewById(R.id.update).isShown(), 15000));
        assertEquals(host.current().getString(R.string.resume_subscription), ((android.widget.Button) host.current().findViewById(R.id.update)).getText().toString());
        Host.tap(host.current().findViewById(R.id.update));
        assertTrue(host.describe(), host.settle(() -> PlayStore.get().showsSubscriptions(), 10000));
        PlayStore.get().leaveSubscriptions();
    }

    @Test
    public void anEpisodePlayedToItsEndGoesOnToTheNext() {
        playLastTramNearItsEnd(host, email);
        assertEquals("2111", ((PlaySession) player(host).session).content.id);

        // it plays to its end: the session stops there and the next episode's session opens in the player
        assertTrue(backend.received().toString(), watch(host, () -> plays(host, "2112")));
        assertTrue("resume point " + resumeSeconds("2111"), host.settle(() -> resumeSeconds("2111") >= 2698, 10000));
        assertEquals("Depot", player(host).titleText.getText().toString());
        leavePlayer(host);
    }

    @Test
    public void anEpisodeRolledOnPastThePartnersLimitAsksWhetherTheUserIsStillWatching() {
        // the partner's limit of episodes that play on by themselves: one
        JsonObject limit = new JsonObject();
        limit.addProperty("name", "AutoRollEpisodeLimit");
        limit.addProperty("value", "1");
        backend.data.getAsJsonArray("partnerProperties").add(limit);
        try {
            playLastTramNearItsEnd(host, email);

            // at the end of "Last Tram" the player asks before it plays the next episode, and "yes" plays it
            String questionText = host.current().getString(R.string.still_watching_episode, "Depot").toUpperCase();
            assertTrue(host.describe(), watch(host, () -> host.reached(AVideoPlayer.class) && Host.dialogs(host.current()).stream()
                    .anyMatch(d -> Host.visibleTexts(d.getDialog().getWindow().getDecorView()).contains(questionText))));
            // its question and both answers read on its card
            View question = Host.dialogs(host.current()).get(0).getDialog().getWindow().getDecorView();
            assertEquals(List.of(questionText, "Yes, still watching", "Exit"), Host.visibleTexts(question));
            ScreensReadWithBackendTest.assertCardReads(question);
            ScreensReadWithBackendTest.assertCardNotPage(question);
            Host.tap(question.findViewById(R.id.positiveButton));
            assertTrue(backend.received().toString(), watch(host, () -> plays(host, "2112")));
            leavePlayer(host);
        } finally {
            backend.data.getAsJsonArray("partnerProperties").remove(limit);
            LoaderRegistry.getInstance().partnerPropertiesLoader.getData().extras.remove("autorollepisodelimit");
        }
    }

    /** Subscribed, the player plays "Last Tram" from the series' details, near where another device left it. */
    static void playLastTramNearItsEnd(Host host, String email) {
        Backend backend = Backend.get();
        backend.createAccount(email, "secret1");
        backend.markSubscribed(email, true);
        // another device played "Last Tram" (episode 1, 45 minutes) to its last seconds
        Library.resumePoint(backend.accounts.get(email), "2111", 2694, false);
        LandingActivity landing = signInAs(host, email);
        // the series' card on Home opens its details, whose play button plays the episode in progress
        assertTrue(host.describe(), host.settle(() -> BrowseWithBackendTest.cardTitled(landing.findViewById(R.id.rowList), "Northern Line") != null, 15000));
        Host.tap(BrowseWithBackendTest.cardTitled(landing.findViewById(R.id.rowList), "Northern Line"));
        assertTrue(host.describe(), host.settle(() -> host.reached(ContentDetailActivity.class)
                && Host.visibleTexts(host.current().getWindow().getDecorView()).contains("Last Tram")
                && host.current().findViewById(R.id.play_button) != null && host.current().findViewById(R.id.play_button).isShown(), 15000));
        Host.tap(host.current().findViewById(R.id.play_button));
        allowCellular(host);
        assertTrue(host.describe(), host.settle(() -> player(host) != null && player(host).hasPlaySession(), 15000));
    }

    /** A placeholder shape's colour. */
    private static int color(Drawable shape) {
        return ((GradientDrawable) shape).getColor().getDefaultColor();
    }

    private long resumeSeconds(String contentId) {
        Library.Progress progress = Library.history(backend.accounts.get(email)).get(contentId);
        return progress == null ? -1 : progress.resumeSeconds;
    }

    @Test
    public void aTitleAboveTheProfilesLimitAsksForThePinBeforeItPlays() {
        LandingActivity landing = signIn();
        backend.markSubscribed(email, true);
        // the account's PIN and its profile's limit, PG, as the parental controls keep them; the banner's title is PG-13
        Backend.Account account = backend.accounts.get(email);
        account.data.put("parentalPin", "1234");
        Profiles.of(account).get(0).enabledRatings.addAll(Arrays.asList("G", "PG"));

        // refused without the PIN: the app's PIN prompt
        playFromHome(landing);
        DialogFragment prompt = pinPrompt(null);
        List<String> texts = Host.visibleTexts(prompt.getDialog().getWindow().getDecorView());
        assertTrue(texts.toString(), texts.contains("Please enter your PIN"));
        ScreensReadWithBackendTest.assertCardReads(prompt.getDialog().getWindow().getDecorView());
        ParentalControlsWithBackendTest.typePin(prompt.getDialog(), "9999");
        // a wrong PIN is refused: the app asks again
        DialogFragment again = pinPrompt(prompt);
        assertFalse(texts.toString(), texts.contains(landing.getString(R.string.wrong_pin_try_again)));
        assertTrue(Host.visibleTexts(again.getDialog().getWindow().getDecorView()).contains(landing.getString(R.string.wrong_pin_try_again)));
        assertTrue("no play session", player(host) == null || !player(host).hasPlaySession());

        // the right one: the replacement opens the play session
        ParentalControlsWithBackendTest.typePin(again.getDialog(), "1234");
        assertTrue(host.describe(), host.settle(() -> player(host) != null && player(host).hasPlaySession(), 15000));
        assertEquals("1001", ((PlaySession) player(host).session).content.id);
        leavePlayer(host);
    }

    /** The player's PIN prompt, once one other than the earlier one shows. */
    private DialogFragment pinPrompt(DialogFragment earlier) {
        assertTrue(host.describe(), host.settle(() -> pinPromptShown() != null && pinPromptShown() != earlier, 15000));
        return pinPromptShown();
    }

    private DialogFragment pinPromptShown() {
        for (DialogFragment d : Host.dialogs(host.current()))
            if (d instanceof ForgotPinDialog && d.getDialog().isShowing())
                return d;
        return null;
    }

    /** Back leaves the player, which stops its play session on the replacement (the app has the stop's answer). */
    static void leavePlayer(Host host) {
        // the player the activity shows once its play session is open
        assertTrue(host.describe(), host.settle(() -> player(host) != null && player(host).session != null, 10000));
        PlaySession session = (PlaySession) player(host).session;
        host.current().onBackPressed();
        assertTrue(host.describe(), host.settle(() -> session.isStopped && !host.reached(AVideoPlayer.class), 10000));
    }

    /** Whether the player has this title's play session open. */
    static boolean plays(Host host, String contentId) {
        return player(host) != null && player(host).hasPlaySession() && contentId.equals(((PlaySession) player(host).session).content.id);
    }

    static VideoPlayer player(Host host) {
        Activity a = host.current();
        if (!(a instanceof AVideoPlayer))
            return null;
        for (androidx.fragment.app.Fragment f : ((AVideoPlayer) a).getSupportFragmentManager().getFragments())
            if (f instanceof VideoPlayer)
                return (VideoPlayer) f;
        return null;
    }
}
