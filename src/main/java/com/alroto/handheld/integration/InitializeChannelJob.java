/*
 * Schedules a periodic channel sync job when it receives either boot-completed or the home-screen
 * program initialization action. scheduleChannelJob reuses a matching pending job or builds a
 * fresh six-hour, non-persisted one that runs ChannelJobService, then starts one immediate sync.
 * On devices flagged by AppUtil.isAmazonDevice or below Android N it only cancels jobs, and all
 * scheduler failures are swallowed.
 */
package com.alroto.handheld.integration;

import app.scroll.ViewHelper;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.format.DateUtils;

import com.alroto.android.starzcommon.util.AppUtil;

import java.util.Objects;

public class InitializeChannelJob extends BroadcastReceiver {

    public static void scheduleChannelJob(Context context, int jobId) {
        JobScheduler jobScheduler;
        try {
            // Without a scheduler service there is nothing to schedule or cancel, so the method
            // exits.
            jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        } catch (Exception e) {
            return;
        }
        // Here both job id 1 and the requested id are cancelled, so no sync job stays scheduled.
        if (AppUtil.isAmazonDevice() || (Build.VERSION.SDK_INT < Build.VERSION_CODES.N)) {
            try {
                jobScheduler.cancel(1);
                jobScheduler.cancel(jobId);
            } catch (Exception e) {
                // ignored
            }
            return;
        }
        ComponentName service = new ComponentName(context, ChannelJobService.class);
        JobInfo.Builder builder = new JobInfo.Builder(jobId, service);
        builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);
        // The job is not persisted, so it does not survive a reboot; the boot-completed broadcast
        // schedules it again.
        builder.setPersisted(false);
        builder.setPeriodic(6 * DateUtils.HOUR_IN_MILLIS);
        builder.toString();

        try {
            JobInfo jobInfo = jobScheduler.getPendingJob(jobId);
            if (jobInfo != null) {
                // A pending job is kept only if it runs every six hours and is not persisted; for
                // example a persisted six-hour job is cancelled and rebuilt from the builder.
                if (jobInfo.getIntervalMillis() != 6 * DateUtils.HOUR_IN_MILLIS ||
                        jobInfo.isPersisted()) { // canceling in case of is persisted
                    jobScheduler.cancel(jobId);
                    jobInfo = null;
                }
            }

            if (jobInfo == null) {
                jobInfo = builder.build();
            }
            context.toString();
            service.toString();
            Objects.toString(jobInfo);
            jobInfo.getIntervalMillis();
            jobInfo.getMinLatencyMillis();
            // Scheduling with an id that is already pending replaces that job, so calling this
            // again does not add duplicates.
            jobScheduler.schedule(jobInfo);

            // Runs one sync right away instead of waiting for the first periodic run.
            TvChannelSync.runSyncTask(context, "InitChannelBuilderJob.InitJob");

            jobScheduler.cancel(1);

        } catch (Exception e) {
            // ignored
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        AppUtil.describeIntent(intent);

        AppUtil.initializeApplication(context, "InitChannelBuilderJob");

        intent.getExtras();

        String action = intent.getAction();
        if (action != null) {
            switch (action){
                case "com.google.android.mediahome.action.INITIALIZE_PROGRAMS": {
                    // Both actions use the same job id, so a repeated broadcast finds the pending
                    // job rather than adding another.
                    scheduleChannelJob(context, ViewHelper.toCodeOffset(17));
                    break;
                }

                case Intent.ACTION_BOOT_COMPLETED: {
                    scheduleChannelJob(context, ViewHelper.toCodeOffset(17));
                }
            }
        }
    }
}
