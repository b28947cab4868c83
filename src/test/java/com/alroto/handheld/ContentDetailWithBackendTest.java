package com.alroto.handheld;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.alroto.android.starzcommon.util.AppUtil;
import com.alroto.handheld.dialog.SocialShareDialog;
import com.alroto.handheld.ui.EpisodeDetailFragment;
import backend.Backend;
import backend.Host;

import com.alroto.starzplay.android.R;

import com.facebook.FacebookActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;

/**
 * Job 14 with the backend replacement: a card opens the title's details with the replacement's
 * title, synopsis and "more like this" row, signed out or, on the first tap, signed in; signed out,
 * the page's call to action opens the app's own sign-up flow. A series shows its seasons' episodes,
 * and an episode opens its own details with its season and episode numbers. Job 33: the details'
 * share button shares the title's link through Twitter's web intent and Facebook's share dialog.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h2400dp")
public class ContentDetailWithBackendTest {
    private final Backend backend = Backend.get();

    @After
    public void forget() {
        BrowseWithBackendTest.forgetCatalogState();
        ProfileWithBackendTest.signOutAndForget();
    }

    /** Taps the card of the title on Landing's Home tab; answers the details page's texts. */
    private static List<String> openDetails(Host host, LandingActivity landing, String title) {
        Host.tap(BrowseWithBackendTest.cardTitled(landing.findViewById(R.id.rowList), title));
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
        Host.tap(auth);
        assertTrue(host.describe(), host.settle(() -> host.reached(AuthenticationActivity.class), 10000));
    }

    // a page was left an empty skeleton when the history request, the last to answer, came back
    // while other requests kept the page loading
    @Test
    public void signedInDetailsAreFilledOnTheFirstTap() {
        backend.createAccount("details@example.com", "secret1");
        Host host = new Host();
        LandingActivity landing = PurchaseWithBackendTest.signIn(host, "details@example.com", "secret1");
        assertTrue(host.describe(), host.settle(() -> BrowseWithBackendTest.cardTitled(landing.findViewById(R.id.rowList), "Paper Comets") != null, 15000));

        String[][] titles = {{"Iron Orchard", "Two rival growers race to save their orchards before the frost."},
                {"Silent Tide", "A diver uncovers a smuggling ring beneath the pier."},
                {"Paper Comets", "A family builds a rocket out of old newspapers for the school fair."}};
        for (String[] title : titles) {
            openDetails(host, landing, title[0]);
            assertTrue(host.describe(), host.settle(() -> Host.visibleTexts(host.current().getWindow().getDecorView()).contains(title[1]), 5000));
            host.current().onBackPressed();
            assertTrue(host.describe(), host.settle(() -> host.reached(LandingActivity.class), 5000));
        }
        assertTrue(backend.received().toString(), backend.saw("GET /api/v1/user/history"));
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

        // the second season's episodes, then its first episode's own details
        Host.tap(ArtistDetailWithBackendTest.withText(page, "2"));
        assertTrue(host.describe(), host.settle(() -> Host.visibleTexts(page).contains("Switchback"), 10000));
        Host.tap(ArtistDetailWithBackendTest.withText(page, "Switchback"));
        assertTrue(host.describe(), host.settle(() -> host.current() instanceof ContentDetailActivity
                && AppUtil.findFragmentOfType((ContentDetailActivity) host.current(), EpisodeDetailFragment.class) != null
                && AppUtil.findFragmentOfType((ContentDetailActivity) host.current(), EpisodeDetailFragment.class).isResumed(), 10000));
        assertTrue(host.describe(), host.settle(() -> Host.visibleTexts(page).contains("The line is cut in two for repairs."), 10000));
        assertTrue(host.describe(), Host.visibleTexts(page).contains("2021 | S2 E1 | 46m"));
    }

    @Test
    public void shareSendsTheTitleLinkToTwitterAndFacebook() {
        Host host = new Host();
        LandingActivity landing = BrowseWithBackendTest.browse(host);
        openDetails(host, landing, "Iron Orchard");
        // {locale} of the sharing address: the app language's code
        String link = backend.base + "web/en/movies/1002";

        // no Twitter app on the device: its web intent, with the title and the link
        share(host, "Twitter");
        assertTrue(host.outside.toString(), host.settle(() -> !host.outside.isEmpty(), 5000));
        Intent tweet = host.outside.get(host.outside.size() - 1);
        assertEquals("twitter.com", tweet.getData().getHost());
        assertEquals("Iron Orchard", tweet.getData().getQueryParameter("text"));
        assertEquals(link, tweet.getData().getQueryParameter("url"));

        // no Facebook app: the SDK's own share dialog, in its activity, with the link
        share(host, "Facebook");
        assertTrue(host.describe(), host.settle(() -> host.reached(FacebookActivity.class), 5000));
        Bundle args = host.current().getIntent().getBundleExtra("com.facebook.platform.protocol.METHOD_ARGS");
        assertEquals(link, args.getBundle("params").getString("link"));
        host.current().onBackPressed();
        assertTrue(host.describe(), host.settle(() -> host.reached(ContentDetailActivity.class), 5000));
    }

    /** The details' share button, then the share dialog's row for the target. */
    private static void share(Host host, String target) {
        Host.tap(host.current().findViewById(R.id.toolbar_share));
        assertTrue(host.describe(), host.settle(() -> Host.dialogs(host.current()).stream().anyMatch(d -> d instanceof SocialShareDialog), 5000));
        DialogFragment dialog = Host.dialogs(host.current()).stream().filter(d -> d instanceof SocialShareDialog).findFirst().get();
        View row = ArtistDetailWithBackendTest.withText(dialog.getDialog().getWindow().getDecorView(), target);
        while (!(row instanceof SocialShareDialog.ShareView))
            row = (View) row.getParent();
        Host.tap(row);
    }
}
