package com.alroto.handheld;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import app.activation.UserDataManager;
import app.content.UserProfile;
import app.dialogs.CreatePinDialog;
import app.dialogs.ForgotPinDialog;

import backend.Backend;
import backend.Host;
import backend.Profiles;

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
 * Job 23 with the backend replacement, signed in from the launcher: the profile's parental
 * controls (ProfileActivity's parental-control mode, as the screen's own profile list opens it)
 * show the replacement's rating systems and ratings; allowing up to a rating and saving asks for a
 * new PIN the first time, then the replacement keeps the limit and the PIN. With a PIN, a wrong
 * one is refused (nothing stored, the app asks again) and the right one saves.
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
            ((EditText) dialog.findViewById(boxes[i])).setText(pin.substring(i, i + 1));
    }

    /** Signed in, the profile's parental controls (ProfileActivity's parental-control mode) with its ratings shown. */
    private ProfileActivity open(Host host) {
        LandingActivity landing = PurchaseWithBackendTest.signIn(host, email, "secret1");
        assertTrue(host.describe(), host.settle(() -> UserDataManager.getInstance().getSelectedProfile() != null, 10000));
        UserProfile profile = UserDataManager.getInstance().getSelectedProfile();
        ProfileActivity.launchMe(landing, ProfileActivity.MODE_PARENTAL_CONTROL, profile, landing.getNavigator());
        assertTrue(host.describe(), host.settle(() -> host.reached(ProfileActivity.class) && rating((ProfileActivity) host.current(), "NC-17") != null, 10000));
        ProfileActivity screen = (ProfileActivity) host.current();
        List<String> texts = Host.visibleTexts(screen.getWindow().getDecorView());
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList(email, "Movies", "TV", "G", "PG", "PG-13", "R", "NC-17")));
        return screen;
    }

    /** Taps the rating's row, then "Save changes". */
    private static void allowUpTo(ProfileActivity screen, String name) {
        rating(screen, name).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        screen.findViewById(R.id.btn_save_changes).performClick();
    }

    @Test
    public void firstSaveCreatesThePinAndStoresTheRatingLimit() {
        backend.createAccount(email, "secret1");
        Host host = new Host();
        ProfileActivity screen = open(host);
        Profiles.Profile stored = Profiles.of(backend.accounts.get(email)).get(0);

        // no PIN yet: saving asks for a new one, then the limit is kept with it
        allowUpTo(screen, "R");
        assertTrue(host.describe(), host.settle(() -> shown(screen, CreatePinDialog.class) != null, 5000));
        Dialog create = shown(screen, CreatePinDialog.class).getDialog();
        typePin(create, "1234");
        create.findViewById(R.id.submitPin).performClick();
        assertTrue(backend.received().toString(), host.settle(() -> stored.enabledRatings.contains("R"), 10000));
        assertEquals("1234", Profiles.pin(backend.accounts.get(email)));
        assertEquals(Arrays.asList("G", "PG", "PG-13", "R"), stored.enabledRatings);
    }

    @Test
    public void aWrongPinIsRefusedAndTheRightOneSaves() {
        backend.createAccount(email, "secret1");
        // the account's PIN was made on another device
        backend.accounts.get(email).data.put("parentalPin", "1234");
        Host host = new Host();
        ProfileActivity screen = open(host);
        Profiles.Profile stored = Profiles.of(backend.accounts.get(email)).get(0);

        allowUpTo(screen, "PG-13");
        assertTrue(host.describe(), host.settle(() -> shown(screen, ForgotPinDialog.class) != null, 5000));
        DialogFragment first = shown(screen, ForgotPinDialog.class);
        typePin(first.getDialog(), "9999");
        // refused: nothing stored, and the app asks for the PIN again
        assertTrue(host.describe(), host.settle(() -> shown(screen, ForgotPinDialog.class) != null
                && shown(screen, ForgotPinDialog.class) != first, 10000));
        assertTrue(backend.received().toString(), backend.saw("PUT /api/v1/user/parentalcontrols"));
        assertTrue(stored.enabledRatings.toString(), stored.enabledRatings.isEmpty());
        Dialog again = shown(screen, ForgotPinDialog.class).getDialog();

        typePin(again, "1234");
        assertTrue(backend.received().toString(), host.settle(() -> !stored.enabledRatings.isEmpty(), 10000));
        assertEquals(Arrays.asList("G", "PG", "PG-13"), stored.enabledRatings);
    }
}
