package com.alroto.handheld.integration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.tv.TvContract;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;

import app.activation.HomeFeeds;
import app.activation.UserDataManager;
import app.scroll.ViewHelper;

import backend.Backend;
import backend.Host;
import backend.Library;
import backend.TvProvider;

import com.alroto.handheld.BrowseWithBackendTest;
import com.alroto.handheld.ProfileWithBackendTest;
import com.alroto.handheld.PurchaseWithBackendTest;
import com.alroto.handheld.SplashActivity;
import com.alroto.starzplay.android.R;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Job 31, Android TV home channel: the boot / INITIALIZE_PROGRAMS broadcast reaches the manifest
 * receiver InitializeChannelJob, which schedules the 6-hourly ChannelJobService with JobScheduler;
 * on a TV the channel and Watch-Next are filled from the replacement's recommender and the
 * account's continue watching.
 */
@RunWith(RobolectricTestRunner.class)
public class InitializeChannelJobTest {
    private static final long SIX_HOURS = 6L * 60 * 60 * 1000;

    private Application context;
    private JobScheduler scheduler;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // the immediate sync runs inline, so its outcome is known when the broadcast returns
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void tearDown() {
        ShadowPausedAsyncTask.reset();
    }

    private void broadcast(String action) {
        context.sendBroadcast(new Intent(action).setPackage(context.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void bootSchedulesPeriodicChannelJob() {
        broadcast(Intent.ACTION_BOOT_COMPLETED);

        List<JobInfo> jobs = scheduler.getAllPendingJobs();
        assertEquals(1, jobs.size());
        JobInfo job = jobs.get(0);
        assertEquals(new ComponentName(context, ChannelJobService.class), job.getService());
        assertTrue(job.isPeriodic());
        assertEquals(SIX_HOURS, job.getIntervalMillis());
        assertFalse(job.isPersisted());
        assertEquals(JobInfo.NETWORK_TYPE_ANY, job.getNetworkType());
        // this device has no TV provider: the immediate sync stops before touching anything
        assertFalse(PreferenceManager.getDefaultSharedPreferences(context).contains("aall"));
    }

    /** One column of a TV provider table's rows, in row order. */
    private List<String> rows(Uri table, String column) {
        List<String> out = new ArrayList<>();
        try (Cursor c = context.getContentResolver().query(table, new String[] {column}, null, null, null)) {
            while (c.moveToNext())
                out.add(c.getString(0));
        }
        return out;
    }

    // Job 31 with the backend replacement on a device with a TV provider: signed in, Home (with the
    // recommender's carousel and a continue-watching row) loads the recommender's titles and the
    // account's continue watching; the app's channel gets the recommended titles and Watch-Next the
    // title the account is watching, each opening its play link. The channel job Splash schedules
    // stands down while the app's own feeds keep them.
    @Test
    public void channelAndWatchNextFilledFromTheRecommenderAndContinueWatching() {
        JsonArray home = Backend.get().section("catalog").getAsJsonObject("pages").getAsJsonArray("home");
        JsonObject carousel = JsonParser.parseString("{\"blockType\": \"PERSONALIZED_CAROUSEL\", \"populateVia\": \"recommender\","
                + " \"contentTypes\": [\"Movie\"]}").getAsJsonObject();
        JsonObject watching = JsonParser.parseString("{\"blockType\": \"CONTINUE_WATCHING_SWIM_LANE\", \"title\": \"Continue Watching\","
                + " \"contentTypes\": [\"Movie\"]}").getAsJsonObject();
        home.add(carousel);
        home.add(watching);
        BrowseWithBackendTest.forgetCatalogState();
        try {
            String email = "tv-" + UUID.randomUUID() + "@example.com";
            Library.resumePoint(Backend.get().createAccount(email, "secret1"), "1002", 600, false);
            Backend.get().clearReceived();
            Host host = new Host();
            TvProvider.install();
            PurchaseWithBackendTest.signIn(host, email, "secret1");

            List<String> recommended = List.of("Harbor Lights", "Northern Line", "Iron Orchard", "Silent Tide", "Paper Comets");
            assertTrue(host.describe() + Backend.get().received(), host.settle(() ->
                    rows(TvContract.PreviewPrograms.CONTENT_URI, TvContract.PreviewPrograms.COLUMN_TITLE).equals(recommended)
                            && !rows(TvContract.WatchNextPrograms.CONTENT_URI, TvContract.WatchNextPrograms.COLUMN_TITLE).isEmpty(), 10000));
            assertTrue(Backend.get().received().toString(), Backend.get().received().stream().anyMatch(r -> r.contains("/recommendations/")));
            assertTrue(Backend.get().received().contains("GET /api/v1/user/history/continue"));
            assertEquals(List.of(context.getString(R.string.app_name) + " Recommended"),
                    rows(TvContract.Channels.CONTENT_URI, TvContract.Channels.COLUMN_DISPLAY_NAME));
            assertTrue(rows(TvContract.PreviewPrograms.CONTENT_URI, TvContract.PreviewPrograms.COLUMN_INTENT_URI).get(0).endsWith("/en/play/1001"));
            assertEquals(List.of("Iron Orchard"), rows(TvContract.WatchNextPrograms.CONTENT_URI, TvContract.WatchNextPrograms.COLUMN_TITLE));
            assertTrue(rows(TvContract.WatchNextPrograms.CONTENT_URI, TvContract.WatchNextPrograms.COLUMN_INTENT_URI).get(0).endsWith("/en/play/1002"));
            assertEquals(List.of("600000"), rows(TvContract.WatchNextPrograms.CONTENT_URI, TvContract.WatchNextPrograms.COLUMN_LAST_PLAYBACK_POSITION_MILLIS));

            // five seconds after start Splash schedules the channel job; its first sync stands down
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
            // (the device's job scheduler as Splash asked it; this host keeps one per context)
            JobScheduler splashScheduler = (JobScheduler) host.started.stream().map(c -> c.get())
                    .filter(a -> a instanceof SplashActivity).findFirst().get().getSystemService(Context.JOB_SCHEDULER_SERVICE);
            assertTrue(splashScheduler.getPendingJob(ViewHelper.toCodeOffset(17)).isPeriodic());
            assertEquals(recommended, rows(TvContract.PreviewPrograms.CONTENT_URI, TvContract.PreviewPrograms.COLUMN_TITLE));
        } finally {
            TvProvider.uninstall();
            TvChannelSync.channelSupport = null;
            home.remove(watching);
            home.remove(carousel);
            HomeFeeds.instance.carouselLoader.clear();
            UserDataManager.getInstance().continueWatching.clear();
            BrowseWithBackendTest.forgetCatalogState();
            ProfileWithBackendTest.signOutAndForget();
        }
    }

    @Test
    public void initializeProgramsReplacesPersistedJobAndClearsLegacyJob() {
        ComponentName service = new ComponentName(context, ChannelJobService.class);
        int jobId = ViewHelper.toCodeOffset(17);
        scheduler.schedule(new JobInfo.Builder(jobId, service).setPeriodic(SIX_HOURS).setPersisted(true).build());
        scheduler.schedule(new JobInfo.Builder(1, service).setMinimumLatency(1000).build());

        broadcast("com.google.android.mediahome.action.INITIALIZE_PROGRAMS");

        assertFalse("stale persisted job rebuilt", scheduler.getPendingJob(jobId).isPersisted());
        assertNull("legacy job 1 cancelled", scheduler.getPendingJob(1));
    }

    @Test
    public void amazonDeviceCancelsInsteadOfScheduling() {
        ShadowBuild.setManufacturer("Amazon");
        ComponentName service = new ComponentName(context, ChannelJobService.class);
        scheduler.schedule(new JobInfo.Builder(ViewHelper.toCodeOffset(17), service).setPeriodic(SIX_HOURS).build());

        broadcast(Intent.ACTION_BOOT_COMPLETED);

        assertTrue(scheduler.getAllPendingJobs().isEmpty());
    }
}
