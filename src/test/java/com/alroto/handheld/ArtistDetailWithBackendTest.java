/*
 * Opens a title's details from the browse rows, taps a cast member's name, and checks the artist
 * page the replacement serves. The artist's credited titles must appear, two uncredited titles
 * must not, and the catalog artists request must have been made. It then checks the More info
 * label in full and that the button reveals the bio. Finally it checks that the toolbar's back
 * button first hides the bio and then returns to the details. withText finds the name to tap by
 * its visible text.
 */
package com.alroto.handheld;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import backend.Backend;
import backend.Host;

import com.alroto.starzplay.android.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;

/**
 * Job 15 with the backend replacement: on a title's details a cast card opens the artist's page
 * with the filmography the replacement credits to the artist, and "more info" shows the bio.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h2400dp")
public class ArtistDetailWithBackendTest {
    private final Backend backend = Backend.get();

    @After
    public void forget() {
        // Reuses the browse test's cleanup so the next test does not begin from the catalog state
        // this one loaded.
        BrowseWithBackendTest.forgetCatalogState();
    }

    @Test
    public void castCardOpensTheArtistsFilmographyAndBio() {
        Host host = new Host();
        LandingActivity landing = BrowseWithBackendTest.browse(host);
        Host.tap(BrowseWithBackendTest.cardTitled(landing.findViewById(R.id.rowList), "Paper Comets"));
        // The details count as ready only once the cast name is visible; tapping earlier would
        // find no matching view.
        assertTrue(host.describe(), host.settle(() -> host.reached(ContentDetailActivity.class)
                && Host.visibleTexts(host.current().getWindow().getDecorView()).contains("Mara Quill"), 15000));
        Host.tap(withText(host.current().getWindow().getDecorView(), "Mara Quill"));
        assertTrue(host.describe(), host.settle(() -> host.reached(ArtistDetailActivity.class)
                && Host.visibleTexts(host.current().getWindow().getDecorView()).contains("Northern Line"), 10000));
        List<String> page = Host.visibleTexts(host.current().getWindow().getDecorView());
        for (String title : new String[] {"Mara Quill", "Harbor Lights", "Paper Comets", "Northern Line"})
            assertTrue(title + " in " + page, page.contains(title));
        // Both absent titles must be missing, which catches a filmography that lists catalog
        // titles not credited to this artist.
        assertTrue(page.toString(), !page.contains("Iron Orchard") && !page.contains("Silent Tide"));
        assertTrue(backend.received().toString(), backend.saw("GET /catalog/artists?"));
        WelcomeActivityTest.assertTopBar(host.current(), "Cast & crew", true, false, host.current().findViewById(R.id.main));

        // the more-info button has its words, whole (it read "...")
        TextView more = host.current().findViewById(R.id.more_info_btn);
        assertEquals("More info", more.getText().toString());
        ScreensReadWithBackendTest.assertWhole(more);
        Host.tap(more);
        String bio = "Mara Quill grew up on the coast and began acting in harbour theatre before her first film role.";
        assertTrue(host.describe(), host.settle(() -> Host.visibleTexts(host.current().getWindow().getDecorView()).contains(bio), 5000));
        // the bar's back closes the bio, then leaves for the title's details
        Host.tap(host.current().findViewById(R.id.toolbar_back_button));
        // Waiting for the bio to disappear before the second press keeps the two presses from
        // landing on the same screen state.
        assertTrue(host.describe(), host.settle(() -> !Host.visibleTexts(host.current().getWindow().getDecorView()).contains(bio), 5000));
        Host.tap(host.current().findViewById(R.id.toolbar_back_button));
        assertTrue(host.describe(), host.settle(() -> host.reached(ContentDetailActivity.class), 5000));
    }

    /**
     * Depth-first search in child order for the first TextView whose whole text equals text.
     * Returns null when nothing matches.
     */
    static View withText(View v, String text) {
        // A view that is not VISIBLE is skipped together with its whole subtree, so text inside
        // hidden or gone containers is never returned.
        if (v.getVisibility() != View.VISIBLE)
            return null;
        // String.equals on the full text means a partial, truncated or differently cased label
        // does not match.
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString()))
            return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = withText(((ViewGroup) v).getChildAt(i), text);
                if (f != null)
                    return f;
            }
        return null;
    }
}
