package com.alroto.handheld;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;

import androidx.fragment.app.DialogFragment;

import app.content.Content;
import app.content.ContentCache;
import app.download.DownloadManagerBase;
import app.dialogs.ForgotPinDialog;
import app.download.ExoDownloadController;
import app.player.BasePlayer;
import app.player.PlaySessionHolder;
import backend.Backend;
import backend.DeviceSurface;
import backend.Host;
import backend.Library;
import backend.Profiles;
import hd.PlaySession;

import com.alroto.handheld.ui.VideoPlayer;
import com.alroto.starzplay.android.R;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Job 16 with the backend replacement, signed in: the home banner's play button opens the player
 * and its cellular prompt is answered. Without a subscription the replacement refuses the play
 * session and the app opens its purchase flow. Once the test's own call subscribes the account,
 * the play session comes from the replacement (stream on its CDN path, licence endpoint and
 * token), the player loads that stream (the device's surface is a stand-in, decoding is the
 * device's part), progress goes out as updates and back stops the session; the replacement keeps
 * the resume point for the account and title. A title rated above the profile's limit (job 23) is
 * refused without the parental PIN: the app asks for it, a wrong one is refused and asked again,
 * the right one opens the play session.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackWithBackendTest {
    private final Backend backend = Backend.get();
    private final String email = "login-" + UUID.randomUUID() + "@example.com";
    private Host host;

    @Before
    public void playerAndDownloadsOfThisApplication() {
        host = new Host();
        freshPlayer();
    }

    static void freshPlayer() {
        // The app builds its download manager and player once per process; Robolectric makes a new
        // Application per test, so those an earlier test left hold receivers and views of a dead one
        // (the player's network gate sets the download manager's requirements). Built again here,
        // the cache folder's lock freed first.
        if (DownloadManagerBase.instance instanceof ExoDownloadController) {
            ((ExoDownloadController) DownloadManagerBase.instance).progressTimer.cancel();
            ((ExoDownloadController) DownloadManagerBase.instance).cache.release();
        }
        DownloadManagerBase.instance = null;
        StarzApplication.initSingleton();
        BasePlayer.instance = new PlaySessionHolder();
    }

    @After
    public void signOut() {
        ProfileWithBackendTest.signOutAndForget();
        BrowseWithBackendTest.forgetCatalogState();
        DeviceSurface.shown = false;
    }

    /** A tap on a button that answers after its short animation time (its click is posted with that delay). */
    static void tap(View button) {
        button.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    /** Signs a new account in from Welcome: Landing's home page, its first-run dialog closed. */
    private LandingActivity signIn() {
        backend.createAccount(email, "secret1");
        DeviceSurface.shown = true;
        LandingActivity landing = PurchaseWithBackendTest.signIn(host, email, "secret1");
        host.settle(() -> !Host.dialogs(landing).isEmpty(), 5000);
        if (!Host.dialogs(landing).isEmpty())
            Host.dialogs(landing).get(0).getDialog().findViewById(R.id.done).performClick();
        return landing;
    }

    /** The home banner's play button, then the player's cellular prompt answered. */
    private void playFromHome(LandingActivity landing) {
        assertTrue(host.describe(), host.settle(() -> host.reached(LandingActivity.class)
                && BrowseWithBackendTest.find(landing.findViewById(R.id.rowList), R.id.play_button) != null, 15000));
        tap(BrowseWithBackendTest.find(landing.findViewById(R.id.rowList), R.id.play_button));
        assertTrue(host.describe(), host.settle(() -> host.reached(AVideoPlayer.class), 15000));
        // the prompt shows until the user says otherwise
        if (host.settle(() -> !Host.dialogs(host.current()).isEmpty(), 3000))
            tap(Host.dialogs(host.current()).get(0).getDialog().findViewById(R.id.positiveButton));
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
        assertTrue(backend.received().toString(), host.settle(() -> backend.saw("POST /api/v1/playback/update"), 10000));

        leavePlayer(host);
        assertTrue("stopped", session.isStopped);
        assertNotNull("resume point kept for the account and title", Library.history(backend.accounts.get(email)).get("1001"));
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
        ParentalControlsWithBackendTest.typePin(prompt.getDialog(), "9999");
        // a wrong PIN is refused: the app asks again
        DialogFragment again = pinPrompt(prompt);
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

    /** Back leaves the player, which stops its play session on the replacement. */
    static void leavePlayer(Host host) {
        host.current().onBackPressed();
        assertTrue(host.describe(), host.settle(() -> Backend.get().saw("POST /api/v1/playback/stop") && !host.reached(AVideoPlayer.class), 10000));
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
