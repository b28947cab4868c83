package com.alroto.handheld;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import app.activation.AuthManager;
import com.alroto.android.starzcommon.util.AppUtil;
import com.alroto.handheld.ui.EpisodeDetailFragment;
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
 * own sign-up flow. A series shows its seasons' episodes, and an episode opens its own details.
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

    @Test
    public void seriesShowsItsSeasonsAndAnEpisodeOpensItsDetails() {
        Host host = new Host();
        LandingActivity landing = BrowseWithBackendTest.browse(host);
        List<String> texts = openDetails(host, landing, "Northern Line");
        View page = host.current().getWindow().getDecorView();
        assertTrue(host.describe(), host.settle(() -> Host.visibleTexts(page).contains("Last Tram"), 10000));
        texts = Host.visibleTexts(page);
        assertTrue(texts.toString(), texts.contains("2 seasons") && texts.contains("Depot") && !texts.contains("Switchback"));

        // the second season's episodes, then an episode's own details
        click(ArtistDetailWithBackendTest.withText(page, "2"));
        assertTrue(host.describe(), host.settle(() -> Host.visibleTexts(page).contains("Switchback"), 10000));
        click(ArtistDetailWithBackendTest.withText(page, "Terminus"));
        assertTrue(host.describe(), host.settle(() -> host.current() instanceof ContentDetailActivity
                && AppUtil.findFragmentOfType((ContentDetailActivity) host.current(), EpisodeDetailFragment.class) != null
                && AppUtil.findFragmentOfType((ContentDetailActivity) host.current(), EpisodeDetailFragment.class).isResumed(), 10000));
        assertTrue(host.describe(), host.settle(() -> Host.visibleTexts(page).contains("The crew's last night before the line closes."), 10000));
        assertTrue(host.describe(), Host.visibleTexts(page).contains("2021 | S2 E2 | 47m"));
    }

    /** Clicks the view's nearest clickable ancestor (or itself), as a tap on it would. */
    private static void click(View view) {
        while (!view.isClickable())
            view = (View) view.getParent();
        view.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }
}
