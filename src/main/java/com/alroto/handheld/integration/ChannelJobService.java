/*
 * Runs a TvChannelSync.SyncTask each time the scheduler starts this job, after onCreate
 * initializes the application. onStartJob returns true so the job stays active until onPostExecute
 * calls jobFinished without a reschedule request, and onStopJob returns false, so an interrupted
 * run is not retried.
 */
package com.alroto.handheld.integration;

import android.app.job.JobParameters;
import android.app.job.JobService;

import com.alroto.android.starzcommon.util.AppUtil;

import java.util.Objects;

public class ChannelJobService extends JobService {

    @Override
    public void onCreate() {
        super.onCreate();
        AppUtil.initializeApplication(this, null);
    }

    @Override
    public boolean onStartJob(final JobParameters params) {
        Objects.toString(params);
        new TvChannelSync.SyncTask(this, "ChannelBuildJob", null) {
            @Override
            public void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                jobFinished(params, false);
                Objects.toString(params);

            }
        }.execute();

        return true;
    }

    @Override
        public boolean onStopJob(JobParameters params) {

        Objects.toString(params);
        return false;
    }
}
