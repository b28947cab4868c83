package com.alroto.handheld;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.DialogFragment;

import app.player.BasePlayer;
import backend.Backend;
import backend.DeviceSurface;
import backend.Host;
import backend.Library;
import hd.PlaySession;

import com.alroto.handheld.dialog.ContentSelectDialog;
import com.alroto.starzplay.android.R;

import java.util.List;
import java.util.UUID;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Job 21 with the backend replacement: a title another device played part of (its resume point
 * on the replacement) shows in Home's "Continue Watching" row once signed in; its card's menu
 * (ContentSelectDialog) removes it, which hides it on the replacement and takes it off the row,
 * and its "Play" opens the player at the resume point and plays on from there; back keeps the new
 * point on the replacement (the row offers no start over). Its card shows a lock unsubscribed,
 * subscribed its progress and no lock.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h2400dp")
public class ContinueWatchingWithBackendTest {
    private final Backend backend = Backend.get();
    private final String email = "watching-" + UUID.randomUUID() + "@example.com";

    @After
    public void signOut() {
        ProfileWithBackendTest.signOutAndForget();
        BrowseWithBackendTest.forgetCatalogState();
        DeviceSurface.shown = false;
        PlaybackWithBackendTest.releasePlayer();
    }

    /** The card of the title in the Home row with this title, or null. */
    static View cardInRow(LandingActivity landing, String row, String title) {
        ViewGroup rows = landing.findViewById(R.id.rowList);
        if (rows == null)
            return null;
        for (int i = 0; i < rows.getChildCount(); i++)
            if (Host.visibleTexts(rows.getChildAt(i)).contains(row))
                return card(rows.getChildAt(i), title);
        return null;
    }

    private static View card(View root, String title) {
        if (root instanceof com.alroto.handheld.ui.view.BaseCardView)
            return Host.visibleTexts(root).contains(title) ? root : null;
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = card(((ViewGroup) root).getChildAt(i), title);
                if (found != null)
                    return found;
            }
        return null;
    }

    @Test
    public void rowShowsResumePointsAndRemoveHidesOnTheReplacement() {
        backend.createAccount(email, "secret1");
        // another device played 10 minutes of "Iron Orchard"
        Library.resumePoint(backend.accounts.get(email), "1002", 600, false);
        Host host = new Host();
        LandingActivity landing = PurchaseWithBackendTest.signIn(host, email, "secret1");
        assertTrue(host.describe(), host.settle(() -> cardInRow(landing, "Continue Watching", "Iron Orchard") != null, 15000));
        assertTrue(backend.received().toString(), backend.saw("GET /api/v1/user/history/continue"));
        // unsubscribed, the title is locked
        assertTrue(host.describe(), cardInRow(landing, "Continue Watching", "Iron Orchard").findViewById(R.id.lock_badge).isShown());

        // the card's menu (its dots) offers "Remove", which hides the title on the replacement
        assertEquals(List.of("Menu"), Host.visibleTexts(cardInRow(landing, "Continue Watching", "Iron Orchard").findViewById(R.id.more_menu_dots)));
        Host.tap(cardInRow(landing, "Continue Watching", "Iron Orchard").findViewById(R.id.more_menu_dots));
        assertTrue(host.describe(), host.settle(() -> Host.dialogs(landing).stream().anyMatch(d -> d instanceof ContentSelectDialog
                && d.getDialog().findViewById(R.id.remove_watching_layout).isShown()
                && Host.visibleTexts(d.getDialog().getWindow().getDecorView()).contains(landing.getString(R.string.play_xxx, "Iron Orchard"))), 10000));
        DialogFragment select = Host.dialogs(landing).stream().filter(d -> d instanceof ContentSelectDialog).findFirst().get();
        Host.tap(select.getDialog().findViewById(R.id.remove_watching_layout));
        assertTrue(backend.received().toString(), host.settle(() -> Library.history(backend.accounts.get(email)).get("1002").hidden, 10000));
        assertTrue(backend.received().toString(), backend.saw("PUT /api/v1/user/history/resumepoints/hide"));
        assertEquals(600, Library.history(backend.accounts.get(email)).get("1002").resumeSeconds);

        // the row reloads without it and the menu closes
        assertTrue(host.describe(), host.settle(() -> !Host.visibleTexts(landing.findViewById(R.id.rowList)).contains("Continue Watching")
                && Host.dialogs(landing).stream().noneMatch(d -> d instanceof ContentSelectDialog), 10000));
        assertTrue(host.describe(), cardInRow(landing, "New Releases", "Iron Orchard") != null);
    }

    @Test
    public void playFromTheRowOpensThePlayerAtTheResumePoint() {
        backend.createAccount(email, "secret1");
        backend.markSubscribed(email, true);
        Library.resumePoint(backend.accounts.get(email), "1002", 600, false);
        Host host = new Host();
        LandingActivity landing = PlaybackWithBackendTest.signInAs(host, email);

        // a title the account may play (the replacement's user info authorizes its product): no lock, its progress shown
        assertTrue(host.describe(), host.settle(() -> cardInRow(landing, "Continue Watching", "Iron Orchard") != null
                && !cardInRow(landing, "Continue Watching", "Iron Orchard").findViewById(R.id.lock_badge).isShown()
                && cardInRow(landing, "Continue Watching", "Iron Orchard").findViewById(R.id.card_progress).isShown(), 15000));

        // the card's menu plays the title (the player's cellular prompt answered)
        PlaybackWithBackendTest.playFromContinueWatching(host, landing, "Iron Orchard");
        assertTrue(host.describe(), host.settle(() -> PlaybackWithBackendTest.player(host) != null
                && PlaybackWithBackendTest.player(host).hasPlaySession(), 15000));
        assertEquals("1002", ((PlaySession) PlaybackWithBackendTest.player(host).session).content.id);
        assertTrue(backend.received().toString(), host.settle(() -> backend.saw("GET /cdn/a/1002/manifest.mpd"), 10000));

        // the player opens the stream at the resume point and plays on from there; back keeps the new point on the replacement
        assertEquals(600000, BasePlayer.getInstance().mediaStartMs);
        assertTrue(host.describe(), PlaybackWithBackendTest.watch(host, () -> BasePlayer.getInstance().getCurrentPosition() >= 605000));
        PlaybackWithBackendTest.leavePlayer(host);
        long kept = Library.history(backend.accounts.get(email)).get("1002").resumeSeconds;
        assertTrue("resume point " + kept, kept >= 605 && kept < 660);

        // a title with a trailer (the catalogue's linked items): its card's menu offers it, and the row plays the trailer
        assertTrue(host.describe(), host.settle(() -> host.reached(LandingActivity.class) && cardInRow(landing, "Family Night", "Harbor Lights") != null, 10000));
        Host.longPress(cardInRow(landing, "Family Night", "Harbor Lights"));
        assertTrue(host.describe(), host.settle(() -> Host.dialogs(landing).stream().anyMatch(d -> d instanceof ContentSelectDialog
                && d.getDialog().findViewById(R.id.play_trailer_layout).isShown()), 10000));
        DialogFragment menu = Host.dialogs(landing).stream().filter(d -> d instanceof ContentSelectDialog).findFirst().get();
        assertEquals(List.of(landing.getString(R.string.play_trailer)), Host.visibleTexts(menu.getDialog().findViewById(R.id.play_trailer_layout)));
        Host.tap(menu.getDialog().findViewById(R.id.play_trailer_layout));
        PlaybackWithBackendTest.allowCellular(host);
        assertTrue(host.describe(), host.settle(() -> PlaybackWithBackendTest.player(host) != null
                && PlaybackWithBackendTest.player(host).hasPlaySession(), 15000));
        assertEquals("1901", ((PlaySession) PlaybackWithBackendTest.player(host).session).content.id);
        PlaybackWithBackendTest.leavePlayer(host);
    }
}
