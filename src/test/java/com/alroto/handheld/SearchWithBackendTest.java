package com.alroto.handheld;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;

import backend.Backend;
import backend.Host;

import com.alroto.starzplay.android.R;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Job 13 with the backend replacement, signed out: the Search tab sends the typed text to the
 * catalogue search and shows what it returns; a text that matches nothing shows the app's empty
 * state.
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
        LandingActivity landing = BrowseWithBackendTest.browse(host);
        landing.findViewById(R.id.action_search).performClick();
        host.settle(() -> landing.findViewById(R.id.search_edit_text) != null, 10000);

        ((EditText) landing.findViewById(R.id.search_edit_text)).setText("li");
        List<String> expected = matching("li");
        host.settle(() -> BrowseWithBackendTest.cardTitles(rows(landing)).size() == expected.size(), 10000);
        assertEquals(expected, BrowseWithBackendTest.cardTitles(rows(landing)));
        assertTrue(Host.visibleTexts(rows(landing)).toString(), Host.visibleTexts(rows(landing)).contains("2 results for “li”"));
        assertTrue(backend.received().toString(), backend.saw("GET /catalog/content?") && backend.received().toString().contains("searchString=li"));

        ((EditText) landing.findViewById(R.id.search_edit_text)).setText("zzqq");
        String empty = landing.getString(R.string.search_no_results);
        host.settle(() -> Host.visibleTexts(rows(landing)).contains(empty), 10000);
        assertTrue(Host.visibleTexts(rows(landing)).toString(), Host.visibleTexts(rows(landing)).contains(empty));
        assertTrue(BrowseWithBackendTest.cardTitles(rows(landing)).isEmpty());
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
