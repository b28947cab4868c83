package com.alroto.handheld;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;

import backend.Backend;
import backend.Host;
import backend.Library;

import com.alroto.handheld.dialog.ContentSelectDialog;
import com.alroto.starzplay.android.R;

import java.time.Duration;
import java.util.List;
import java.util.UUID;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Job 20 with the backend replacement, signed in from the launcher: a Home card's menu ("+") adds
 * the title to My List on the replacement; More's "My List" shows it from the replacement's list, and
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

    @Test
    public void addFromACardShowsInMyListAndRemoveTakesItOff() {
        backend.createAccount(email, "secret1");
        Host host = new Host();
        LandingActivity landing = PurchaseWithBackendTest.signIn(host, email, "secret1");
        assertTrue(host.describe(), host.settle(() -> ContinueWatchingWithBackendTest.cardInRow(landing, "New Releases", "Iron Orchard") != null, 15000));

        // the card's menu: its "+" puts the title on the replacement's list
        ContinueWatchingWithBackendTest.cardInRow(landing, "New Releases", "Iron Orchard").performLongClick();
        assertTrue(host.describe(), host.settle(() -> Host.dialogs(landing).stream().anyMatch(d -> d instanceof ContentSelectDialog
                && Host.visibleTexts(d.getDialog().getWindow().getDecorView()).contains(landing.getString(R.string.play_xxx, "Iron Orchard"))
                && d.getDialog().findViewById(R.id.playlist_layout).isEnabled()), 10000));
        DialogFragment select = Host.dialogs(landing).stream().filter(d -> d instanceof ContentSelectDialog).findFirst().get();
        select.getDialog().findViewById(R.id.playlist_layout).performClick();
        // the dialog's buttons deliver their clicks after the short animation time
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(backend.received().toString(), host.settle(() -> Library.wishList(backend.accounts.get(email)).containsKey("1002"), 10000));
        assertTrue(backend.received().toString(), backend.saw("PUT /api/v1/user/wishlist/1002"));
        select.getDialog().findViewById(R.id.close).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(host.describe(), host.settle(() -> Host.dialogs(landing).isEmpty(), 5000));

        // More's "My List" shows it
        int item = PurchaseWithBackendTest.moreItem(host, 103);
        assertTrue("a signed-in user has My List", item >= 0);
        ((ListView) host.current().findViewById(R.id.main_settings_list)).performItemClick(null, item, 103);
        assertTrue(host.describe(), host.settle(() -> host.reached(MiscActivity.class) && card(host.current(), "Iron Orchard") != null, 10000));
        MiscActivity myList = (MiscActivity) host.current();

        // edit mode: the card checked, "Remove" and the confirmation take it off
        myList.findViewById(R.id.toolbar_edit).performClick();
        assertTrue(host.describe(), host.settle(() -> card(myList, "Iron Orchard") != null
                && card(myList, "Iron Orchard").findViewById(R.id.edit_mode).isShown(), 5000));
        card(myList, "Iron Orchard").findViewById(R.id.edit_mode).performClick();
        myList.findViewById(R.id.delete).performClick();
        assertTrue(host.describe(), host.settle(() -> !Host.dialogs(myList).isEmpty(), 5000));
        List<String> confirm = Host.visibleTexts(Host.dialogs(myList).get(0).getDialog().getWindow().getDecorView());
        assertTrue(confirm.toString(), confirm.contains(myList.getString(R.string.remove_items, 1)));
        Host.dialogs(myList).get(0).getDialog().findViewById(R.id.positiveButton).performClick();
        // the dialog's buttons answer after the short animation time
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(host.describe(), host.settle(() -> myList.findViewById(R.id.empty_playlist).isShown(), 10000));
        assertEquals(0, Library.wishList(backend.accounts.get(email)).size());
        assertTrue(backend.received().toString(), backend.saw("DELETE /api/v1/user/wishlist/1002"));
        assertTrue(host.describe(), card(myList, "Iron Orchard") == null);
    }
}
