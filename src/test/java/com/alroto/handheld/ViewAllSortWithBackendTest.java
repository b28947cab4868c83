package com.alroto.handheld;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import backend.Host;

import com.alroto.handheld.ui.PagerItemAdapter;
import com.alroto.handheld.ui.ViewAllFragment;
import com.alroto.starzplay.android.R;
import com.google.android.material.tabs.TabLayout;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

/**
 * Job 12's sort tabs with the backend replacement, signed out: "view all" of Home's first row,
 * "Popular" lists its titles by the replacement's popularity and "Release Year" by their latest
 * release year (the tabs had each other's sort). The sort strip has the page's width and each tab
 * shows whole (the strip shared its row with the Grid, List and Filter buttons, and a phone's words
 * overran it: the Grid button cut "Release Year").
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h2400dp")
public class ViewAllSortWithBackendTest {
    @After
    public void forgetCatalog() {
        BrowseWithBackendTest.forgetCatalogState();
    }

    @Test
    public void popularAndReleaseYearTabsSortByTheirOwnValues() {
        Host host = new Host();
        LandingActivity landing = BrowseWithBackendTest.browse(host);
        Host.tap(BrowseWithBackendTest.find(landing.findViewById(R.id.rowList), R.id.view_all_button));
        assertTrue(host.describe(), host.settle(() -> BrowseWithBackendTest.fragment(landing, ViewAllFragment.class) != null, 10000));
        ViewAllFragment viewAll = BrowseWithBackendTest.fragment(landing, ViewAllFragment.class);
        TabLayout tabs = viewAll.getView().findViewById(R.id.gridTabs);
        host.settle(() -> tabs.getTabAt(tabs.getTabCount() - 1).view.getWidth() > 0, 5000);
        assertEquals(viewAll.getView().getWidth(), tabs.getWidth());
        for (int i = 0; i < tabs.getTabCount(); i++) {
            Rect shown = new Rect();
            View tab = tabs.getTabAt(i).view;
            assertTrue(tabs.getTabAt(i).getText() + " shown whole", tab.getGlobalVisibleRect(shown)
                    && shown.width() == tab.getWidth() && shown.height() == tab.getHeight());
        }

        // popularity 95, 90, 80, 70
        assertEquals(List.of("Harbor Lights", "Northern Line", "Iron Orchard", "Silent Tide"), tab(host, viewAll, R.string.popular));
        // latest release year 2022, 2021, 2021 (the series' last season), 2019
        assertEquals(List.of("Silent Tide", "Northern Line", "Iron Orchard", "Harbor Lights"), tab(host, viewAll, R.string.release_year));
    }

    /**
     * The card titles of the page under the tab with this title (the pager keeps the pages beside
     * the selected A-Z tab built).
     */
    private static List<String> tab(Host host, ViewAllFragment viewAll, int title) {
        TabLayout tabs = viewAll.getView().findViewById(R.id.gridTabs);
        int position = 0;
        while (!viewAll.getString(title).contentEquals(tabs.getTabAt(position).getText()))
            position++;
        int sortMode = PagerItemAdapter.SORT_MODES[position];
        host.settle(() -> titles(BrowseWithBackendTest.page(viewAll, sortMode)).size() == 4, 5000);
        return titles(BrowseWithBackendTest.page(viewAll, sortMode));
    }

    /** The card titles of a grid in the order of its items. */
    private static List<String> titles(View page) {
        RecyclerView grid = page instanceof RecyclerView ? (RecyclerView) page : page.findViewById(R.id.gridRecycler);
        TreeMap<Integer, String> byPosition = new TreeMap<>();
        for (int i = 0; i < grid.getChildCount(); i++)
            for (String title : BrowseWithBackendTest.cardTitles(grid.getChildAt(i)))
                byPosition.put(grid.getChildAdapterPosition(grid.getChildAt(i)), title);
        return new ArrayList<>(byPosition.values());
    }
}
