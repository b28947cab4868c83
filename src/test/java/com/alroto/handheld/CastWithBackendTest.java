package com.alroto.handheld;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.UiModeManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.mediarouter.app.MediaRouteButton;
import androidx.mediarouter.media.MediaRouter;

import app.dialogs.CastSettingsDialog;
import app.player.CastManager;
import backend.Backend;
import backend.CastTv;
import backend.DeviceSurface;
import backend.Host;

import com.alroto.android.starzcommon.util.AppUtil;
import com.alroto.starzplay.android.R;

import java.time.Duration;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

/**
 * Job 17 with the backend replacement and a Cast TV on the network (stand-ins for the TV and Play
 * services' cast module): signed in and subscribed, a title's details, the cast button and the TV
 * in the route chooser start a cast session; the details' play button loads the title on the TV
 * (after the replacement's play check) with the account's session token and device id, and the
 * expanded controller shows it playing, its position moving with the clock; the mini controller
 * shows it too. The controller's pause and seek reach the TV; "Stop casting" in the cast button's
 * dialog stops the TV's receiver and ends the session, and the title plays on the phone again.
 * Unsubscribed, the replacement refuses the play check: the app opens its purchase flow and
 * nothing loads on the TV. A TV chosen while the player plays the episode it went on to gets that
 * episode.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h2400dp")
public class CastWithBackendTest {
    private final Backend backend = Backend.get();
    private final String email = "cast-" + UUID.randomUUID() + "@example.com";
    private Host host;
    private CastTv tv;
    private boolean wasTablet;

    @Before
    public void aPhoneWithPlayServicesAndATvOnItsNetwork() {
        host = new Host();
        // a fresh process has no media router yet (an earlier test's holds the platform router
        // Robolectric has since reset)
        ReflectionHelpers.setStaticField(MediaRouter.class, "sGlobal", null);
        tv = CastTv.install();
        // the process starts on a phone (a touchscreen, normal UI mode) with Play services: the
        // app's device flags and its cast manager, as AppUtil.initializeApplication sets them once
        // per process
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TOUCHSCREEN, true);
        shadowOf((UiModeManager) app.getSystemService(Context.UI_MODE_SERVICE)).setCurrentModeType(Configuration.UI_MODE_TYPE_NORMAL);
        wasTablet = AppUtil.isTabletDevice;
        AppUtil.isTabletDevice = !AppUtil.isHandheldMode(app) && !AppUtil.isTvDevice;
        CastManager.instance = new CastManager();
    }

    @After
    public void signOutAndTurnTheTvOff() {
        CastManager.instance = null;
        AppUtil.isTabletDevice = wasTablet;
        CastTv.uninstall();
        PlaybackWithBackendTest.releasePlayer();
        DeviceSurface.shown = false;
        ProfileWithBackendTest.signOutAndForget();
        BrowseWithBackendTest.forgetCatalogState();
    }

    /** Signed in, the title's details, the cast button and the TV in its chooser: a cast session; answers the details. */
    private Activity detailsCastingToTheTv(boolean subscribed) {
        return detailsCastingToTheTv(subscribed, false);
    }

    /** The same, in Spanish when asked (Welcome's ES first). */
    private Activity detailsCastingToTheTv(boolean subscribed, boolean spanish) {
        if (spanish)
            WelcomeActivityTest.chooseLanguage(host, R.id.welcome_common_language_esp);
        backend.createAccount(email, "secret1");
        LandingActivity landing = PurchaseWithBackendTest.signIn(host, email, "secret1");
        backend.markSubscribed(email, subscribed);
        if (host.settle(() -> !Host.dialogs(landing).isEmpty(), 5000))
            Host.tap(Host.dialogs(landing).get(0).getDialog().findViewById(R.id.done));

        // the title's details
        assertTrue(host.describe(), host.settle(() -> ContinueWatchingWithBackendTest.cardInRow(landing, "New Releases", "Iron Orchard") != null, 15000));
        Host.tap(ContinueWatchingWithBackendTest.cardInRow(landing, "New Releases", "Iron Orchard"));
        assertTrue(host.describe(), host.settle(() -> host.reached(ContentDetailActivity.class)
                && texts(host.current()).contains("Iron Orchard"), 15000));
        Activity details = host.current();

        // the cast button: its chooser lists the TV; choosing it starts the session
        Host.tap(details.findViewById(R.id.media_route_button));
        assertTrue(host.describe(), host.settle(() -> !Host.dialogs(details).isEmpty(), 5000));
        DialogFragment chooser = Host.dialogs(details).get(0);
        assertTrue(host.describe(), Host.visibleTexts(chooser.getDialog().getWindow().getDecorView()).contains(CastTv.NAME));
        ListView routes = chooser.getDialog().findViewById(androidx.mediarouter.R.id.mr_chooser_list);
        Host.tap(routes.getChildAt(0));
        assertTrue(tv.received.toString(), host.settle(() -> CastManager.isCastActive() && tv.received.contains("GET_STATUS"), 5000));
        assertTrue(tv.received.toString(), tv.received.contains("receiver LAUNCH"));
        assertEquals("the receiver's launch carries the account", backend.accounts.get(email).id, tv.launchCredentials);
        // the cast button reads on the details' dark header: it takes a dark theme's light art
        TypedArray theme = details.findViewById(R.id.media_route_button).getContext()
                .obtainStyledAttributes(new int[] {androidx.appcompat.R.attr.isLightTheme});
        assertFalse("the cast button's art is dark, on the dark header", theme.getBoolean(0, true));
        theme.recycle();
        return details;
    }

    @Test
    public void castATitleFromItsDetailsPauseSeekAndStopCastingBackToThePhone() throws Exception {
        Activity details = detailsCastingToTheTv(true);

        // play: the replacement's play check, then the load on the TV; the expanded controller shows the title playing
        Host.tap(details.findViewById(R.id.play_button));
        assertTrue(host.describe(), host.settle(() -> host.reached(CastExpandedActivity.class)
                && texts(host.current()).containsAll(List.of("Iron Orchard", "Casting to " + CastTv.NAME)), 15000));
        assertTrue(backend.received().toString(), backend.saw("GET /api/v1/playback?contentId=1002"));
        assertEquals("PLAYING", tv.playerState);
        JSONObject metadata = tv.media.getJSONObject("metadata");
        assertEquals("Iron Orchard", metadata.getString("title"));
        assertTrue(tv.media.getString("entity"), tv.media.getString("entity").endsWith("/en/play/1002"));
        assertEquals("the account's session token", backend.accounts.get(email), backend.sessions.get(metadata.getString("token")));
        assertEquals(backend.accounts.get(email).id, tv.credentials);
        assertTrue(metadata.getString("deviceId").length() > 0);

        // the mini controller on the details shows it too, and opens the expanded controller again
        host.current().onBackPressed();
        assertTrue(host.describe(), host.settle(() -> host.current() == details
                && Host.visibleTexts(details.findViewById(R.id.castMiniController)).contains("Iron Orchard"), 5000));
        Host.tap(ArtistDetailWithBackendTest.withText(details.findViewById(R.id.castMiniController), "Iron Orchard"));
        assertTrue(host.describe(), host.settle(() -> host.reached(CastExpandedActivity.class), 5000));
        Activity expanded = host.current();

        // a minute on the TV's clock: the position moves there and on the controller (which shows the
        // position it last asked for, up to a second behind), on its one seek bar too
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        assertTrue(String.valueOf(tv.position()), tv.position() >= 60);
        assertTrue(host.describe(), host.settle(() -> texts(expanded).contains("00:59") || texts(expanded).contains("01:00") || texts(expanded).contains("01:01"), 3000));
        assertOneSeekBarAboveTheTimes(expanded);
        assertTrue(String.valueOf(((SeekBar) expanded.findViewById(R.id.cast_seek_bar_custom)).getProgress()),
                ((SeekBar) expanded.findViewById(R.id.cast_seek_bar_custom)).getProgress() >= 59000);

        // each button has its word under it; ten seconds back and forward show their own placeholders, not the skip art
        int[] buttons = {R.id.button_0, R.id.button_1, R.id.button_play_pause_toggle, R.id.button_2, R.id.button_3};
        List<String> words = List.of("Captions", "Rewind", "Play / Pause", "Forward", "Volume");
        for (int i = 0; i < buttons.length; i++)
            assertEquals(List.of(words.get(i)), Host.visibleTexts((View) expanded.findViewById(buttons[i]).getParent()));
        assertEquals(R.drawable.player_rewind_icon, shadowOf(((ImageView) expanded.findViewById(R.id.button_1)).getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.player_forward_icon, shadowOf(((ImageView) expanded.findViewById(R.id.button_2)).getDrawable()).getCreatedFromResId());

        // pause, then ten seconds forward: both reach the TV; the toggle's art shows the state
        android.widget.ImageView toggle = expanded.findViewById(R.id.button_play_pause_toggle);
        assertEquals(R.drawable.ic_pause_shadow_white, shadowOf(toggle.getDrawable()).getCreatedFromResId());
        Host.tap(toggle);
        assertTrue(tv.received.toString(), host.settle(() -> "PAUSED".equals(tv.playerState)
                && shadowOf(toggle.getDrawable()).getCreatedFromResId() == R.drawable.ic_play_shadow_white, 3000));
        double paused = tv.position();
        Host.tap(expanded.findViewById(R.id.button_2));
        assertTrue(tv.received.toString(), host.settle(() -> tv.received.contains("SEEK") && Math.abs(tv.position() - paused - 10) < 0.5, 3000));
        assertEquals("PAUSED", tv.playerState);

        // the cast button's dialog: "Stop casting" stops the TV's receiver and ends the session; the title plays on the phone
        Host.tap(find(expanded.findViewById(R.id.toolbar), MediaRouteButton.class));
        assertTrue(host.describe(), host.settle(() -> !Host.dialogs(expanded).isEmpty(), 5000));
        TextView stop = Host.dialogs(expanded).get(0).getDialog().findViewById(android.R.id.button1);
        assertTrue(stop.getText().toString(), stop.getText().toString().contains("Stop casting"));
        Host.tap(stop);
        assertTrue(host.describe(), host.settle(() -> host.reached(AVideoPlayer.class) && !CastManager.isCastActive(), 10000));
        assertTrue(tv.received.toString(), tv.received.contains("receiver STOP"));
        assertEquals("IDLE", tv.playerState);
        // the player's cellular prompt, then the phone's own play session
        if (host.settle(() -> !Host.dialogs(host.current()).isEmpty(), 3000))
            Host.tap(Host.dialogs(host.current()).get(0).getDialog().findViewById(R.id.positiveButton));
        assertTrue(backend.received().toString(), host.settle(() -> backend.saw("POST /api/v1/playback/start"), 10000));
        assertTrue(host.describe(), host.settle(() -> PlaybackWithBackendTest.player(host) != null && PlaybackWithBackendTest.player(host).hasPlaySession(), 10000));
        PlaybackWithBackendTest.leavePlayer(host);
    }

    /**
     * In Spanish, the controller's settings list the audio and subtitle languages the TV reports for
     * the title (the languages of its play session): heading first, English playing, subtitles off;
     * a choice reaches the TV. The controller's one seek bar stands above its times.
     */
    @Test
    public void theControllersSettingsChooseTheTitlesAudioAndSubtitlesOnTheTv() {
        Activity details = detailsCastingToTheTv(true, true);
        Host.tap(details.findViewById(R.id.play_button));
        assertTrue(host.describe(), host.settle(() -> host.reached(CastExpandedActivity.class)
                && texts(host.current()).contains("Iron Orchard") && tv.received.contains("LOAD"), 15000));
        Activity expanded = host.current();
        assertEquals("es", expanded.getResources().getConfiguration().getLocales().get(0).getLanguage());
        assertOneSeekBarAboveTheTimes(expanded);
        assertEquals(List.of("AUDIO en"), tv.activeTracks());

        Host.tap(expanded.findViewById(R.id.button_settings));
        assertTrue(host.describe(), host.settle(() -> Host.dialogs(expanded).stream().anyMatch(d -> d instanceof CastSettingsDialog), 3000));
        View dialog = Host.dialogs(expanded).get(0).getDialog().getWindow().getDecorView();
        RadioGroup audio = dialog.findViewById(R.id.audio_lang_rg), subtitles = dialog.findViewById(R.id.subtitle_lang_rg);
        assertEquals(List.of("Audio y subtítulos", "Audio"), Host.visibleTexts(dialog).subList(0, 2));
        assertEquals(Set.of("English", "Español"), Set.copyOf(Host.visibleTexts(audio)));
        assertEquals("Subtítulos", Host.visibleTexts(dialog).get(4));
        // "off" leads the subtitles
        assertEquals(List.of("Desactivado"), Host.visibleTexts(subtitles).subList(0, 1));
        assertEquals(Set.of("Desactivado", "English", "Español"), Set.copyOf(Host.visibleTexts(subtitles)));
        // at its size, read from the top down, the card's pointer under the card
        assertEquals(List.of(expanded.getResources().getDimensionPixelSize(R.dimen.cast_dialog_width),
                expanded.getResources().getDimensionPixelSize(R.dimen.cast_dialog_height)), List.of(dialog.getWidth(), dialog.getHeight()));
        View previous = null;
        for (View line : shown(dialog.findViewById(R.id.container), new java.util.ArrayList<>())) {
            assertTrue(line + " under " + previous, previous == null || top(line) >= top(previous) + previous.getHeight());
            previous = line;
        }
        View card = dialog.findViewById(R.id.container_scrollview), pointer = dialog.findViewById(R.id.cast_triangle);
        assertTrue(pointer.isShown() && top(pointer) >= top(card) + card.getHeight() && top(pointer) + pointer.getHeight() <= top(dialog) + dialog.getHeight());
        assertEquals("English", checked(audio));
        assertEquals("Desactivado", checked(subtitles));

        // Spanish audio, then English subtitles: each reaches the TV
        Host.tap(ArtistDetailWithBackendTest.withText(audio, "Español"));
        assertTrue(tv.received + " " + tv.activeTracks(), host.settle(() -> tv.activeTracks().equals(List.of("AUDIO es")), 3000));
        Host.scrollTo(ArtistDetailWithBackendTest.withText(subtitles, "English"));
        Host.tap(ArtistDetailWithBackendTest.withText(subtitles, "English"));
        assertTrue(tv.received + " " + tv.activeTracks(), host.settle(() -> Set.copyOf(tv.activeTracks()).equals(Set.of("AUDIO es", "TEXT en")), 3000));
    }

    @Test
    public void anUnsubscribedAccountsPlayIsRefusedAndNothingLoadsOnTheTv() {
        Activity details = detailsCastingToTheTv(false);
        Host.tap(details.findViewById(R.id.play_button));
        // the replacement refuses the play check: the app's purchase flow, and the TV stays idle
        assertTrue(host.describe(), host.settle(() -> host.reached(AuthenticationActivity.class)
                && backend.saw("GET /api/v1/playback?contentId=1002"), 15000));
        assertFalse(tv.received.toString(), tv.received.contains("LOAD"));
        assertEquals("IDLE", tv.playerState);
        host.current().finish();
    }

    @Test
    public void aTvChosenWhileTheNextEpisodePlaysGetsThatEpisode() throws Exception {
        // "Last Tram" plays to its end and the same player goes on to "Depot"
        PlaybackWithBackendTest.playLastTramNearItsEnd(host, email);
        assertTrue(backend.received().toString(), PlaybackWithBackendTest.watch(host, () -> PlaybackWithBackendTest.plays(host, "2112")));

        // the TV chosen in the phone's own cast menu: the player hands the episode it plays to the TV
        MediaRouter router = MediaRouter.getInstance(host.current());
        router.getRoutes().stream().filter(route -> CastTv.NAME.equals(route.getName())).findFirst().get().select();
        assertTrue(tv.received.toString(), host.settle(() -> tv.media != null && "PLAYING".equals(tv.playerState), 15000));
        assertTrue(tv.media.getString("entity"), tv.media.getString("entity").endsWith("/en/play/2112"));
        assertTrue(backend.received().toString(), backend.saw("GET /api/v1/playback?contentId=2112"));
    }

    /** The controller shows one seek bar, the one the app binds, whole above the position and duration. */
    private static void assertOneSeekBarAboveTheTimes(Activity expanded) {
        View bar = expanded.findViewById(R.id.cast_seek_bar_custom);
        assertTrue("the app's seek bar shown", bar.isShown() && bar.getHeight() > 0);
        assertFalse("the framework's seek bar shown too", expanded.findViewById(R.id.cast_seek_bar).isShown() || expanded.findViewById(R.id.seek_bar).isShown());
        for (int id : new int[] {R.id.start_text, R.id.end_text}) {
            View time = expanded.findViewById(id);
            assertTrue(((TextView) time).getText() + " under the seek bar", time.isShown() && top(time) >= top(bar) + bar.getHeight());
        }
    }

    private static int top(View view) {
        int[] at = new int[2];
        view.getLocationOnScreen(at);
        return at[1];
    }

    /** The shown texts under a view, in layout order. */
    private static List<View> shown(View view, List<View> out) {
        if (view.isShown() && view instanceof TextView && ((TextView) view).length() > 0)
            out.add(view);
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
            shown(((ViewGroup) view).getChildAt(i), out);
        return out;
    }

    private static String checked(RadioGroup group) {
        return ((TextView) group.findViewById(group.getCheckedRadioButtonId())).getText().toString();
    }

    private static List<String> texts(Activity activity) {
        return Host.visibleTexts(activity.getWindow().getDecorView());
    }

    private static <V extends View> V find(View view, Class<V> type) {
        if (type.isInstance(view))
            return type.cast(view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                V found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null)
                    return found;
            }
        return null;
    }
}
