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
import android.os.Looper;
import android.preference.PreferenceManager;

import app.scroll.ViewHelper;

import java.util.List;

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
 * receiver InitializeChannelJob, which schedules the 6-hourly ChannelJobService with JobScheduler.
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
