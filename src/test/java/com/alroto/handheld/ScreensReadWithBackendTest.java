package com.alroto.handheld;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.google.android.material.textfield.TextInputLayout;

import backend.Backend;
import backend.Host;

import com.alroto.handheld.dialog.ContentSelectDialog;
import com.alroto.handheld.ui.view.BannerView;
import com.alroto.starzplay.android.R;

import app.dialogs.PurchaseSelectorFragment;

import java.util.List;
import java.util.UUID;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Issue 32 with the backend replacement, as a user sees the screens: text reads on the ground it
 * stands on, buttons whose art is missing have words, and the screens show the art the
 * replacement's partner properties name.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h2400dp")
public class ScreensReadWithBackendTest {
    private final Backend backend = Backend.get();
    private final String email = "reads-" + UUID.randomUUID() + "@example.com";


    @After
    public void forget() {
        BrowseWithBackendTest.forgetCatalogState();
        ProfileWithBackendTest.signOutAndForget();
    }

    /** WCAG contrast ratio of a text colour (composited over the ground) and its opaque ground. */
    private static double contrast(int text, int ground) {
        return WelcomeActivityTest.contrast(over(text, ground), ground);
    }

    /** A colour with alpha painted over an opaque one. */
    private static int over(int top, int below) {
        float a = Color.alpha(top) / 255f;
        return Color.rgb(Math.round(Color.red(top) * a + Color.red(below) * (1 - a)),
                Math.round(Color.green(top) * a + Color.green(below) * (1 - a)),
                Math.round(Color.blue(top) * a + Color.blue(below) * (1 - a)));
    }

    /** The colour the view's text is drawn in (its first span's colour, as the code styles it). */
    private static int textColor(TextView view) {
        if (view.getText() instanceof Spanned) {
            ForegroundColorSpan[] spans = ((Spanned) view.getText()).getSpans(0, 1, ForegroundColorSpan.class);
            if (spans.length > 0)
                return spans[0].getForegroundColor();
        }
        return view.getCurrentTextColor();
    }

    /** The ground a view stands on: its and its ancestors' plain backgrounds over the window's. */
    private static int ground(View view) {
        TypedArray theme = view.getContext().obtainStyledAttributes(new int[] {android.R.attr.windowBackground});
        int color = ((ColorDrawable) theme.getDrawable(0)).getColor();
        theme.recycle();
        java.util.ArrayList<Integer> layers = new java.util.ArrayList<>();
        for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
            Drawable background = v.getBackground();
            if (background instanceof ColorDrawable)
                layers.add(0, ((ColorDrawable) background).getColor());
            else if (background instanceof GradientDrawable && ((GradientDrawable) background).getColor() != null)
                layers.add(0, ((GradientDrawable) background).getColor().getDefaultColor());
        }
        for (int layer : layers)
            color = over(layer, color);
        return color;
    }

    private static void assertReads(TextView text, int ground) {
        double ratio = contrast(textColor(text), ground);
        assertTrue("\"" + text.getText() + "\" " + Integer.toHexString(textColor(text)) + " on " + Integer.toHexString(ground)
                + ": " + ratio, ratio >= 4.5);
    }

    /** The shown texts under a view, buttons' and fields' left out (they stand on their own art). */
    private static void assertAllRead(View view, int ground) {
        if (!view.isShown())
            return;
        if (view instanceof TextView && !(view instanceof Button) && !(view instanceof EditText) && ((TextView) view).length() > 0)
            assertReads((TextView) view, ground);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                assertAllRead(((ViewGroup) view).getChildAt(i), ground);
    }

    private static <V extends View> V first(View root, Class<V> type) {
        if (type.isInstance(root))
            return type.cast(root);
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                V found = first(((ViewGroup) root).getChildAt(i), type);
                if (found != null)
                    return found;
            }
        return null;
    }

    // the sign-in flow's screens stood in the light theme's dark text on their dark overlay, under a
    // wait overlay that no request had shown; Welcome and the flow had no art
    @Test
    public void theSignInFlowShowsItsArtAndItsFormsRead() {
        backend.clearReceived();
        Host host = new Host();
        host.launch(SplashActivity.class, Host.launcherIntent(SplashActivity.class));
        assertTrue(host.describe(), host.settle(() -> host.reached(WelcomeActivity.class), 20000));
        ImageView welcomeArt = host.current().findViewById(R.id.background);
        // the art the replacement's partner properties name (a fresh process fetches it; this JVM may hold it)
        assertTrue(backend.received().toString(), host.settle(() -> welcomeArt.getDrawable() != null, 10000));
        assertTrue(backend.received().toString(), backend.saw("GET /catalog/properties"));

        Host.tapWords(host.current().findViewById(R.id.login_link), "LOG IN");
        assertTrue(host.describe(), host.settle(() -> host.reached(AuthenticationActivity.class)
                && host.current().findViewById(R.id.login_button) != null, 10000));
        Activity form = host.current();
        assertFalse("no wait over the form", form.findViewById(R.id.wait_layout).isShown());
        // the fields' hints, which their input layouts show
        assertEquals("Email", ((TextInputLayout) form.findViewById(R.id.email_layout)).getHint().toString());
        assertEquals("Password", ((TextInputLayout) form.findViewById(R.id.password_layout)).getHint().toString());
        // the flow's dark overlay over its art, whatever the art: at its lightest, over white
        int overlay = over(((ColorDrawable) form.findViewById(R.id.background_art_gradient).getBackground()).getColor(), Color.WHITE);
        assertAllRead(form.findViewById(R.id.fragment_container), overlay);

        // the provider grid, on the same ground and over the flow's art
        Host.tap(form.findViewById(R.id.provider_login_layout));
        assertTrue(host.describe(), host.settle(() -> Host.visibleTexts(form.findViewById(R.id.fragment_container)).contains("North Cable")
                && ((ImageView) form.findViewById(R.id.background_art)).getDrawable() != null, 10000));
        assertAllRead(form.findViewById(R.id.fragment_container), overlay);
    }

    // the details header's texts and tabs were the theme's dark on the title's dark art; the
    // episodes' light titles and the selected season stood on the light page; "Watch free" showed
    // on every title; the search's empty state was white on white
    @Test
    public void detailsEpisodesAndTheEmptySearchRead() {
        Host host = new Host();
        LandingActivity landing = BrowseWithBackendTest.browse(host);
        Host.tap(BrowseWithBackendTest.cardTitled(landing.findViewById(R.id.rowList), "Northern Line"));
        assertTrue(host.describe(), host.settle(() -> host.reached(ContentDetailActivity.class)
                && Host.visibleTexts(host.current().getWindow().getDecorView()).contains("Last Tram"), 15000));
        View page = host.current().getWindow().getDecorView();

        // the header on the art's dark end (the gradient the code draws ends in c04)
        int art = host.current().getResources().getColor(R.color.c04);
        assertAllRead(host.current().findViewById(R.id.header_collapser_bar), art);
        assertTrue(Host.visibleTexts(host.current().findViewById(R.id.header_collapser_bar)).containsAll(List.of("Northern Line", "Episodes")));
        assertFalse("no Watch free", host.current().findViewById(R.id.watch_free_tv).isShown());
        ImageView back = host.current().findViewById(R.id.toolbar_back_button);
        assertTrue("a back arrow", back.isShown() && back.getDrawable() != null);

        TextView season = (TextView) ArtistDetailWithBackendTest.withText(page, "1");
        assertTrue(season.isSelected());
        assertReads(season, ground(season));
        TextView episode = (TextView) ArtistDetailWithBackendTest.withText(page, "Last Tram");
        assertReads(episode, ground(episode));

        // the search's empty state, on the page
        host.current().onBackPressed();
        assertTrue(host.describe(), host.settle(() -> host.reached(LandingActivity.class), 5000));
        Host.tap(landing.findViewById(R.id.action_search));
        assertTrue(host.describe(), host.settle(() -> landing.findViewById(R.id.search_edit_text) != null, 10000));
        Host.type(landing.findViewById(R.id.search_edit_text), "zzqq");
        String none = landing.getString(R.string.search_no_results);
        assertTrue(host.describe(), host.settle(() -> ArtistDetailWithBackendTest.withText(landing.getWindow().getDecorView(), none) != null, 10000));
        TextView empty = (TextView) ArtistDetailWithBackendTest.withText(landing.getWindow().getDecorView(), none);
        assertReads(empty, ground(empty));
    }

    // the bottom navigation labelled only its selected tab, and the banner's and card menu's
    // buttons were coloured dots; the plan cards ran price and period together ("8.99MONTHLY")
    @Test
    public void buttonsHaveWordsAndThePlansReadTheirPeriod() {
        backend.createAccount(email, "secret1");
        Host host = new Host();
        LandingActivity landing = PurchaseWithBackendTest.signIn(host, email, "secret1");
        host.settle(() -> !Host.dialogs(landing).isEmpty(), 5000);
        if (!Host.dialogs(landing).isEmpty())
            Host.tap(Host.dialogs(landing).get(0).getDialog().findViewById(R.id.done));
        assertTrue(Host.visibleTexts(landing.findViewById(R.id.bnvBottomNav)).toString(),
                Host.visibleTexts(landing.findViewById(R.id.bnvBottomNav)).containsAll(List.of("Home", "Series", "Movies", "Search", "More")));
        assertTrue(host.describe(), host.settle(() -> first(landing.findViewById(R.id.rowList), BannerView.class) != null
                && ContinueWatchingWithBackendTest.cardInRow(landing, "New Releases", "Iron Orchard") != null, 15000));
        BannerView banner = first(landing.findViewById(R.id.rowList), BannerView.class);
        assertTrue(Host.visibleTexts(banner).toString(), Host.visibleTexts(banner).containsAll(List.of("Play", "Playlist", "Info", "Trailer")));

        // the card's menu: its playlist row has a word, and the word's row puts the title on the list
        Host.longPress(ContinueWatchingWithBackendTest.cardInRow(landing, "New Releases", "Iron Orchard"));
        assertTrue(host.describe(), host.settle(() -> Host.dialogs(landing).stream().anyMatch(d -> d instanceof ContentSelectDialog
                && Host.visibleTexts(d.getDialog().getWindow().getDecorView()).contains(landing.getString(R.string.play_xxx, "Iron Orchard"))
                && d.getDialog().findViewById(R.id.playlist_layout).isEnabled()), 10000));
        DialogFragment menu = Host.dialogs(landing).stream().filter(d -> d instanceof ContentSelectDialog).findFirst().get();
        View playlist = menu.getDialog().findViewById(R.id.playlist_layout);
        assertEquals(List.of("Playlist"), Host.visibleTexts(playlist));
        Host.tap(playlist);
        assertTrue(backend.received().toString(), host.settle(() -> backend.saw("PUT /api/v1/user/wishlist/1002"), 10000));
        Host.tap(menu.getDialog().findViewById(R.id.close));

        // More's Renew: the plan selector's cards, light on its dark ground
        PurchaseWithBackendTest.tapMoreItem(host, 123);
        assertTrue(host.describe(), host.settle(() -> host.reached(AuthenticationActivity.class)
                && !Host.dialogs(host.current()).isEmpty() && Host.dialogs(host.current()).get(0) instanceof PurchaseSelectorFragment, 10000));
        View selector = Host.dialogs(host.current()).get(0).getDialog().getWindow().getDecorView();
        assertTrue(host.describe(), Host.visibleTexts(selector).contains("8.99/MONTH"));
        TextView price = (TextView) ArtistDetailWithBackendTest.withText(selector, "8.99/MONTH");
        assertNotNull(price);
        assertReads(price, over(host.current().getResources().getColor(R.color.c05_ca), Color.BLACK));
    }

    // the profile initials were white on the light page; the parental controls' TV toggle had no width
    @Test
    public void profileInitialsReadAndTheTvRatingsCanBeChosen() {
        backend.createAccount(email, "secret1");
        Host host = new Host();
        LandingActivity landing = PurchaseWithBackendTest.signIn(host, email, "secret1");
        Host.tap(landing.findViewById(R.id.action_more));
        assertTrue(host.describe(), host.settle(() -> landing.findViewById(R.id.profile_name_container).isShown(), 10000));
        Host.tap(landing.findViewById(R.id.profile_name_container));
        assertTrue(host.describe(), host.settle(() -> host.reached(ProfileActivity.class)
                && ProfileWithBackendTest.card((ProfileActivity) host.current(), email) != null, 10000));
        TextView initial = ProfileWithBackendTest.card((ProfileActivity) host.current(), email).findViewById(R.id.profile_initial_overlay);
        assertTrue("the initial shows", initial.isShown() && initial.length() > 0);
        assertReads(initial, ground(initial));
        host.current().onBackPressed();
        assertTrue(host.describe(), host.settle(() -> host.reached(LandingActivity.class), 5000));

        Host.tap(ParentalControlsWithBackendTest.moreRow(host, 110));
        assertTrue(host.describe(), host.settle(() -> host.reached(MiscActivity.class)
                && host.current().findViewById(R.id.edit_parental_controls_btn) != null, 10000));
        Host.tap(host.current().findViewById(R.id.edit_parental_controls_btn));
        assertTrue(host.describe(), host.settle(() -> host.reached(ProfileActivity.class)
                && Host.visibleTexts(host.current().getWindow().getDecorView()).contains("NC-17"), 10000));
        Host.tap(host.current().findViewById(R.id.television_btn));
        assertTrue(host.describe(), host.settle(() -> Host.visibleTexts(host.current().getWindow().getDecorView()).contains("TV-MA"), 5000));
    }
}
