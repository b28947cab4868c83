package com.alroto.handheld;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.DialogFragment;

import app.activation.HomeFeeds;
import app.content.ContentBlock;
import app.content.ContentCache;
import backend.Backend;
import backend.Host;

import com.alroto.handheld.dialog.ContentSelectDialog;
import com.alroto.handheld.dialog.SocialShareDialog;
import com.alroto.handheld.ui.EditorialDetailFragment;
import com.alroto.handheld.ui.SortableContentFragment;
import com.alroto.handheld.ui.ViewAllFragment;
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
import java.util.List;

/**
 * Jobs 10 and 12 with the backend replacement, signed out: Welcome, "Browse", then the landing
 * page's Home, Movies and Series tabs show the rows and cards of the replacement's catalogue; a
 * card opens the title's details; "view all" lists every item of a row, narrowed by the filter
 * drawer and sorted by each tab of its sort strip, its list rows line up and a filter that leaves
 * nothing shows the empty state apart from the strip; an editorial row opens its collection.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h2400dp")
public class BrowseWithBackendTest {
    /** SortableContentFragment's sort by title (the "A-Z" tab). */
    private static final int A_Z = 100;
    /** Its sort by release, latest first (the "Release Year" tab). */
    private static final int RELEASE_YEAR = 120;

    @After
    public void forgetCatalog() {
        forgetCatalogState();
    }

    @Test
    public void tabsShowTheCatalogueRowsAndACardOpensItsDetails() {
        Backend backend = Backend.get();
        Host host = new Host();
        LandingActivity landing = browse(host);

        List<String> home = Host.visibleTexts(landing.findViewById(R.id.rowList));
        for (String row : new String[] {"New Releases", "Family Night", "Series"})
            assertTrue(row + " in " + home, home.contains(row));
        for (String title : titles("home", 3))
            assertTrue(title + " in " + home, home.contains(title));
        assertTrue(backend.received().toString(), backend.saw("GET /images//US/contentId/1004/"));
        // Home's page view goes to the recommender's analytics as a post (it was sent
        // as a DELETE, with no body)
        assertTrue(backend.received().toString(), host.settle(() -> backend.received().stream()
                .anyMatch(r -> r.startsWith("POST ") && r.contains("/analytics")), 10000));
        // the editorial row's band shows the block's own background
        assertTrue(host.settle(() -> find(landing.findViewById(R.id.rowList), R.id.background) instanceof android.widget.ImageView
                && ((android.widget.ImageView) find(landing.findViewById(R.id.rowList), R.id.background)).getDrawable() != null, 5000));

        Host.tap(landing.findViewById(R.id.action_movies));
        host.settle(() -> Host.visibleTexts(landing.findViewById(R.id.rowList)).contains("All Movies"), 10000);
        List<String> movies = Host.visibleTexts(landing.findViewById(R.id.rowList));
        for (String title : titles("movies", 3))
            assertTrue(title + " in " + movies, movies.contains(title));
        assertFalse(movies.toString(), movies.contains("Northern Line"));

        Host.tap(landing.findViewById(R.id.action_series));
        host.settle(() -> Host.visibleTexts(landing.findViewById(R.id.rowList)).contains("All Series"), 10000);
        View card = cardTitled(landing.findViewById(R.id.rowList), "Northern Line");
        assertNotNull(Host.visibleTexts(landing.findViewById(R.id.rowList)).toString(), card);
        Host.tap(card);
        assertTrue(host.describe(), host.settle(() -> host.reached(ContentDetailActivity.class), 10000));
        assertTrue(backend.saw("GET /catalog/blocks?lang=en&page=series"));
    }

    @Test
    public void viewAllListsEveryItemOfTheRowSortedAndFiltered() {
        Host host = new Host();
        LandingActivity landing = browse(host);
        View rowList = landing.findViewById(R.id.rowList);

        // the row shows three cards (the partner property's swimlane length) and "View All"
        Host.tap(find(rowList, R.id.view_all_button));
        host.settle(() -> fragment(landing, ViewAllFragment.class) != null
                && Host.visibleTexts(fragment(landing, ViewAllFragment.class).getView()).contains("Silent Tide"), 10000);
        ViewAllFragment viewAll = fragment(landing, ViewAllFragment.class);
        // the A-Z tab (selected) holds every item of the row, by title
        assertEquals(List.of("Harbor Lights", "Iron Orchard", "Northern Line", "Silent Tide"), cardTitles(page(viewAll, A_Z)));

        // the filter drawer: released 2020 or later leaves out the 2019 title
        Host.tap(find(viewAll.getView(), R.id.view_all_filter_button));
        frames(landing);
        assertTrue(((DrawerLayout) landing.findViewById(R.id.drawer_layout)).isDrawerOpen(android.view.Gravity.END));
        Host.tap(landing.findViewById(R.id.ry_2020_toggle).findViewById(R.id.filter_container));
        Host.tap(landing.findViewById(R.id.done));
        frames(landing);
        host.settle(() -> !cardTitles(page(viewAll, A_Z)).contains("Harbor Lights"), 5000);
        assertEquals(List.of("Iron Orchard", "Northern Line", "Silent Tide"), cardTitles(page(viewAll, A_Z)));

        // the sort strip shows its tabs; the "Release Year" one holds the same items, latest first
        // (the series by its latest season's year, 2021, as the 2021 film, then by title the
        // other way round)
        com.google.android.material.tabs.TabLayout tabs = viewAll.getView().findViewById(R.id.gridTabs);
        assertTrue(tabs.isShown() && tabs.getWidth() > 0);
        assertEquals(landing.getString(R.string.release_year), tabs.getTabAt(2).getText().toString());
        List<String> latestFirst = List.of("Silent Tide", "Northern Line", "Iron Orchard");
        host.settle(() -> latestFirst.equals(cardTitles(page(viewAll, RELEASE_YEAR))), 5000);
        assertEquals(latestFirst, cardTitles(page(viewAll, RELEASE_YEAR)));

        // "List": a row for each title, all at the same start (they stood left, centre, right in turn)
        Host.tap(viewAll.getView().findViewById(R.id.view_all_list_button));
        host.settle(() -> rows(page(viewAll, A_Z)).size() == 3, 5000);
        assertEquals(3, rows(page(viewAll, A_Z)).size());
        java.util.Set<Integer> starts = new java.util.TreeSet<>();
        for (View row : rows(page(viewAll, A_Z))) {
            int[] at = new int[2];
            row.findViewById(R.id.card_image).getLocationOnScreen(at);
            starts.add(at[0]);
        }
        assertEquals("the rows' starts " + starts, 1, starts.size());
        // each row's title whole on its image (it ran off it), the rows' words in one column, 16 dp from the image
        java.util.Set<Integer> words = new java.util.TreeSet<>();
        for (View row : rows(page(viewAll, A_Z))) {
            View image = row.findViewById(R.id.card_image), column = (View) row.findViewById(R.id.info_item_title).getParent();
            android.widget.TextView title = row.findViewById(R.id.card_image_title);
            ScreensReadWithBackendTest.assertWhole(title);
            int[] on = new int[2], at = new int[2], from = new int[2];
            image.getLocationOnScreen(on);
            title.getLocationOnScreen(at);
            column.getLocationOnScreen(from);
            assertTrue(title.getText() + " on its image", at[0] >= on[0] && at[0] + title.getWidth() <= on[0] + image.getWidth());
            assertTrue(title.getText() + "'s words apart", from[0] >= on[0] + image.getWidth() + 16 * landing.getResources().getDisplayMetrics().density);
            words.add(from[0]);
        }
        assertEquals("the rows' words start at " + words, 1, words.size());
        // a series' row counts the seasons it holds: none known from the list ("2021 Seasons" was its latest
        // year), two once its details have read them, as soon as the list shows again (it kept "2020" until
        // Grid then List rebuilt it)
        assertEquals("2020", seriesDetails(viewAll));
        Host.tap(rows(page(viewAll, A_Z)).stream().filter(r -> Host.visibleTexts(r).contains("Northern Line")).findFirst().get());
        assertTrue(host.describe(), host.settle(() -> host.reached(ContentDetailActivity.class), 10000));
        host.settle(() -> Host.visibleTexts(host.current().getWindow().getDecorView()).contains("Season 2"), 10000);
        host.current().onBackPressed();
        assertTrue(host.describe(), host.settle(() -> host.current() == landing, 10000));
        assertTrue(seriesDetails(viewAll), host.settle(() -> "2020 | 2 Seasons".equals(seriesDetails(viewAll)), 5000));

        // released before 1960: nothing, and the empty state stands apart from the sort strip
        Host.tap(find(viewAll.getView(), R.id.view_all_filter_button));
        frames(landing);
        Host.tap(landing.findViewById(R.id.ry_2020_toggle).findViewById(R.id.filter_container));
        Host.tap(landing.findViewById(R.id.ry_lt_1960_toggle).findViewById(R.id.filter_container));
        Host.tap(landing.findViewById(R.id.done));
        frames(landing);
        host.settle(() -> find(page(viewAll, A_Z), R.id.empty_layout) != null, 5000);
        android.graphics.Rect empty = new android.graphics.Rect(), strip = new android.graphics.Rect();
        assertTrue(find(page(viewAll, A_Z), R.id.empty_layout).getGlobalVisibleRect(empty)
                && viewAll.getView().findViewById(R.id.filterHeader).getGlobalVisibleRect(strip));
        assertFalse(empty + " over " + strip, android.graphics.Rect.intersects(empty, strip));
    }

    /** The details line of the series' list row. */
    private static String seriesDetails(ViewAllFragment viewAll) {
        return rows(page(viewAll, A_Z)).stream().filter(r -> Host.visibleTexts(r).contains("Northern Line")).findFirst()
                .map(row -> ((android.widget.TextView) row.findViewById(R.id.info_item_details)).getText().toString()).orElse("");
    }

    /** The list rows of a grid page. */
    private static List<View> rows(View page) {
        List<View> out = new ArrayList<>();
        ViewGroup grid = page.findViewById(R.id.gridRecycler);
        for (int i = 0; i < grid.getChildCount(); i++)
            if (grid.getChildAt(i) instanceof com.alroto.handheld.ui.view.ListCardView)
                out.add(grid.getChildAt(i));
        return out;
    }

    @Test
    public void editorialRowOpensItsCollectionAndItStaysOpen() {
        Host host = new Host();
        LandingActivity landing = browse(host);
        Host.tap(find(landing.findViewById(R.id.rowList), R.id.titleHolder));
        assertTrue(host.describe(), host.settle(() -> fragment(landing, EditorialDetailFragment.class) != null, 5000));
        // the toolbar update that opening it posts has run
        host.settle(null, 1000);
        EditorialDetailFragment editorial = fragment(landing, EditorialDetailFragment.class);
        assertNotNull(host.describe(), editorial);
        // each card's info and playlist buttons with their words
        assertEquals(List.of("Family Night", "Easy picks for everyone on the sofa.", "Paper Comets", "Info", "Playlist",
                "Harbor Lights", "Info", "Playlist"), Host.visibleTexts(editorial.getView()));
    }

    // signed out, a card's menu stayed empty (no title, description or Play) and its Close and Share did nothing:
    // its loader waited for the user's lists, which signed out may not load, to tell it they had ended
    @Test
    public void aCardsMenuSignedOutShowsTheTitleSharesAndCloses() {
        Host host = new Host();
        LandingActivity landing = browse(host);
        Host.longPress(ContinueWatchingWithBackendTest.cardInRow(landing, "New Releases", "Iron Orchard"));
        assertTrue(host.describe(), host.settle(() -> Host.dialogs(landing).stream().anyMatch(d -> d instanceof ContentSelectDialog
                && Host.visibleTexts(d.getDialog().getWindow().getDecorView()).containsAll(List.of("Iron Orchard",
                        landing.getString(R.string.play_xxx, "Iron Orchard"), "Two rival growers race to save their orchards before the frost."))), 10000));
        DialogFragment menu = Host.dialogs(landing).get(0);
        Host.tap(menu.getDialog().findViewById(R.id.share_layout));
        assertTrue(host.describe(), host.settle(() -> Host.dialogs(landing).stream().anyMatch(d -> d instanceof SocialShareDialog), 5000));
        Host.tap(Host.dialogs(landing).stream().filter(d -> d instanceof SocialShareDialog).findFirst().get().getDialog().findViewById(R.id.dialog_close));
        assertTrue(host.describe(), host.settle(() -> Host.dialogs(landing).equals(List.of(menu)), 5000));
        Host.tap(menu.getDialog().findViewById(R.id.close));
        assertTrue(host.describe(), host.settle(() -> Host.dialogs(landing).isEmpty(), 5000));
    }

    /** From the launcher to Welcome, "Browse", the device language prompt answered: Home shown. */
    public static LandingActivity browse(Host host) {
        Backend.get();
        host.launch(SplashActivity.class, Host.launcherIntent(SplashActivity.class));
        assertTrue(host.describe(), host.settle(() -> host.reached(WelcomeActivity.class), 20000));
        Host.tap(host.current().findViewById(R.id.explore_btn));
        assertTrue(host.describe(), host.settle(() -> host.reached(LandingActivity.class) && !Host.dialogs(host.current()).isEmpty(), 10000));
        LandingActivity landing = (LandingActivity) host.current();
        Host.tap(Host.dialogs(landing).get(0).getDialog().findViewById(R.id.done));
        assertTrue(host.describe(), host.settle(() -> find(landing.findViewById(R.id.rowList), R.id.card_image_title) != null, 15000));
        return landing;
    }

    /** The titles of the first cards of a page's rows in the replacement's data (or of one row). */
    static List<String> titles(String page, int perRow, String... row) {
        JsonObject catalog = Backend.get().section("catalog");
        List<String> out = new ArrayList<>();
        for (JsonElement block : catalog.getAsJsonObject("pages").getAsJsonArray(page)) {
            JsonObject b = block.getAsJsonObject();
            if (!b.has("contentIds") || row.length > 0 && !row[0].equals(b.get("title").getAsString()))
                continue;
            int n = 0;
            for (JsonElement id : b.getAsJsonArray("contentIds"))
                for (JsonElement title : catalog.getAsJsonArray("titles"))
                    if (n < perRow && title.getAsJsonObject().get("contentId").getAsString().equals(id.getAsString())) {
                        out.add(title.getAsJsonObject().get("title").getAsString());
                        n++;
                    }
        }
        return out;
    }

    /** What a test here loaded into the process-wide catalogue state is forgotten. */
    public static void forgetCatalogState() {
        ContentBlock.clearAllCaches();
        ContentCache.getInstance().entries.clear();
        HomeFeeds feeds = HomeFeeds.instance;
        for (app.activation.ActivationRequest<?, ?> feed : new app.activation.ActivationRequest<?, ?>[] {feeds.thinTop,
                feeds.homeBlock, feeds.moviesBlock, feeds.seriesBlock, feeds.searchBlock, feeds.searchResultsBlock})
            feed.clear();
    }

    /** The display draws frames (drawer animations run on them). */
    static void frames(LandingActivity activity) {
        View decor = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        for (int i = 0; i < 60; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            decor.draw(new Canvas(bitmap));
        }
    }

    static <F> F fragment(LandingActivity landing, Class<F> type) {
        for (androidx.fragment.app.Fragment f : landing.getSupportFragmentManager().getFragments())
            for (androidx.fragment.app.Fragment child : f.getChildFragmentManager().getFragments())
                if (type.isInstance(child) && child.getView() != null)
                    return type.cast(child);
        return null;
    }

    /** The grid of one sort tab (SortableContentFragment's sort mode). */
    static View page(ViewAllFragment viewAll, int sortMode) {
        for (androidx.fragment.app.Fragment f : viewAll.getChildFragmentManager().getFragments())
            if (f instanceof SortableContentFragment && ((SortableContentFragment) f).sortMode == sortMode)
                return f.getView();
        return null;
    }

    static List<String> cardTitles(View view) {
        List<String> out = new ArrayList<>();
        collect(view, R.id.card_image_title, out);
        return out;
    }

    private static void collect(View v, int id, List<String> out) {
        if (v == null || v.getVisibility() != View.VISIBLE)
            return;
        if (v.getId() == id)
            out.add(((android.widget.TextView) v).getText().toString());
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                collect(((ViewGroup) v).getChildAt(i), id, out);
    }

    static View cardTitled(View root, String title) {
        if (root instanceof com.alroto.handheld.ui.view.BaseCardView && cardTitles(root).contains(title))
            return root;
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = cardTitled(((ViewGroup) root).getChildAt(i), title);
                if (found != null)
                    return found;
            }
        return null;
    }

    static View find(View v, int id) {
        if (v == null || v.getVisibility() != View.VISIBLE)
            return null;
        if (v.getId() == id)
            return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = find(((ViewGroup) v).getChildAt(i), id);
                if (f != null)
                    return f;
            }
        return null;
    }
}
