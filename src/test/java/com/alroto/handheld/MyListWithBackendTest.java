package com.alroto.handheld;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import androidx.fragment.app.DialogFragment;

import backend.Backend;
import backend.Host;
import backend.Library;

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
 * Job 20 with the backend replacement, signed in from the launcher: a Home card's menu (its
 * description read from the title's detail answer, across the screen) adds the title ("+") to My
 * List on the replacement; More's "My List" shows it from the replacement's list, and
 * its edit mode removes it, from the replacement and from the screen.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h2400dp")
public class MyListWithBackendTest {
    private final Backend backend = Backend.get();
    private final String email = "mylist-" + UUID.randomUUID() + "@example.com";

    @After
    public void signOut() {
        ProfileWithBackendTest.signOutAndForget();
        BrowseWithBackendTest.forgetCatalogState();
    }

    private static View card(android.app.Activity activity, String title) {
        return BrowseWithBackendTest.cardTitled(activity.findViewById(R.id.rowList), title);
    }

    /**
     * The top bar's edit button shows its word and, tapped, the edit bar: its "Select all" and the
     * selected count stand apart.
     */
    static void tapEdit(android.app.Activity screen) {
        assertEquals(List.of(screen.getString(R.string.toolbar_edit)), Host.visibleTexts(screen.findViewById(R.id.toolbar_edit)));
        Host.tap(screen.findViewById(R.id.toolbar_edit));
        View selectAll = screen.findViewById(R.id.select_all_checkbox);
        android.widget.TextView count = screen.findViewById(R.id.count_selected_viewer);
        assertTrue(count.getText() + " at " + count.getLeft() + ", select all ends at " + selectAll.getRight(), selectAll.isShown() && count.isShown()
                && count.length() > 0 && count.getLeft() - selectAll.getRight() >= 8 * screen.getResources().getDisplayMetrics().density);
    }

    @Test
    public void addFromACardShowsInMyListAndRemoveTakesItOff() {
        backend.createAccount(email, "secret1");
        Host host = new Host();
        LandingActivity landing = PurchaseWithBackendTest.signIn(host, email, "secret1");
        assertTrue(host.describe(), host.settle(() -> ContinueWatchingWithBackendTest.cardInRow(landing, "New Releases", "Iron Orchard") != null, 15000));

        // the card's menu: its "+" puts the title on the replacement's list
        backend.clearReceived();
        Host.longPress(ContinueWatchingWithBackendTest.cardInRow(landing, "New Releases", "Iron Orchard"));
        assertTrue(host.describe(), host.settle(() -> Host.dialogs(landing).stream().anyMatch(d -> d instanceof ContentSelectDialog
                && Host.visibleTexts(d.getDialog().getWindow().getDecorView()).contains(landing.getString(R.string.play_xxx, "Iron Orchard"))
                && d.getDialog().findViewById(R.id.playlist_layout).isEnabled()), 10000));
        DialogFragment select = Host.dialogs(landing).stream().filter(d -> d instanceof ContentSelectDialog).findFirst().get();
        // the title's description from its detail answer, the sheet across the screen and, unsubscribed, its lock
        assertTrue(host.describe(), host.settle(() -> Host.visibleTexts(select.getDialog().getWindow().getDecorView())
                .contains("Two rival growers race to save their orchards before the frost."), 10000));
        assertTrue(backend.received().toString(), backend.received().stream().anyMatch(r -> r.startsWith("GET /catalog/content?") && r.contains("contentIds=1002")));
        assertEquals(landing.getResources().getDisplayMetrics().widthPixels, select.getDialog().findViewById(R.id.main_content).getWidth());
        assertTrue(select.getDialog().findViewById(R.id.lock_image).isShown());
        // a title not in Continue Watching has no "Remove" row (it did nothing when tapped), one with no trailer no trailer row
        assertFalse(select.getDialog().findViewById(R.id.remove_watching_layout).isShown());
        assertFalse(select.getDialog().findViewById(R.id.play_trailer_layout).isShown());
        Host.tap(select.getDialog().findViewById(R.id.playlist_layout));
        assertTrue(backend.received().toString(), host.settle(() -> Library.wishList(backend.accounts.get(email)).containsKey("1002"), 10000));
        assertTrue(backend.received().toString(), backend.saw("PUT /api/v1/user/wishlist/1002"));
        // as a user, closed once the menu's button takes taps again: the app has the answer (closing
        // the menu before it cancels the request, and the answer that would refresh My List is dropped)
        assertTrue(host.describe(), host.settle(() -> select.getDialog().findViewById(R.id.playlist_layout).isEnabled(), 10000));
        Host.tap(select.getDialog().findViewById(R.id.close));
        assertTrue(host.describe(), host.settle(() -> Host.dialogs(landing).isEmpty(), 5000));

        // More's "My List" shows it
        // a signed-in user has My List
        PurchaseWithBackendTest.tapMoreItem(host, 103);
        assertTrue(host.describe(), host.settle(() -> host.reached(MiscActivity.class) && card(host.current(), "Iron Orchard") != null, 10000));
        MiscActivity myList = (MiscActivity) host.current();

        // edit mode: the card checked, "Remove" and the confirmation take it off
        tapEdit(myList);
        assertTrue(host.describe(), host.settle(() -> card(myList, "Iron Orchard") != null
                && card(myList, "Iron Orchard").findViewById(R.id.edit_mode).isShown(), 5000));
        Host.tap(card(myList, "Iron Orchard").findViewById(R.id.edit_mode));
        Host.tap(myList.findViewById(R.id.delete));
        assertTrue(host.describe(), host.settle(() -> !Host.dialogs(myList).isEmpty(), 5000));
        List<String> confirm = Host.visibleTexts(Host.dialogs(myList).get(0).getDialog().getWindow().getDecorView());
        assertTrue(confirm.toString(), confirm.contains(myList.getString(R.string.remove_items, 1)));
        ScreensReadWithBackendTest.assertCardNotPage(Host.dialogs(myList).get(0).getDialog().getWindow().getDecorView());
        Host.tap(Host.dialogs(myList).get(0).getDialog().findViewById(R.id.positiveButton));
        assertTrue(host.describe(), host.settle(() -> myList.findViewById(R.id.empty_playlist).isShown(), 10000));
        assertEquals(0, Library.wishList(backend.accounts.get(email)).size());
        assertTrue(backend.received().toString(), backend.saw("DELETE /api/v1/user/wishlist/1002"));
        assertTrue(host.describe(), card(myList, "Iron Orchard") == null);
    }
}
