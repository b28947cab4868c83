package com.alroto.handheld;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import app.activation.AuthManager;
import backend.Backend;
import backend.Host;

import com.alroto.starzplay.android.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.List;

/**
 * Job 14 with the backend replacement: a card opens the title's details with the replacement's
 * title, synopsis and "more like this" row; signed out, the page's call to action opens the app's
 * own sign-up flow.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h2400dp")
public class ContentDetailWithBackendTest {
    private final Backend backend = Backend.get();

    @After
    public void forget() {
        BrowseWithBackendTest.forgetCatalogState();
        AuthManager.clearSessionState();
        AuthManager.getInstance().currentTask = null;
    }

    /** Opens the card of the title on Landing's Home tab; answers the details page's texts. */
    private static List<String> openDetails(Host host, LandingActivity landing, String title) {
        View card = BrowseWithBackendTest.cardTitled(landing.findViewById(R.id.rowList), title);
        card.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(host.describe(), host.settle(() -> host.reached(ContentDetailActivity.class)
                && Host.visibleTexts(host.current().getWindow().getDecorView()).contains(title), 15000));
        return Host.visibleTexts(host.current().getWindow().getDecorView());
    }

    @Test
    public void signedOutDetailsShowTheTitleAndOfferTheSignUpFlow() {
        Host host = new Host();
        LandingActivity landing = BrowseWithBackendTest.browse(host);
        List<String> texts = openDetails(host, landing, "Iron Orchard");

        assertTrue(texts.toString(), texts.contains("Two rival growers race to save their orchards before the frost."));
        assertTrue("more like this: " + texts, texts.contains("Harbor Lights") && texts.contains("Northern Line"));
        assertTrue(backend.received().toString(), backend.received().stream().anyMatch(r -> r.startsWith("GET /catalog/content?") && r.endsWith("contentIds=1002")
                || r.startsWith("GET /catalog/content?") && r.contains("contentIds=1002&")));

        TextView auth = host.current().findViewById(R.id.auth_button);
        assertEquals(host.current().getString(R.string.start_free_trial), auth.getText().toString());
        auth.performClick();
        // the page's buttons deliver their clicks after the short animation time
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(host.describe(), host.settle(() -> host.reached(AuthenticationActivity.class), 10000));
    }
}
