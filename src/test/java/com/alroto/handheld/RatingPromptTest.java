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

import androidx.fragment.app.Fragment;

import app.activation.CallbackAdapter;
import app.activation.LoaderRegistry;
import app.content.Content;
import app.content2.PartnerPropertiesRequest;
import app.dialogs.RatingDialog;
import app.imageloading.PreferencesHelper;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import types.ContentType;

/**
 * Job 34, rate the app: when the player returns a watched movie, BaseActivity.checkRatings opens
 * the rating dialog once the viewed-titles and app-launch counts reach the thresholds from the
 * partner properties (fed through the app's own PartnerPropertiesRequest parser); it is shown once.
 */
@RunWith(RobolectricTestRunner.class)
public class RatingPromptTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private MiscActivity activity;
    private Content movie;

    @Before
    public void twoLaunchesTwoTitlesAndThresholdsOfTwo() throws Exception {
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

    private RatingDialog shownDialog() {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof RatingDialog) {
                return (RatingDialog) fragment;
            }
        }
        return null;
    }

    @Test
    public void watchedMovieAtThresholdsOpensRatingDialog() {
        watchMovie();

        assertNotNull("rating dialog shown", shownDialog());
        assertTrue("marked as offered", PreferencesHelper.getBoolean2(context, "com.lg.ratings.already.rated", false));
    }

    @Test
    public void ratingDialogIsOfferedOnlyOnce() {
        watchMovie();
        shownDialog().dismiss();
        shadowOf(Looper.getMainLooper()).idle();

        watchMovie();

        assertNull("not offered again", shownDialog());
    }
}
