package com.alroto.handheld;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import app.activation.CallbackAdapter;
import app.activation.LoaderRegistry;
import app.content.Content;
import app.content2.PartnerPropertiesRequest;
import app.dialogs.RatingDialog;
import app.imageloading.PreferencesHelper;
import backend.Backend;
import backend.DeviceSurface;
import backend.Host;
import backend.Library;
import hd.PlaySession;

import com.alroto.starzplay.android.R;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import types.ContentType;

/**
 * Job 34, rate the app: from the launcher, with the replacement's partner properties asking for one
 * launch and one watched title, a subscribed user plays a movie to its end; the player hands the
 * watched title back, counted as viewed, and Landing offers the rating prompt. When the player
 * returns a watched movie, BaseActivity.checkRatings opens the rating dialog once the viewed-titles
 * and app-launch counts reach the thresholds from the partner properties (fed through the app's own
 * PartnerPropertiesRequest parser); it is shown once.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h2400dp")
public class RatingPromptTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private MiscActivity activity;
    private Content movie;

    @Test
    public void aMovieWatchedToItsEndFromHomeBringsTheRatingPrompt() {
        Backend backend = Backend.get();
        thresholdsOnTheReplacement(backend, "1");
        String email = "rating-" + UUID.randomUUID() + "@example.com";
        backend.createAccount(email, "secret1");
        backend.markSubscribed(email, true);
        // another device played "Iron Orchard" to its last seconds
        Library.resumePoint(backend.accounts.get(email), "1002", 5874, false);
        Host host = new Host();
        LandingActivity landing = PlaybackWithBackendTest.signInAs(host, email);
        PlaybackWithBackendTest.playFromContinueWatching(host, landing, "Iron Orchard");
        assertTrue(host.describe(), host.settle(() -> PlaybackWithBackendTest.player(host) != null
                && PlaybackWithBackendTest.player(host).hasPlaySession(), 15000));
        PlaySession session = (PlaySession) PlaybackWithBackendTest.player(host).session;

        // it plays to its end: the session stops there, the player closes and Landing offers the rating prompt
        assertTrue(host.describe(), PlaybackWithBackendTest.watch(host, () -> host.reached(LandingActivity.class) && shownDialog(landing) != null));
        assertTrue(backend.received().toString(), host.settle(() -> session.isStopped, 10000));
        assertTrue(backend.received().toString(), Library.history(backend.accounts.get(email)).get("1002").resumeSeconds >= 5878);
        List<String> texts = Host.visibleTexts(shownDialog(landing).getDialog().getWindow().getDecorView());
        assertTrue(texts.toString(), texts.contains(landing.getString(R.string.love_content, "Iron Orchard")));
        // the prompt reads on its card, its bar draws its five stars and no more, its close button
        // has a size and its word; its submit (no stars) asks for feedback with one Cancel
        View prompt = shownDialog(landing).getDialog().getWindow().getDecorView();
        ScreensReadWithBackendTest.assertCardReads(prompt);
        ScreensReadWithBackendTest.assertCardNotPage(prompt);
        ScreensReadWithBackendTest.assertReadsDown(prompt, R.id.dialog_title, R.id.dialog_text, R.id.rating_play_content, R.id.rating_bar, R.id.rating_checkbox_do_not_show, R.id.rating_submit_button);
        android.widget.RatingBar stars = prompt.findViewById(R.id.rating_bar);
        assertEquals(5 * ((android.graphics.drawable.LayerDrawable) stars.getProgressDrawable()).getDrawable(0).getIntrinsicWidth(), stars.getWidth());
        assertTrue(prompt.findViewById(R.id.rating_close_btn).getHeight() > 0);
        assertEquals(List.of("Close"), Host.visibleTexts((View) prompt.findViewById(R.id.rating_close_btn).getParent()));
        Host.tap(prompt.findViewById(R.id.rating_submit_button));
        assertTrue(host.describe(), host.settle(() -> host.describe().contains(landing.getString(R.string.help_us_do_better)), 5000));
        assertEquals(host.describe(), 1, host.describe().split("text: Cancel\n", -1).length - 1);
        ScreensReadWithBackendTest.assertCardNotPage(Host.dialogs(landing).stream().filter(app.dialogs.ConfirmDialog2.class::isInstance)
                .findFirst().get().getDialog().getWindow().getDecorView());
    }

    @After
    public void signOut() {
        thresholdsOnTheReplacement(Backend.get(), null);
        ProfileWithBackendTest.signOutAndForget();
        BrowseWithBackendTest.forgetCatalogState();
        DeviceSurface.shown = false;
        PlaybackWithBackendTest.releasePlayer();
    }

    /** The replacement's rating thresholds (its partner properties): launches and viewed titles, or none. */
    private static void thresholdsOnTheReplacement(Backend backend, String value) {
        JsonArray properties = backend.data.getAsJsonArray("partnerProperties");
        for (int i = properties.size() - 1; i >= 0; i--)
            if (properties.get(i).getAsJsonObject().get("name").getAsString().startsWith("RATINGS_"))
                properties.remove(i);
        for (String name : new String[] {"RATINGS_CONTENT_VIEWED_NUMBER", "RATINGS_APP_LAUNCH_NUMBER"})
            if (value != null) {
                JsonObject property = new JsonObject();
                property.addProperty("name", name);
                property.addProperty("value", value);
                properties.add(property);
            }
    }

    private void twoLaunchesTwoTitlesAndThresholdsOfTwo() throws Exception {
        String response = "{\"partnerPropertyArray\":{\"partnerProperties\":["
                + "{\"name\":\"RATINGS_CONTENT_VIEWED_NUMBER\",\"value\":\"2\"},"
                + "{\"name\":\"RATINGS_APP_LAUNCH_NUMBER\",\"value\":\"2\"}]}}";
        new PartnerPropertiesRequest(context, (CallbackAdapter) null).parseResponse(response);
        PreferencesHelper.getPrefs(context, null).edit().putInt("com.lg.ratings.app.launch.count", 2).apply();
        PreferencesHelper.putStringSet2(context, "com.lg.ratings.content.count", new HashSet<>(Arrays.asList("1", "2")));

        Intent intent = new Intent(context, MiscActivity.class).putExtra(MiscActivity.EXTRA_FRAGMENT_ID, MiscActivity.SETTINGS);
        activity = Robolectric.buildActivity(MiscActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        movie = new Content();
        movie.id = "2";
        movie.contentType = ContentType.Movie;
        movie.title = "Some Title";
    }

    @After
    public void thresholdsDropped() {
        // the parsed properties live in the process-wide ContentCache
        LoaderRegistry.getInstance().partnerPropertiesLoader.getData().extras.remove("ratings_content_viewed_number");
        LoaderRegistry.getInstance().partnerPropertiesLoader.getData().extras.remove("ratings_app_launch_number");
    }

    /** Plays the movie from the host the way the app does and lets the player return it as watched. */
    private void watchMovie() {
        ((StarzApplication) RuntimeEnvironment.getApplication()).startPlayback(activity, "Settings", movie, null,
                false, false, false, false, false, 0, null);
        ShadowActivity.IntentForResult player = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(AVideoPlayer.class.getName(), player.intent.getComponent().getClassName());
        Intent result = new Intent().putExtra("com.alroto.amznfiretv.fragment.VideoPlayer.content", movie);
        shadowOf(activity).receiveResult(player.intent, Activity.RESULT_OK, result);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static RatingDialog shownDialog(FragmentActivity activity) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof RatingDialog) {
                return (RatingDialog) fragment;
            }
        }
        return null;
    }

    @Test
    public void watchedMovieAtThresholdsOpensRatingDialog() throws Exception {
        twoLaunchesTwoTitlesAndThresholdsOfTwo();
        watchMovie();

        assertNotNull("rating dialog shown", shownDialog(activity));
        assertTrue("marked as offered", PreferencesHelper.getBoolean2(context, "com.lg.ratings.already.rated", false));
    }

    @Test
    public void ratingDialogIsOfferedOnlyOnce() throws Exception {
        twoLaunchesTwoTitlesAndThresholdsOfTwo();
        watchMovie();
        shownDialog(activity).dismiss();
        shadowOf(Looper.getMainLooper()).idle();

        watchMovie();

        assertNull("not offered again", shownDialog(activity));
    }
}
