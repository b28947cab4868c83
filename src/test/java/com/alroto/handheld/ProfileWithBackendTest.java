package com.alroto.handheld;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import backend.Backend;
import backend.Host;
import backend.Profiles;

import com.alroto.handheld.ui.AddToListGridFragment;
import com.alroto.handheld.ui.EditProfileFragment;
import com.alroto.handheld.ui.PickProfilesFragment;

import androidx.recyclerview.widget.RecyclerView;

import com.alroto.starzplay.android.R;

import app.activation.AuthManager;
import app.activation.UserDataManager;
import app.imageloading.PreferencesHelper;

import com.alroto.android.starzcommon.util.AppUtil;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.time.Duration;
import java.util.UUID;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Job 22 with the backend replacement, signed in from the launcher: More's profile header opens
 * the profile picker; "Manage profiles" adds profiles with a name and one of the replacement's
 * icons, a card's edit form renames one, "Done" goes back to the picker with every profile, which
 * selects one (the screen ends), and its edit form deletes it after the confirmation, each kept by
 * the replacement. An image picked on the
 * device becomes a profile's avatar, uploaded to the replacement.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h2400dp")
public class ProfileWithBackendTest {
    private final Backend backend = Backend.get();
    private final String email = "profiles-" + UUID.randomUUID() + "@example.com";
    private Host host;
    private LandingActivity landing;

    @After
    public void signOut() {
        signOutAndForget();
    }

    /** Signed out; what the signed-in run stored in the process-wide preferences (the language) is forgotten. */
    public static void signOutAndForget() {
        AuthManager.clearSessionState();
        AuthManager.getInstance().currentTask = null;
        PreferencesHelper.getPrefs(AppUtil.appContext, null).edit().clear().commit();
    }

    /**
     * The profile card (or, for null, the empty "add" slot) of the grid of the picker shown, once
     * its list is built (the grid of a picker that leaves, as "Done" ends managing, is drawn until it
     * has gone, and the picker reads its list again as it comes back: a card of a grid being built
     * again is replaced, and a tap on it is lost).
     */
    static View card(ProfileActivity activity, String name) {
        androidx.fragment.app.Fragment shown = activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        RecyclerView grid = shown instanceof PickProfilesFragment && shown.isResumed() && ((PickProfilesFragment) shown).profilesViewModel.isIdle()
                ? shown.getView().findViewById(R.id.pick_profiles_rv) : null;
        if (grid == null)
            return null;
        for (int i = 0; i < grid.getChildCount(); i++) {
            View card = grid.getChildAt(i);
            TextView title = card.findViewById(R.id.profile_name);
            if (name == null ? title.getText().length() == 0 : name.contentEquals(title.getText()))
                return card;
        }
        return null;
    }

    /** The edit form is shown and resumed. */
    static boolean editing(ProfileActivity activity) {
        androidx.fragment.app.Fragment f = activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        return f instanceof EditProfileFragment && f.isResumed();
    }

    private Profiles.Profile named(String name) {
        for (Profiles.Profile p : Profiles.of(backend.accounts.get(email)))
            if (p.name.equals(name))
                return p;
        return null;
    }

    /** Saves the edit form with the given nickname; back on the managed grid once it shows the name. */
    private void save(ProfileActivity activity, String nickname) {
        Host.type(activity.findViewById(R.id.nickname), nickname);
        Host.tap(activity.findViewById(R.id.save_btn));
        boolean shown = host.settle(() -> card(activity, nickname) != null, 10000);
        assertTrue(host.describe(), shown);
    }

    /** A new account signed in from the launcher; More's profile header opens the profile picker. */
    private ProfileActivity openPicker() {
        backend.createAccount(email, "secret1");
        host = new Host();
        landing = PurchaseWithBackendTest.signIn(host, email, "secret1");
        Host.tap(landing.findViewById(R.id.action_more));
        assertTrue(host.describe(), host.settle(() -> landing.findViewById(R.id.profile_name_container).isShown(), 10000));
        Host.tap(landing.findViewById(R.id.profile_name_container));
        assertTrue(host.describe(), host.settle(() -> host.reached(ProfileActivity.class)
                && card((ProfileActivity) host.current(), email) != null, 10000));
        return (ProfileActivity) host.current();
    }

    @Test
    public void createEditSelectAndDeleteProfiles() {
        ProfileActivity profiles = openPicker();
        View page = profiles.findViewById(R.id.fragment_container);
        WelcomeActivityTest.assertTopBar(profiles, "Who's watching?", true, false, page);

        // manage: the empty slot adds a profile, named, with the replacement's second icon
        Host.tap(profiles.findViewById(R.id.btn_manage_profiles));
        assertTrue(host.describe(), host.settle(() -> card(profiles, null) != null, 5000));
        WelcomeActivityTest.assertTopBar(profiles, "Manage profiles", true, false, page);
        Host.tap(card(profiles, null));
        assertTrue(host.describe(), host.settle(() -> editing(profiles), 5000));
        WelcomeActivityTest.assertTopBar(profiles, "Add profile", true, false, page);
        // no picture yet: the avatar shows its placeholder, a shape that stands out from the page (it drew nothing)
        View avatar = profiles.findViewById(R.id.avatar);
        assertTrue("the avatar's placeholder", avatar.isShown() && avatar.getWidth() > 0 && avatar.getBackground() instanceof android.graphics.drawable.GradientDrawable);
        int shape = ((android.graphics.drawable.GradientDrawable) avatar.getBackground()).getColor().getDefaultColor();
        assertTrue("the placeholder stands out", WelcomeActivityTest.contrast(shape, ScreensReadWithBackendTest.ground((View) avatar.getParent())) >= 3);
        Host.tap(profiles.findViewById(R.id.choose_avatar));
        assertTrue(host.describe(), host.settle(() -> profiles.findViewById(R.id.avatar_recycler) != null
                && ((RecyclerView) profiles.findViewById(R.id.avatar_recycler)).getChildCount() == 3, 5000));
        View chooser = (View) profiles.findViewById(R.id.avatar_recycler).getParent();
        ScreensReadWithBackendTest.assertReadsDown(chooser, R.id.dialog_title, R.id.dialog_text, R.id.avatar_recycler, R.id.upload_btn);
        ScreensReadWithBackendTest.assertCardReads(chooser);
        Host.tap(((RecyclerView) profiles.findViewById(R.id.avatar_recycler)).getChildAt(1));
        save(profiles, "Kids");
        assertEquals(2, Profiles.of(backend.accounts.get(email)).size());
        assertEquals(backend.base + "profiles/icons/green.png", named("Kids").iconUrl);
        // and a third one (the bar's back first leaves a form for the managed grid)
        Host.tap(card(profiles, null));
        assertTrue(host.describe(), host.settle(() -> editing(profiles), 5000));
        Host.tap(profiles.findViewById(R.id.toolbar_back_button));
        assertTrue(host.describe(), host.settle(() -> card(profiles, null) != null, 5000));
        Host.tap(card(profiles, null));
        assertTrue(host.describe(), host.settle(() -> editing(profiles), 5000));
        save(profiles, "Guest");
        assertEquals(3, Profiles.of(backend.accounts.get(email)).size());

        // a card of the managed grid opens its edit form: renamed on the replacement
        Host.tap(card(profiles, "Kids"));
        assertTrue(host.describe(), host.settle(() -> editing(profiles), 5000));
        WelcomeActivityTest.assertTopBar(profiles, "Edit profile", true, false, page);
        save(profiles, "Kiddo");
        assertNull(named("Kids"));
        assertEquals(backend.base + "profiles/icons/green.png", named("Kiddo").iconUrl);

        // "Done" goes back to the picker, which shows all three, where a card selects its profile
        // and the screen ends
        Host.tap(profiles.findViewById(R.id.btn_done));
        assertTrue(host.describe(), host.settle(() -> profiles.findViewById(R.id.btn_manage_profiles) != null
                && profiles.findViewById(R.id.btn_manage_profiles).isShown() && card(profiles, "Kiddo") != null && Host.answered(), 5000));
        assertTrue(host.describe(), card(profiles, email) != null && card(profiles, "Guest") != null);
        // the user looks at the picker a while (the device's clock) before picking
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        Host.tap(card(profiles, "Kiddo"));
        assertTrue(host.describe(), host.settle(profiles::isFinishing, 10000));
        assertEquals(named("Kiddo").id, Profiles.active(backend.accounts.get(email)).id);
        assertTrue(backend.received().toString(), backend.saw("PUT /api/v1/user/profiles/" + named("Kiddo").id + "/select"));
        // a new profile, once selected, gets the add-to-list grid over More; Skip gives the bottom
        // navigation back
        assertTrue(host.describe(), host.settle(() -> host.reached(LandingActivity.class) && AppUtil.findFragmentOfType(landing, AddToListGridFragment.class) != null
                && landing.findViewById(R.id.toolbar_skip).isShown(), 10000));
        Host.tap(landing.findViewById(R.id.toolbar_skip));
        assertTrue(host.describe(), host.settle(() -> AppUtil.findFragmentOfType(landing, AddToListGridFragment.class) == null
                && landing.findViewById(R.id.bnvBottomNav).isShown(), 5000));

        // selected again, it gets no grid: the grid shows once per new profile
        Host.tap(landing.findViewById(R.id.profile_name_container));
        assertTrue(host.describe(), host.settle(() -> host.current() != profiles && host.reached(ProfileActivity.class)
                && card((ProfileActivity) host.current(), "Kiddo") != null && Host.answered(), 10000));
        ProfileActivity picker = (ProfileActivity) host.current();
        Host.tap(card(picker, "Kiddo"));
        assertTrue(host.describe(), host.settle(() -> picker.isFinishing() && host.reached(LandingActivity.class) && Host.answered(), 10000));
        host.settle(null, 500);
        assertNull(host.describe(), AppUtil.findFragmentOfType(landing, AddToListGridFragment.class));
        assertTrue(host.describe(), landing.findViewById(R.id.bnvBottomNav).isShown());

        // deleted from its edit form, after the confirmation
        Host.tap(landing.findViewById(R.id.profile_name_container));
        assertTrue(host.describe(), host.settle(() -> host.current() != profiles && host.current() != picker && host.reached(ProfileActivity.class)
                && card((ProfileActivity) host.current(), "Kiddo") != null, 10000));
        ProfileActivity again = (ProfileActivity) host.current();
        Host.tap(again.findViewById(R.id.btn_manage_profiles));
        assertTrue(host.describe(), host.settle(() -> again.findViewById(R.id.btn_done).isShown() && card(again, "Kiddo") != null, 5000));
        Host.tap(card(again, "Kiddo"));
        assertTrue(host.describe(), host.settle(() -> editing(again), 5000));
        Host.tap(again.findViewById(R.id.delete_btn));
        assertTrue(host.describe(), host.settle(() -> !Host.dialogs(again).isEmpty(), 5000));
        Host.tap(Host.dialogs(again).get(0).getDialog().findViewById(R.id.positiveButton));
        assertTrue(host.describe(), host.settle(() -> named("Kiddo") == null, 10000));
        assertEquals(2, Profiles.of(backend.accounts.get(email)).size());
    }

    @Test
    public void uploadsAPickedImageAsTheAvatar() throws Exception {
        byte[] png;
        try (InputStream in = getClass().getResourceAsStream("picked.png")) {
            png = in.readAllBytes();
        }
        // the device's gallery holds the image
        Uri picked = Uri.parse("content://media/external/images/media/7");
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStreamSupplier(picked, () -> new ByteArrayInputStream(png));
        ProfileActivity profiles = openPicker();
        Host.tap(profiles.findViewById(R.id.btn_manage_profiles));
        assertTrue(host.describe(), host.settle(() -> profiles.findViewById(R.id.btn_done).isShown() && card(profiles, email) != null, 5000));
        Host.tap(card(profiles, email));
        assertTrue(host.describe(), host.settle(() -> editing(profiles), 5000));
        Host.tap(profiles.findViewById(R.id.choose_avatar));
        assertTrue(host.describe(), host.settle(() -> profiles.findViewById(R.id.upload_btn) != null, 5000));
        Host.tap(profiles.findViewById(R.id.upload_btn));

        // the chooser opens the device's picker, which hands back the picked image
        assertTrue(host.describe(), host.settle(() -> host.reached(ImageChooserActivity.class) && !host.outside.isEmpty(), 5000));
        Intent pick = host.outside.get(host.outside.size() - 1);
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        shadowOf(host.current()).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
        assertTrue(host.describe(), host.settle(() -> host.current() == profiles && editing(profiles)
                && profiles.findViewById(R.id.upload_btn) == null, 5000));
        save(profiles, "Me");

        // the replacement keeps the image's bytes and serves them; the app shows them as the profile's icon
        Profiles.Profile me = named("Me");
        assertTrue(backend.received().toString(), backend.saw("PUT /api/v1/user/profiles/" + me.id));
        assertArrayEquals(png, me.image);
        assertTrue(me.iconUrl, me.iconUrl.startsWith(backend.base + "profiles/custom/"));
        assertTrue(host.settle(() -> me.iconUrl.equals(UserDataManager.getInstance().getActiveProfile().getAdminId()), 5000));
        assertTrue(UserDataManager.getInstance().getActiveProfile().admin.customIcon);
        assertTrue(backend.received().toString(), host.settle(() -> backend.saw("GET /" + me.iconUrl.substring(backend.base.length())), 10000));
    }
}
