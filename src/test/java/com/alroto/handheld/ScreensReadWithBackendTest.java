package com.alroto.handheld;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Rect;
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
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.google.android.material.shape.MaterialShapeDrawable;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.textfield.TextInputLayout;

import backend.Backend;
import backend.Host;

import com.alroto.handheld.dialog.ContentSelectDialog;
import com.alroto.handheld.ui.AddToListGridFragment;
import com.alroto.handheld.ui.EditorialDetailFragment;
import com.alroto.handheld.ui.EpisodeDetailFragment;
import com.alroto.handheld.ui.ViewAllFragment;
import com.alroto.handheld.ui.view.BannerView;
import com.alroto.starzplay.android.R;

import app.dialogs.EthnioSurveyDialog;
import app.dialogs.PurchaseSelectorFragment;
import com.alroto.android.starzcommon.util.AppUtil;

import java.util.List;
import java.util.UUID;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The screens with the backend replacement, as a user sees them: text reads on the ground
 * it stands on (dialogs and banners on their own), pages added over others are opaque, buttons whose
 * art is missing have words, rows are a finger's height inside the side margin, and the screens show
 * the art and offer the replacement names.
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
    static double contrast(int text, int ground) {
        return WelcomeActivityTest.contrast(over(text, ground), ground);
    }

    /** A colour with alpha painted over an opaque one. */
    static int over(int top, int below) {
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

    /** The ground a view stands on: its and its ancestors' plain backgrounds over the window's (white for art). */
    static int ground(View view) {
        TypedArray theme = view.getContext().obtainStyledAttributes(new int[] {android.R.attr.windowBackground});
        int color = theme.getDrawable(0) instanceof ColorDrawable ? ((ColorDrawable) theme.getDrawable(0)).getColor() : Color.WHITE;
        theme.recycle();
        java.util.ArrayList<Integer> layers = new java.util.ArrayList<>();
        for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
            Drawable background = v.getBackground();
            if (background instanceof ColorDrawable)
                layers.add(0, ((ColorDrawable) background).getColor());
            else if (background instanceof GradientDrawable && ((GradientDrawable) background).getColor() != null)
                layers.add(0, ((GradientDrawable) background).getColor().getDefaultColor());
            else if (background instanceof MaterialShapeDrawable && ((MaterialShapeDrawable) background).getFillColor() != null)
                layers.add(0, ((MaterialShapeDrawable) background).getFillColor().getDefaultColor());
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

    /**
     * The shown texts under a view, buttons' and fields' left out (they stand on their own art), on
     * the ground given or, for null, on each one's own.
     */
    public static void assertAllRead(View view, Integer ground) {
        if (!view.isShown())
            return;
        if (view instanceof TextView && !(view instanceof Button) && !(view instanceof EditText) && ((TextView) view).length() > 0)
            assertReads((TextView) view, ground == null ? ground((TextView) view) : ground);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                assertAllRead(((ViewGroup) view).getChildAt(i), ground);
    }

    /** Of a toggle's two buttons, the chosen one on a ground apart from the other's, each word reading on its own. */
    private static void assertChosen(TextView chosen, TextView other) {
        int on = ((ColorDrawable) chosen.getBackground().getCurrent()).getColor(), off = ((ColorDrawable) other.getBackground().getCurrent()).getColor();
        assertTrue(chosen.getText() + " chosen", chosen.isSelected() && !other.isSelected() && WelcomeActivityTest.contrast(on, off) >= 3);
        assertReads(chosen, on);
        assertReads(other, off);
    }

    /** A menu's rows: a finger's height, their words inside the screen's side margin and read. */
    private static void assertRowsFit(ListView list) {
        float dp = list.getResources().getDisplayMetrics().density;
        int[] at = new int[2];
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView title = list.getChildAt(i).findViewById(R.id.setting_title);
            if (title == null)
                continue;
            title.getLocationOnScreen(at);
            assertTrue(title.getText() + ": " + list.getChildAt(i).getHeight() + " high, at " + at[0],
                    list.getChildAt(i).getHeight() >= 48 * dp && at[0] >= 16 * dp);
        }
        assertAllRead(list, null);
    }

    /** A dialog's words on its own opaque card, whatever shows behind its window. */
    public static void assertCardReads(View dialog) {
        View card = dialog.findViewById(R.id.dialog_root);
        assertEquals(255, Color.alpha(((ColorDrawable) card.getBackground()).getColor()));
        assertAllRead(card, null);
    }

    /**
     * A dialog's card stands at its content's size on its window's overlay, the screen behind showing
     * round it, not as a page the whole window's height.
     */
    public static void assertCardNotPage(View dialog) {
        View card = dialog.findViewById(R.id.dialog_root), window = dialog.findViewById(android.R.id.content);
        assertTrue(card.getHeight() + " of " + window.getHeight(), card.isShown() && card.getHeight() < window.getHeight());
    }

    /**
     * A text shows whole: its lines inside its view, none ellipsized or wider than the view, no word
     * broken across two lines.
     */
    public static void assertWhole(TextView text) {
        android.text.Layout layout = text.getLayout();
        assertTrue("\"" + text.getText() + "\" laid out", text.isShown() && layout != null);
        CharSequence words = layout.getText();
        int width = text.getWidth() - text.getCompoundPaddingLeft() - text.getCompoundPaddingRight();
        int height = text.getHeight() - text.getExtendedPaddingTop() - text.getExtendedPaddingBottom();
        assertTrue("\"" + words + "\" cut: " + layout.getHeight() + " of " + height, layout.getHeight() <= height);
        for (int line = 0; line < layout.getLineCount(); line++) {
            int end = layout.getLineEnd(line);
            assertTrue("\"" + words + "\" line " + line + " cut", layout.getEllipsisCount(line) == 0 && layout.getLineMax(line) <= width
                    && (end == words.length() || Character.isWhitespace(words.charAt(end - 1))));
        }
    }

    /**
     * The home banner's shown actions (the first banner under root): each with its word whole,
     * inside the screen, none on another.
     */
    public static void assertBannerActionsWhole(View root) {
        BannerView banner = first(root, BannerView.class);
        int screen = banner.getResources().getDisplayMetrics().widthPixels;
        List<android.graphics.Rect> placed = new java.util.ArrayList<>();
        for (int id : new int[] {R.id.play_button, R.id.playlist, R.id.download_button, R.id.info_button, R.id.trailer_button}) {
            View action = banner.findViewById(id);
            if (action.getVisibility() != View.VISIBLE)
                continue;
            int[] at = new int[2];
            action.getLocationOnScreen(at);
            android.graphics.Rect rect = new android.graphics.Rect(at[0], at[1], at[0] + action.getWidth(), at[1] + action.getHeight());
            assertTrue(Host.visibleTexts(action) + " at " + rect, !Host.visibleTexts(action).isEmpty() && !rect.isEmpty() && at[0] >= 0 && rect.right <= screen);
            for (android.graphics.Rect other : placed)
                assertFalse(Host.visibleTexts(action) + " on another action", android.graphics.Rect.intersects(rect, other));
            placed.add(rect);
            // the action's word: the action itself, or a word beside its art
            View word = action instanceof TextView ? action : ArtistDetailWithBackendTest.withText(action, Host.visibleTexts(action).get(0));
            assertWhole((TextView) word);
        }
    }

    /** A dialog's heading stands above its message. */
    public static void assertHeadingFirst(View dialog) {
        TextView heading = dialog.findViewById(R.id.dialog_title), message = dialog.findViewById(R.id.dialog_text);
        int[] top = new int[2], below = new int[2];
        heading.getLocationOnScreen(top);
        message.getLocationOnScreen(below);
        assertTrue("\"" + heading.getText() + "\" above \"" + message.getText() + "\"", heading.isShown() && heading.length() > 0
                && message.isShown() && top[1] + heading.getHeight() <= below[1]);
    }

    /**
     * A dialog reads down: the shown ones of these views (its heading, message, choices, then its
     * buttons) each under the one before, and each word it shows whole inside the screen.
     */
    public static void assertReadsDown(View dialog, int... ids) {
        assertInOrder(dialog, ids);
        assertWholeIn(dialog);
    }

    /** The shown ones of these views of a page, each under the one before. */
    public static void assertInOrder(View page, int... ids) {
        int[] at = new int[2];
        int bottom = 0;
        for (int id : ids) {
            View view = page.findViewById(id);
            if (!view.isShown())
                continue;
            view.getLocationOnScreen(at);
            assertTrue(Host.visibleTexts(view) + " under the one before", at[1] >= bottom);
            bottom = at[1] + view.getHeight();
        }
    }

    private static void assertWholeIn(View view) {
        if (!view.isShown())
            return;
        if (view instanceof TextView && ((TextView) view).length() > 0) {
            assertWhole((TextView) view);
            Rect shown = new Rect();
            assertTrue(((TextView) view).getText() + " inside the screen", view.getGlobalVisibleRect(shown)
                    && shown.width() == view.getWidth() && shown.height() == view.getHeight());
        }
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                assertWholeIn(((ViewGroup) view).getChildAt(i));
    }

    /** The decor of the activity's shown dialog of this type. */
    private static View dialog(Activity activity, Class<?> type) {
        return Host.dialogs(activity).stream().filter(type::isInstance).findFirst().get().getDialog().getWindow().getDecorView();
    }

    static <V extends View> V first(View root, Class<V> type) {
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
    // wait overlay that no request had shown; Welcome and the flow had no art; the forgot-password
    // dialog's words stood on the form with no ground of their own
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

        // "Forgot password?": its dialog's words (heading, confirmation, Cancel) on its own card
        Host.tap(form.findViewById(R.id.forgot_password_tv));
        assertTrue(host.describe(), host.settle(() -> !Host.dialogs(form).isEmpty(), 5000));
        View forgot = dialog(form, app.dialogs.ForgotPasswordDialog.class);
        assertTrue(Host.visibleTexts(forgot).toString(), Host.visibleTexts(forgot).containsAll(List.of("No worries, it happens.", "Cancel")));
        assertCardReads(forgot);
        Host.tap(forgot.findViewById(R.id.cancelButton));

        // the provider grid, on the same ground and over the flow's art
        Host.tap(form.findViewById(R.id.provider_login_layout));
        assertTrue(host.describe(), host.settle(() -> Host.visibleTexts(form.findViewById(R.id.fragment_container)).contains("North Cable")
                && ((ImageView) form.findViewById(R.id.background_art)).getDrawable() != null, 10000));
        assertAllRead(form.findViewById(R.id.fragment_container), overlay);
    }

    // the details header's texts and tabs were the theme's dark on the title's dark art; the
    // episodes' light titles and the selected season stood on the light page; "Watch free" showed
    // on every title; the search's empty state was white on white; an episode's page was drawn
    // over its series' page; a collection's headline was dark on its dark band; View All's and the
    // search's buttons and the top bar's close were plain shapes; an episode's row cut its title
    // ("Last") and had a bare download circle at the edge, an episode's page showed its series' name
    // and season row twice; the home banner's last action was cut ("Tr"), and "Download" showed
    // signed out with no button
    @Test
    public void detailsEpisodesAndTheEmptySearchRead() {
        Host host = new Host();
        LandingActivity landing = BrowseWithBackendTest.browse(host);
        // signed out, the home banner's actions, each whole; no download is offered, nor its word
        assertTrue(host.describe(), host.settle(() -> first(landing.findViewById(R.id.rowList), BannerView.class) != null, 10000));
        assertBannerActionsWhole(landing.findViewById(R.id.rowList));
        assertFalse(Host.visibleTexts(landing.findViewById(R.id.rowList)).contains("Download"));
        Host.tap(BrowseWithBackendTest.cardTitled(landing.findViewById(R.id.rowList), "Northern Line"));
        assertTrue(host.describe(), host.settle(() -> host.reached(ContentDetailActivity.class)
                && Host.visibleTexts(host.current().getWindow().getDecorView()).contains("Last Tram"), 15000));
        View page = host.current().getWindow().getDecorView();

        // the header on the art's dark end (the gradient the code draws ends in c04); the tabs under the
        // art on their band (the theme's primary colour), the chosen one apart from the others
        int art = host.current().getResources().getColor(R.color.c04);
        assertAllRead(host.current().findViewById(R.id.title_layout), art);
        TabLayout tabs = host.current().findViewById(R.id.tabs);
        assertAllRead(tabs, null);
        TextView chosen = first(tabs.getTabAt(tabs.getSelectedTabPosition()).view, TextView.class);
        TextView other = first(tabs.getTabAt(tabs.getSelectedTabPosition() == 0 ? 1 : 0).view, TextView.class);
        assertNotEquals(chosen.getCurrentTextColor(), other.getCurrentTextColor());
        assertTrue(Host.visibleTexts(host.current().findViewById(R.id.header_collapser_bar)).containsAll(List.of("Northern Line", "Episodes")));
        assertFalse("no Watch free", host.current().findViewById(R.id.watch_free_tv).isShown());
        ImageView back = host.current().findViewById(R.id.toolbar_back_button);
        assertTrue("a back arrow", back.isShown() && back.getDrawable() != null);

        TextView season = (TextView) ArtistDetailWithBackendTest.withText(page, "1");
        assertTrue(season.isSelected());
        assertReads(season, ground(season));
        TextView episode = (TextView) ArtistDetailWithBackendTest.withText(page, "Last Tram");
        assertReads(episode, ground(episode));
        // the episode's title whole on its line, with the row's room up to the download button (it
        // had the image's width), and the button whole with its word
        View row = (View) episode.getParent().getParent();
        assertTrue("\"" + episode.getText() + "\" whole", episode.getLayout().getLineCount() <= episode.getMaxLines()
                && ((View) episode.getParent()).getWidth() > row.findViewById(R.id.card_zoomable).getWidth());
        View download = row.findViewById(R.id.download_button);
        android.graphics.Rect shown = new android.graphics.Rect();
        assertTrue(download.getGlobalVisibleRect(shown) && shown.width() == download.getWidth());
        assertEquals(List.of("Download"), Host.visibleTexts(download));

        // an episode's page, opaque over its series' page: its season's row reads; the series'
        // name and the season's row show once
        Host.tap(episode);
        assertTrue(host.describe(), host.settle(() -> Host.visibleTexts(page).contains("A new driver takes the final run of the night."), 10000));
        View episodePage = AppUtil.findFragmentOfType((ContentDetailActivity) host.current(), EpisodeDetailFragment.class).getView();
        assertEquals(255, Color.alpha(((ColorDrawable) episodePage.getBackground()).getColor()));
        assertAllRead(episodePage.findViewById(R.id.rowList), null);
        List<String> episodeTexts = Host.visibleTexts(episodePage);
        for (String once : new String[] {"Northern Line", "Season 1"})
            assertEquals(episodeTexts.toString(), 1, java.util.Collections.frequency(episodeTexts, once));
        host.current().onBackPressed();
        assertTrue(host.describe(), host.settle(() -> AppUtil.findFragmentOfType((ContentDetailActivity) host.current(), EpisodeDetailFragment.class) == null, 5000));
        host.current().onBackPressed();
        assertTrue(host.describe(), host.settle(() -> host.reached(LandingActivity.class), 5000));

        // a collection's title and description on their band over its art; its cards' info and playlist words read
        Host.tap(BrowseWithBackendTest.find(landing.findViewById(R.id.rowList), R.id.titleHolder));
        assertTrue(host.describe(), host.settle(() -> BrowseWithBackendTest.fragment(landing, EditorialDetailFragment.class) != null
                && Host.visibleTexts(BrowseWithBackendTest.fragment(landing, EditorialDetailFragment.class).getView()).contains("Family Night"), 5000));
        View collection = BrowseWithBackendTest.fragment(landing, EditorialDetailFragment.class).getView();
        assertAllRead(collection.findViewById(R.id.editorial_headline_container), null);
        assertEquals(List.of("Info"), Host.visibleTexts(collection.findViewById(R.id.button_info)));
        assertEquals(List.of("Playlist"), Host.visibleTexts(collection.findViewById(R.id.button_playlist)));
        assertAllRead(collection.findViewById(R.id.button_info), null);
        assertAllRead(collection.findViewById(R.id.button_playlist), null);
        // the top bar's close has its word and closes the collection
        assertEquals(List.of("Close"), Host.visibleTexts((View) landing.findViewById(R.id.toolbar_close).getParent()));
        Host.tap(landing.findViewById(R.id.toolbar_close));
        assertTrue(host.describe(), host.settle(() -> BrowseWithBackendTest.fragment(landing, EditorialDetailFragment.class) == null, 5000));
        assertEquals("no word left where the close was", 0, ((View) landing.findViewById(R.id.toolbar_close).getParent()).getWidth());

        // "View All": its layout and filter buttons have words
        assertTrue(host.describe(), host.settle(() -> BrowseWithBackendTest.find(landing.findViewById(R.id.rowList), R.id.view_all_button) != null, 5000));
        Host.tap(BrowseWithBackendTest.find(landing.findViewById(R.id.rowList), R.id.view_all_button));
        assertTrue(host.describe(), host.settle(() -> BrowseWithBackendTest.fragment(landing, ViewAllFragment.class) != null, 10000));
        View filters = BrowseWithBackendTest.fragment(landing, ViewAllFragment.class).getView().findViewById(R.id.filterHeader);
        assertTrue(Host.visibleTexts(filters).toString(), Host.visibleTexts(filters).containsAll(List.of("Grid", "List", "Filter")));
        landing.onBackPressed();

        // the search's empty state, on the page, and the search bar's clear button has its word
        Host.tap(landing.findViewById(R.id.action_search));
        assertTrue(host.describe(), host.settle(() -> landing.findViewById(R.id.search_edit_text) != null, 10000));
        Host.type(landing.findViewById(R.id.search_edit_text), "zzqq");
        String none = landing.getString(R.string.search_no_results);
        assertTrue(host.describe(), host.settle(() -> ArtistDetailWithBackendTest.withText(landing.getWindow().getDecorView(), none) != null, 10000));
        TextView empty = (TextView) ArtistDetailWithBackendTest.withText(landing.getWindow().getDecorView(), none);
        assertReads(empty, ground(empty));
        assertEquals(List.of("Clear"), Host.visibleTexts(landing.findViewById(R.id.clear_all)));
    }

    // the bottom navigation labelled only its selected tab, and the banner's, card menu's and
    // details' buttons were coloured dots (the banner showed a bare sound toggle with no preview,
    // the menu's share and info rows had no words); the plan cards ran price and period together
    // ("8.99MONTHLY"), filled the left half under CONTINUE; the survey's words stood on the dimmed
    // screen; More's rows were 20 px high at the edge, under a blank strip; the renewal screen showed no offer
    @Test
    public void signedInDialogsButtonsMenuAndPlansRead() {
        backend.createAccount(email, "secret1");
        Host host = new Host();
        LandingActivity landing = PurchaseWithBackendTest.signIn(host, email, "secret1");
        host.settle(() -> !Host.dialogs(landing).isEmpty(), 5000);
        if (!Host.dialogs(landing).isEmpty())
            Host.tap(Host.dialogs(landing).get(0).getDialog().findViewById(R.id.done));
        // Home chosen again: the survey dialog's words on its own card
        Host.tap(landing.findViewById(R.id.action_movies));
        Host.tap(landing.findViewById(R.id.action_home));
        assertTrue(host.describe(), host.settle(() -> Host.dialogs(landing).stream().anyMatch(d -> d instanceof EthnioSurveyDialog), 10000));
        assertCardReads(dialog(landing, EthnioSurveyDialog.class));
        Host.tap(dialog(landing, EthnioSurveyDialog.class).findViewById(R.id.negativeButton));
        assertTrue(Host.visibleTexts(landing.findViewById(R.id.bnvBottomNav)).toString(),
                Host.visibleTexts(landing.findViewById(R.id.bnvBottomNav)).containsAll(List.of("Home", "Series", "Movies", "Search", "More")));
        assertTrue(host.describe(), host.settle(() -> first(landing.findViewById(R.id.rowList), BannerView.class) != null
                && ContinueWatchingWithBackendTest.cardInRow(landing, "New Releases", "Iron Orchard") != null, 15000));
        BannerView banner = first(landing.findViewById(R.id.rowList), BannerView.class);
        assertTrue(Host.visibleTexts(banner).toString(), Host.visibleTexts(banner).containsAll(List.of("Play", "Playlist", "Download", "Info", "Trailer")));
        // each of them whole on the phone (signed in, the download pushed Trailer off the line)
        assertBannerActionsWhole(banner);
        // its sound toggle has its word on it, and both are hidden while no preview plays (the
        // banner of an unsubscribed account starts none)
        View muter = banner.findViewById(R.id.play_muter);
        assertEquals(List.of("Sound"), Host.visibleTexts((View) muter.getParent()));
        assertFalse("no sound toggle", muter.isShown() || ((View) muter.getParent()).getWidth() > 0);

        // the card's menu: its playlist row has a word, and the word's row puts the title on the list
        Host.longPress(ContinueWatchingWithBackendTest.cardInRow(landing, "New Releases", "Iron Orchard"));
        assertTrue(host.describe(), host.settle(() -> Host.dialogs(landing).stream().anyMatch(d -> d instanceof ContentSelectDialog
                && Host.visibleTexts(d.getDialog().getWindow().getDecorView()).contains(landing.getString(R.string.play_xxx, "Iron Orchard"))
                && d.getDialog().findViewById(R.id.playlist_layout).isEnabled()), 10000));
        DialogFragment menu = Host.dialogs(landing).stream().filter(d -> d instanceof ContentSelectDialog).findFirst().get();
        View playlist = menu.getDialog().findViewById(R.id.playlist_layout);
        assertEquals(List.of("Playlist"), Host.visibleTexts(playlist));
        assertEquals(List.of("Share"), Host.visibleTexts(menu.getDialog().findViewById(R.id.share_layout)));
        assertEquals(List.of("Info"), Host.visibleTexts(menu.getDialog().findViewById(R.id.more_info_layout)));
        Host.tap(playlist);
        assertTrue(backend.received().toString(), host.settle(() -> backend.saw("PUT /api/v1/user/wishlist/1002"), 10000));
        Host.tap(menu.getDialog().findViewById(R.id.close));

        // a title's details: its play and playlist buttons have words
        Host.tap(ContinueWatchingWithBackendTest.cardInRow(landing, "New Releases", "Iron Orchard"));
        assertTrue(host.describe(), host.settle(() -> host.reached(ContentDetailActivity.class) && host.current().findViewById(R.id.playlist).isShown()
                && Host.visibleTexts(host.current().getWindow().getDecorView()).contains("Two rival growers race to save their orchards before the frost."), 15000));
        assertEquals(List.of("Play"), Host.visibleTexts(host.current().findViewById(R.id.play_button)));
        assertEquals(List.of("Playlist"), Host.visibleTexts(host.current().findViewById(R.id.playlist)));
        // its play, unsubscribed: the renewal screen reads the offer the replacement's configuration
        // gives, and its close button has its word
        Host.tap(host.current().findViewById(R.id.play_button));
        PlaybackWithBackendTest.allowCellular(host);
        assertTrue(host.describe(), host.settle(() -> host.reached(AuthenticationActivity.class) && host.current().findViewById(R.id.heading) != null
                && Host.visibleTexts(host.current().findViewById(R.id.fragment_container)).containsAll(List.of("Watch it all", "Renew now", "Close")), 15000));
        Activity flow = host.current();
        assertAllRead(flow.findViewById(R.id.fragment_container), over(((ColorDrawable) flow.findViewById(R.id.background_art_gradient).getBackground()).getColor(), Color.WHITE));
        Host.tap(flow.findViewById(R.id.close_btn));
        while (host.settle(() -> !host.reached(LandingActivity.class), 3000))
            host.current().onBackPressed();

        // More's rows, then its Renew: the plan selector's cards, light on its dark ground, share the
        // row, and CONTINUE comes after them
        Host.tap(landing.findViewById(R.id.action_more));
        assertTrue(host.describe(), host.settle(() -> landing.findViewById(R.id.main_settings_list) != null
                && ((ListView) landing.findViewById(R.id.main_settings_list)).getChildCount() > 3, 10000));
        assertRowsFit(landing.findViewById(R.id.main_settings_list));
        assertEquals("More takes the hidden top bar's room", 0, landing.findViewById(R.id.container).getTop());
        PurchaseWithBackendTest.tapMoreItem(host, 123);
        assertTrue(host.describe(), host.settle(() -> host.reached(AuthenticationActivity.class)
                && !Host.dialogs(host.current()).isEmpty() && Host.dialogs(host.current()).get(0) instanceof PurchaseSelectorFragment, 10000));
        View selector = Host.dialogs(host.current()).get(0).getDialog().getWindow().getDecorView();
        assertTrue(host.describe(), Host.visibleTexts(selector).contains("8.99/MONTH"));
        TextView price = (TextView) ArtistDetailWithBackendTest.withText(selector, "8.99/MONTH");
        assertNotNull(price);
        assertReads(price, over(host.current().getResources().getColor(R.color.c05_ca), Color.BLACK));
        ViewGroup plans = selector.findViewById(R.id.plan_container);
        int[] cards = new int[2], next = new int[2];
        plans.getLocationOnScreen(cards);
        selector.findViewById(R.id.continue_button).getLocationOnScreen(next);
        assertTrue(next[1] + " above " + cards[1], next[1] >= cards[1] + plans.getHeight());
        for (int i = 0; i < plans.getChildCount(); i++)
            assertTrue(plans.getChildAt(i).getWidth() + " of " + plans.getWidth(), plans.getChildAt(i).getWidth() * 5 >= plans.getWidth() * 2);
    }

    // the profile initials were white on the light page, the add slot a ring with no word; the
    // parental controls' TV toggle had no width; the PIN dialog's words were dark on its dark
    // overlay; Settings' rows were flush with the edge; the add-to-list grid was see-through over
    // More and the bottom navigation stayed hidden after Skip
    @Test
    public void profilesParentalControlsAndSettingsRead() {
        backend.createAccount(email, "secret1");
        Host host = new Host();
        LandingActivity landing = PurchaseWithBackendTest.signIn(host, email, "secret1");
        Host.tap(ParentalControlsWithBackendTest.moreRow(host, 110));
        assertTrue(host.describe(), host.settle(() -> host.reached(MiscActivity.class)
                && host.current().findViewById(R.id.edit_parental_controls_btn) != null, 10000));
        Host.tap(host.current().findViewById(R.id.edit_parental_controls_btn));
        assertTrue(host.describe(), host.settle(() -> host.reached(ProfileActivity.class)
                && Host.visibleTexts(host.current().getWindow().getDecorView()).contains("NC-17"), 10000));
        Activity controls = host.current();
        // the chosen one of Movies and TV shows as chosen (neither did), Movies first, then TV
        assertChosen(controls.findViewById(R.id.movies_btn), controls.findViewById(R.id.television_btn));
        Host.tap(controls.findViewById(R.id.television_btn));
        assertTrue(host.describe(), host.settle(() -> Host.visibleTexts(controls.getWindow().getDecorView()).contains("TV-MA"), 5000));
        assertChosen(controls.findViewById(R.id.television_btn), controls.findViewById(R.id.movies_btn));
        // a save asks for a new PIN: the dialog's words on its own card
        Host.tap(ArtistDetailWithBackendTest.withText(controls.getWindow().getDecorView(), "TV-MA"));
        Host.tap(controls.findViewById(R.id.btn_save_changes));
        assertTrue(host.describe(), host.settle(() -> Host.dialogs(controls).stream().anyMatch(d -> d instanceof app.dialogs.CreatePinDialog), 5000));
        assertCardReads(dialog(controls, app.dialogs.CreatePinDialog.class));
        while (host.settle(() -> !host.reached(LandingActivity.class), 2000))
            host.current().onBackPressed();

        // Settings' rows
        Host.tap(ParentalControlsWithBackendTest.moreRow(host, 101));
        assertTrue(host.describe(), host.settle(() -> host.reached(MiscActivity.class) && host.current().findViewById(R.id.main_settings_list) != null
                && ((ListView) host.current().findViewById(R.id.main_settings_list)).getChildCount() > 2, 10000));
        assertRowsFit(host.current().findViewById(R.id.main_settings_list));
        host.current().onBackPressed();
        assertTrue(host.describe(), host.settle(() -> host.reached(LandingActivity.class), 5000));

        // the profile picker: the initial reads; a new profile, selected: the add-to-list grid is
        // opaque over More, its band's words read, and the bottom navigation it hides is back after Skip
        Host.tap(landing.findViewById(R.id.profile_name_container));
        assertTrue(host.describe(), host.settle(() -> host.reached(ProfileActivity.class)
                && ProfileWithBackendTest.card((ProfileActivity) host.current(), email) != null, 10000));
        ProfileActivity profiles = (ProfileActivity) host.current();
        TextView initial = ProfileWithBackendTest.card(profiles, email).findViewById(R.id.profile_initial_overlay);
        assertTrue("the initial shows", initial.isShown() && initial.length() > 0);
        assertReads(initial, ground(initial));
        Host.tap(profiles.findViewById(R.id.btn_manage_profiles));
        assertTrue(host.describe(), host.settle(() -> ProfileWithBackendTest.card(profiles, null) != null, 5000));
        // the add slot's name is its hint
        TextView add = ProfileWithBackendTest.card(profiles, null).findViewById(R.id.profile_name);
        assertTrue("the add slot's word", add.isShown() && add.length() == 0 && "Add profile".equals(String.valueOf(add.getHint())));
        Host.tap(ProfileWithBackendTest.card(profiles, null));
        assertTrue(host.describe(), host.settle(() -> ProfileWithBackendTest.editing(profiles), 5000));
        Host.type(profiles.findViewById(R.id.nickname), "Kids");
        Host.tap(profiles.findViewById(R.id.save_btn));
        assertTrue(host.describe(), host.settle(() -> ProfileWithBackendTest.card(profiles, "Kids") != null, 10000));
        Host.tap(profiles.findViewById(R.id.btn_done));
        // the pick comes once the new profile's reloads are in (the picker ends on the first load
        // that lands while its pick is on its way)
        assertTrue(host.describe(), host.settle(() -> profiles.findViewById(R.id.btn_manage_profiles).isShown() && ProfileWithBackendTest.card(profiles, "Kids") != null
                && Host.answered(), 5000));
        Host.tap(ProfileWithBackendTest.card(profiles, "Kids"));
        // the grid's top bar (its Skip) is set once the grid is the page shown
        assertTrue(host.describe(), host.settle(() -> host.reached(LandingActivity.class) && AppUtil.findFragmentOfType(landing, AddToListGridFragment.class) != null
                && landing.findViewById(R.id.toolbar_skip).isShown(), 10000));
        View grid = AppUtil.findFragmentOfType(landing, AddToListGridFragment.class).getView();
        assertEquals(255, Color.alpha(((ColorDrawable) grid.getBackground()).getColor()));
        assertFalse(landing.findViewById(R.id.bnvBottomNav).isShown());
        // Continue with nothing picked: the error's words; two picked: their count; each on the band
        androidx.recyclerview.widget.RecyclerView cards = grid.findViewById(R.id.gridRecycler);
        assertTrue(host.describe(), host.settle(() -> cards.getChildCount() > 1, 10000));
        View band = grid.findViewById(R.id.header_bar_layout);
        int bandColor = ((com.google.android.material.shape.MaterialShapeDrawable) band.getBackground()).getFillColor().getDefaultColor();
        Host.tap(grid.findViewById(R.id.auth_button));
        assertEquals(Host.visibleTexts(band).toString(), 1, Host.visibleTexts(band).size());
        assertAllRead(band, bandColor);
        Host.tap(cards.getChildAt(0).findViewById(R.id.edit_mode));
        Host.tap(cards.getChildAt(1).findViewById(R.id.edit_mode));
        assertEquals(java.util.Arrays.asList("2 items selected"), Host.visibleTexts(band));
        assertAllRead(band, bandColor);
        Host.tap(landing.findViewById(R.id.toolbar_skip));
        assertTrue(host.describe(), host.settle(() -> !grid.isShown() && landing.findViewById(R.id.bnvBottomNav).isShown(), 5000));
    }
}
