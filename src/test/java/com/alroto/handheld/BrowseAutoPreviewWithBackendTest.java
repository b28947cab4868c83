package com.alroto.handheld;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;

import app.player.BasePlayer;
import backend.Backend;
import backend.Host;

import com.alroto.handheld.ui.view.PreviewCardView;
import com.alroto.starzplay.android.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Job 11 with the backend replacement: signed in, Home's trailer row starts the preview of its
 * focused title by itself (autoplay in browse is on by default). Unsubscribed, the replacement
 * refuses the play session and nothing plays; subscribed, the replacement opens a session for the
 * title's preview and the app's player is handed its stream; the preview's expand button plays
 * that session in the quick player, and leaving Home sends the playback stop.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h2400dp")
public class BrowseAutoPreviewWithBackendTest {
    private static final String PREVIEW_STREAM = "cdn/a/1901/manifest.mpd";

    @After
    public void forget() {
        BrowseWithBackendTest.forgetCatalogState();
        ProfileWithBackendTest.signOutAndForget();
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

    private static long count(Backend backend, String request) {
        return backend.received().stream().filter(request::equals).count();
    }

    @Test
    public void trailerRowPlaysTheFocusedTitlesPreviewAndStopsIt() {
        Backend backend = Backend.get();
        String email = "preview-" + java.util.UUID.randomUUID() + "@example.com";
        backend.createAccount(email, "secret1");
        Host host = new Host();
        LandingActivity landing = PurchaseWithBackendTest.signIn(host, email, "secret1");
        assertTrue(backend.received().toString(), host.settle(() -> backend.saw("POST /api/v1/playback/start"), 20000));
        host.settle(null, 1000);
        assertNotEquals("unsubscribed, nothing plays", backend.base + PREVIEW_STREAM, BasePlayer.getInstance().mediaUrl);

        // subscribed (the test's own call), the user comes back to Home
        backend.markSubscribed(email, true);
        landing.findViewById(R.id.action_movies).performClick();
        host.settle(() -> Host.visibleTexts(landing.findViewById(R.id.rowList)).contains("All Movies"), 10000);
        backend.clearReceived();
        landing.findViewById(R.id.action_home).performClick();
        assertTrue(backend.received().toString(), host.settle(() -> (backend.base + PREVIEW_STREAM).equals(BasePlayer.getInstance().mediaUrl), 20000));

        View card = previewCard(landing.findViewById(R.id.rowList));
        assertNotNull(card);
        card.findViewById(R.id.play_expander).performClick();
        assertTrue(host.describe(), host.settle(() -> host.reached(QuickPlayActivity.class), 10000));
        QuickPlayActivity quick = (QuickPlayActivity) host.current();
        assertEquals(backend.base + PREVIEW_STREAM, quick.session.getMediaUrl());
        assertEquals(backend.base + PREVIEW_STREAM, BasePlayer.getInstance().mediaUrl);

        quick.findViewById(R.id.close).performClick();
        assertTrue(host.describe(), host.settle(() -> host.reached(LandingActivity.class), 10000));
        landing.findViewById(R.id.action_movies).performClick();
        // each session the row opened is stopped
        assertTrue(backend.received().toString(), host.settle(() -> count(backend, "POST /api/v1/playback/stop")
                == count(backend, "POST /api/v1/playback/start"), 10000));
    }
}
