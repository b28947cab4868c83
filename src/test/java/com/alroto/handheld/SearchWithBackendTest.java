package com.alroto.handheld;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import backend.Backend;
import backend.Host;

import com.alroto.handheld.ui.view.RecentSearchView;
import com.alroto.starzplay.android.R;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Job 13 with the backend replacement, signed out: the Search tab sends the typed text to the
 * catalogue search and shows what it returns; a text that matches nothing shows the app's empty
 * state; a recent search (a result opened before) opens the title it names.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h2400dp")
public class SearchWithBackendTest {
    @After
    public void forgetCatalog() {
        BrowseWithBackendTest.forgetCatalogState();
    }

    @Test
    public void typedQueryShowsTheMatchingTitlesAndNoMatchShowsTheEmptyState() {
        Backend backend = Backend.get();
        Host host = new Host();
        LandingActivity landing = searchTab(host);

        Host.type((EditText) landing.findViewById(R.id.search_edit_text), "li");
        List<String> expected = matching("li");
        host.settle(() -> BrowseWithBackendTest.cardTitles(rows(landing)).size() == expected.size(), 10000);
        assertEquals(expected, BrowseWithBackendTest.cardTitles(rows(landing)));
        assertTrue(Host.visibleTexts(rows(landing)).toString(), Host.visibleTexts(rows(landing)).contains("2 results for “li”"));
        assertTrue(backend.received().toString(), backend.saw("GET /catalog/content?") && backend.received().toString().contains("searchString=li"));

        Host.type((EditText) landing.findViewById(R.id.search_edit_text), "zzqq");
        String empty = landing.getString(R.string.search_no_results);
        host.settle(() -> Host.visibleTexts(rows(landing)).contains(empty), 10000);
        assertTrue(Host.visibleTexts(rows(landing)).toString(), Host.visibleTexts(rows(landing)).contains(empty));
        assertTrue(BrowseWithBackendTest.cardTitles(rows(landing)).isEmpty());
        // a second text that matches nothing shows the empty state once (the reused
        // view added its text again on each bind)
        Host.type((EditText) landing.findViewById(R.id.search_edit_text), "qqzz");
        host.settle(() -> backend.received().toString().contains("searchString=qqzz"), 10000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(Host.visibleTexts(rows(landing)).toString(), 1, Collections.frequency(Host.visibleTexts(rows(landing)), empty));
    }

    // the recent search's exact-match branch ran at a state its search never reaches, so the
    // other branch put the text back into the field and listed the results
    @Test
    public void aRecentSearchOpensTheTitleItNames() {
        Backend backend = Backend.get();
        Host host = new Host();
        LandingActivity landing = searchTab(host);
        Host.type((EditText) landing.findViewById(R.id.search_edit_text), "Iron");
        assertTrue(host.describe() + backend.received(), host.settle(() -> BrowseWithBackendTest.cardTitled(rows(landing), "Iron Orchard") != null, 10000));
        // a result's details, then back: the title is kept as a recent search
        Host.tap(BrowseWithBackendTest.cardTitled(rows(landing), "Iron Orchard"));
        assertTrue(host.describe(), host.settle(() -> host.reached(ContentDetailActivity.class), 10000));
        host.current().onBackPressed();
        assertTrue(host.describe(), host.settle(() -> host.reached(LandingActivity.class), 5000));
        Host.type((EditText) landing.findViewById(R.id.search_edit_text), "");
        assertTrue(host.describe(), host.settle(() -> recent(rows(landing), "Iron Orchard") != null, 5000));
        // its delete button has its word
        View delete = ((View) recent(rows(landing), "Iron Orchard").getParent()).findViewById(R.id.delete);
        assertEquals(List.of("Delete"), Host.visibleTexts(delete));

        Host.tap(recent(rows(landing), "Iron Orchard"));
        assertTrue(host.describe(), host.settle(() -> host.reached(ContentDetailActivity.class)
                && Host.visibleTexts(host.current().getWindow().getDecorView()).contains("Two rival growers race to save their orchards before the frost."), 10000));
        assertEquals(host.describe(), 2, host.started.stream().filter(c -> c.get() instanceof ContentDetailActivity).count());
        assertTrue(backend.received().toString(), backend.received().toString().contains("searchString=Iron+Orchard"));
    }

    /** From the launcher, Welcome's "Browse", then Landing's Search tab. */
    private static LandingActivity searchTab(Host host) {
        LandingActivity landing = BrowseWithBackendTest.browse(host);
        Host.tap(landing.findViewById(R.id.action_search));
        assertTrue(host.describe(), host.settle(() -> landing.findViewById(R.id.search_edit_text) != null, 10000));
        return landing;
    }

    /** The recent-search row's text for the query, under the page's rows. */
    private static View recent(View v, String query) {
        if (v instanceof RecentSearchView)
            return ArtistDetailWithBackendTest.withText(v, query);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = recent(((ViewGroup) v).getChildAt(i), query);
                if (found != null)
                    return found;
            }
        return null;
    }

    private static View rows(LandingActivity landing) {
        return landing.findViewById(R.id.container).findViewById(R.id.rowList);
    }

    /** The top-level titles of the replacement's catalogue whose title holds the text, by popularity. */
    private static List<String> matching(String text) {
        List<JsonObject> found = new ArrayList<>();
        for (JsonElement e : Backend.get().section("catalog").getAsJsonArray("titles"))
            if (e.getAsJsonObject().get("title").getAsString().toLowerCase(Locale.ROOT).contains(text))
                found.add(e.getAsJsonObject());
        found.sort((a, b) -> b.get("popularity").getAsInt() - a.get("popularity").getAsInt());
        List<String> titles = new ArrayList<>();
        for (JsonObject t : found)
            titles.add(t.get("title").getAsString());
        return titles;
    }
}
