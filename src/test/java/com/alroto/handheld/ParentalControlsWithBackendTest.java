package com.alroto.handheld;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import app.dialogs.CreatePinDialog;
import app.dialogs.ForgotPinDialog;

import backend.Backend;
import backend.Host;
import backend.Profiles;

import com.alroto.android.starzcommon.operationhelper.OperationViewModel;
import com.alroto.android.starzcommon.operationhelper.ProfilePinOperation;
import com.alroto.android.starzcommon.util.AppUtil;
import com.alroto.handheld.ui.ParentalControlsFragment;
import com.alroto.handheld.ui.SettingsAdapter2;
import com.alroto.starzplay.android.R;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Job 23 with the backend replacement, signed in from the launcher: More's "Parental controls"
 * lists the account's profiles and a profile's "Parental control" button opens its controls
 * (ProfileActivity's parental-control mode), with the replacement's rating systems and ratings,
 * none locked for a new profile; locking a rating (with those above it) and saving asks for a new
 * PIN the first time, then the replacement keeps the limit and the PIN, the ratings above the limit
 * show locks, and the next save asks for that PIN. With a PIN, a wrong one is refused
 * (nothing stored, the app asks again) and the right one saves.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h2400dp")
public class ParentalControlsWithBackendTest {
    private final Backend backend = Backend.get();
    private final String email = "parental-" + UUID.randomUUID() + "@example.com";

    @After
    public void signOut() {
        ProfileWithBackendTest.signOutAndForget();
    }

    /** The rating row of the shown list with this rating's name. */
    private static View rating(ProfileActivity activity, String name) {
        ViewGroup list = activity.findViewById(R.id.parental_controls_list);
        for (int i = 0; list != null && i < list.getChildCount(); i++) {
            TextView label = list.getChildAt(i).findViewById(R.id.rating_name);
            if (label != null && name.contentEquals(label.getText()))
                return list.getChildAt(i).findViewById(R.id.parental_control_row_layout);
        }
        return null;
    }

    private static DialogFragment shown(ProfileActivity activity, Class<?> type) {
        for (DialogFragment d : Host.dialogs(activity))
            if (type.isInstance(d) && d.getDialog() != null && d.getDialog().isShowing())
                return d;
        return null;
    }

    static void typePin(Dialog dialog, String pin) {
        int[] boxes = {R.id.pin_digit_1, R.id.pin_digit_2, R.id.pin_digit_3, R.id.pin_digit_4};
        for (int i = 0; i < 4; i++)
            Host.type(dialog.findViewById(boxes[i]), pin.substring(i, i + 1));
    }

    /**
     * Signed in, More's "Parental controls" lists the profiles; the account's profile's button opens
     * its parental controls (ProfileActivity's parental-control mode) with its ratings shown.
     */
    private ProfileActivity open(Host host) {
        LandingActivity landing = PurchaseWithBackendTest.signIn(host, email, "secret1");
        Host.tap(moreRow(host, 110));
        // its list built from the profiles read (a row of a list still being rebuilt is replaced, and a tap on it is lost)
        assertTrue(host.describe(), host.settle(() -> host.reached(MiscActivity.class) && controls((MiscActivity) host.current()) != null
                && controls((MiscActivity) host.current()).viewModel.isIdle() && button(host.current(), email) != null, 10000));
        Host.tap(button(host.current(), email));
        // its rows built from the limits read (a row of a list still being built is replaced: a full run under load once saved PG for PG-13)
        assertTrue(host.describe(), host.settle(() -> host.reached(ProfileActivity.class) && controls((ProfileActivity) host.current()) != null
                && controls((ProfileActivity) host.current()).viewModel.isIdle() && rating((ProfileActivity) host.current(), "NC-17") != null, 10000));
        ProfileActivity screen = (ProfileActivity) host.current();
        List<String> texts = Host.visibleTexts(screen.getWindow().getDecorView());
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList(email, "Movies", "TV", "G", "PG", "PG-13", "R", "NC-17")));
        WelcomeActivityTest.assertTopBar(screen, "Parental controls", true, false, screen.findViewById(R.id.fragment_container));
        return screen;
    }

    /** Landing's More tab, tapped: the row of its menu item with this id, once the menu shows it. */
    static View moreRow(Host host, int id) {
        Host.tap(host.current().findViewById(R.id.action_more));
        View[] row = new View[1];
        boolean shown = host.settle(() -> {
            // a frame passes, in which the menu lays out its rows
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            ListView menu = host.current().findViewById(R.id.main_settings_list);
            for (int i = 0; menu != null && i < menu.getAdapter().getCount(); i++)
                if (menu.getAdapter().getItem(i) instanceof SettingsAdapter2.SettingsItem
                        && ((SettingsAdapter2.SettingsItem) menu.getAdapter().getItem(i)).id == id) {
                    row[0] = menu.getChildAt(i - menu.getFirstVisiblePosition());
                    // a row scrolled out of the list is scrolled back, as the user would
                    if (row[0] == null)
                        menu.setSelection(i);
                }
            return row[0] != null;
        }, 10000);
        assertTrue("no More item " + id + ": " + host.describe(), shown);
        return row[0];
    }

    /** The screen's parental controls (the profiles' list, or one profile's limits), or null. */
    private static ParentalControlsFragment controls(androidx.fragment.app.FragmentActivity activity) {
        return AppUtil.findFragmentOfType(activity, ParentalControlsFragment.class);
    }

    /** The "Parental control" button of the profile list's row with this name. */
    private static View button(Activity activity, String name) {
        RecyclerView list = activity.findViewById(R.id.profiles_list);
        for (int i = 0; list != null && i < list.getChildCount(); i++) {
            TextView label = list.getChildAt(i).findViewById(R.id.profile_name);
            if (label != null && name.contentEquals(label.getText()))
                return list.getChildAt(i).findViewById(R.id.edit_parental_controls_btn);
        }
        return null;
    }

    /** The shown ratings with a lock (not allowed). */
    private static List<String> locked(ProfileActivity screen) {
        ViewGroup list = screen.findViewById(R.id.parental_controls_list);
        List<String> out = new java.util.ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++)
            if (list.getChildAt(i).findViewById(R.id.rating_lock).isShown())
                out.add(((TextView) list.getChildAt(i).findViewById(R.id.rating_name)).getText().toString());
        return out;
    }

    /** Taps the rating's row (an allowed one is locked with those above it, a locked one allowed with those below), then "Save changes". */
    private static void tapAndSave(ProfileActivity screen, String name) {
        Host.tap(rating(screen, name));
        Host.tap(screen.findViewById(R.id.btn_save_changes));
    }

    /** These movie ratings and every TV rating (TV has no limit), in the order the controls send them. */
    private static List<String> allowed(String... movies) {
        List<String> out = new java.util.ArrayList<>(Arrays.asList(movies));
        out.addAll(Arrays.asList("TV-Y", "TV-G", "TV-PG", "TV-14", "TV-MA"));
        return out;
    }

    @Test
    public void firstSaveCreatesThePinAndStoresTheRatingLimit() {
        backend.createAccount(email, "secret1");
        Host host = new Host();
        ProfileActivity screen = open(host);
        Profiles.Profile stored = Profiles.of(backend.accounts.get(email)).get(0);
        // a new profile has no limit: no rating is locked, Movies' nor TV's
        assertEquals(List.of(), locked(screen));
        Host.tap(screen.findViewById(R.id.television_btn));
        assertTrue(host.describe(), host.settle(() -> rating(screen, "TV-MA") != null, 5000));
        assertEquals(List.of(), locked(screen));
        Host.tap(screen.findViewById(R.id.movies_btn));
        assertTrue(host.describe(), host.settle(() -> rating(screen, "NC-17") != null, 5000));

        // no PIN yet: saving asks for a new one, then the limit (up to R) is kept with it
        tapAndSave(screen, "NC-17");
        assertTrue(host.describe(), host.settle(() -> shown(screen, CreatePinDialog.class) != null, 5000));
        Dialog create = shown(screen, CreatePinDialog.class).getDialog();
        typePin(create, "1234");
        Host.tap(create.findViewById(R.id.submitPin));
        assertTrue(backend.received().toString(), host.settle(() -> stored.enabledRatings.contains("R"), 10000));
        assertEquals("1234", Profiles.pin(backend.accounts.get(email)));
        assertEquals(allowed("G", "PG", "PG-13", "R"), stored.enabledRatings);

        // the PIN once made: once the save is done (its operation back to idle; the dialog's dismissal
        // already hid the wait), the next save asks for it, not for a new one
        ParentalControlsFragment controls = controls(screen);
        assertTrue(host.describe(), host.settle(() -> shown(screen, CreatePinDialog.class) == null
                && !screen.findViewById(R.id.wait_layout).isShown() && OperationViewModel.getOperation(controls, ProfilePinOperation.class) == null, 5000));
        // the list shows its ratings again once the saved limits are read back and its rows are built
        // from them (a row of the list before that is replaced, and a tap on it is lost)
        assertTrue(host.describe(), host.settle(() -> controls.viewModel.isIdle() && rating(screen, "NC-17") != null && rating(screen, "NC-17").isShown(), 5000));
        // the rating above the limit is locked
        assertEquals(List.of("NC-17"), locked(screen));
        tapAndSave(screen, "NC-17");
        assertTrue(host.describe(), host.settle(() -> shown(screen, ForgotPinDialog.class) != null, 5000));
        assertTrue(host.describe(), shown(screen, CreatePinDialog.class) == null);
        typePin(shown(screen, ForgotPinDialog.class).getDialog(), "1234");
        assertTrue(backend.received().toString(), host.settle(() -> stored.enabledRatings.contains("NC-17"), 10000));
        assertEquals(allowed("G", "PG", "PG-13", "R", "NC-17"), stored.enabledRatings);
    }

    @Test
    public void aWrongPinIsRefusedAndTheRightOneSaves() {
        backend.createAccount(email, "secret1");
        // the account's PIN was made on another device
        backend.accounts.get(email).data.put("parentalPin", "1234");
        Host host = new Host();
        ProfileActivity screen = open(host);
        Profiles.Profile stored = Profiles.of(backend.accounts.get(email)).get(0);

        tapAndSave(screen, "R");
        assertTrue(host.describe(), host.settle(() -> shown(screen, ForgotPinDialog.class) != null, 5000));
        DialogFragment first = shown(screen, ForgotPinDialog.class);
        // the prompt's card stands in the middle of its overlay, which covers the screen
        View prompt = first.getDialog().getWindow().getDecorView();
        ScreensReadWithBackendTest.assertCardNotPage(prompt);
        assertEquals(screen.getWindow().getDecorView().getHeight(), prompt.getHeight());
        List<String> firstTexts = Host.visibleTexts(first.getDialog().getWindow().getDecorView());
        typePin(first.getDialog(), "9999");
        // refused: nothing stored, and the app asks for the PIN again
        assertTrue(host.describe(), host.settle(() -> shown(screen, ForgotPinDialog.class) != null
                && shown(screen, ForgotPinDialog.class) != first, 10000));
        assertTrue(backend.received().toString(), backend.saw("PUT /api/v1/user/parentalcontrols"));
        assertTrue(stored.enabledRatings.toString(), stored.enabledRatings.isEmpty());
        Dialog again = shown(screen, ForgotPinDialog.class).getDialog();
        // the prompt asked again says the PIN was wrong; the first did not
        assertTrue(Host.visibleTexts(again.getWindow().getDecorView()).contains(screen.getString(R.string.wrong_pin_try_again)));
        assertFalse(firstTexts.toString(), firstTexts.contains(screen.getString(R.string.wrong_pin_try_again)));
        typePin(again, "1234");
        assertTrue(backend.received().toString(), host.settle(() -> !stored.enabledRatings.isEmpty(), 10000));
        assertEquals(allowed("G", "PG", "PG-13"), stored.enabledRatings);
        // the bar's back leaves the controls for the profiles' list
        Host.tap(screen.findViewById(R.id.toolbar_back_button));
        assertTrue(host.describe(), host.settle(() -> host.reached(MiscActivity.class), 5000));
    }
}
