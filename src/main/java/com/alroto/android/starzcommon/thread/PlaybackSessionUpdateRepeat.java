/*
 * Queues playback Update requests for a fragment's play session, one per fireUpdate call.
 * fireUpdate checks the session and the lifecycle first; a live session gets no request, and every
 * other usable session gets a new PlaybackRequest that reports to the shared listener. That
 * listener acts only on errors, finishing the activity when a non-retryable error arrives while
 * the app is not safely in the foreground.
 */
package com.alroto.android.starzcommon.thread;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.alroto.android.starzcommon.util.AppUtil;
import com.alroto.android.starzcommon.util.L;

import hd.PlaySession;
import app.network2.RequestQueueManager;
import app.network2.WorkerTask;

import reporting.ErrorReporter;

import java.util.Objects;
import java.util.Timer;

/**
 Posts playback session update requests for a fragment's play session.
 When the session or the hosting activity / fragment is no longer usable, it reports the situation and cancels its timers.
 */
final public class PlaybackSessionUpdateRepeat {

    public final String logTag = AppUtil.describeObject(this);
    public final FragmentActivity activity;
    public final Fragment fragment;
    public final long repeatDelay;
    public Timer timer;
    public WorkerTask timerTask = null;
    public final PlaySession playSession;

    public PlaybackSessionUpdateRepeat(Fragment fragment, long repeatDelay, PlaySession session)    {
        cancelTimers();
        this.fragment = fragment;
        // The activity is read once here, so it stays the one the fragment was attached to at
        // construction; if the fragment was detached, getActivity returns null.
        this.activity = fragment.getActivity();
        this.repeatDelay = repeatDelay;
        this.playSession = session;
    }

    /**
     * Cancels the task before the timer and nulls both, so a second call does nothing.
     */
    public final void cancelTimers() {
        if (timerTask != null) {
            timerTask.cancel();
            timerTask = null;
        }
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    public final ResponseCallback listener = new ResponseCallback() {

        @Override
        public void onSuccess(Object result, ApiRequest.RequestParams params) {
            Objects.toString(result);
            Objects.toString(params);
        }

        @Override
        public boolean isValid(boolean value) {
            return true;
        }

        @Override
        public void onError(com.android.volley.VolleyError error, ApiRequest.RequestParams params) {

            Objects.toString(error);
            Objects.toString(params);
            // Retryable errors are ignored here, as are errors arriving after the activity is no
            // longer lifecycle-ready.
            if (!PlaybackRequest.isRetryableError(error)) {
                if (AppUtil.isLifecycleReady(activity, false)) {
                    PlaybackRequest.PlaybackAction action = ((PlaybackRequest.PlaybackParams) params).action;
                    // the session cannot be posted while the app is not safely in the foreground, so the activity quits
                    if (!AppUtil.isStateSafe() || !AppUtil.isAppVisible()) {
                        AppUtil.isStateSafe();
                        AppUtil.isAppVisible();
                        activity.finish();
                    }
                }
            }
        }

        @Override
        public void onParsed(Object result, boolean fromCache, ApiRequest.RequestParams params) {
            Objects.toString(result);
            Objects.toString(params);

        }
    };

    public final void fireUpdate()    {
        final FragmentActivity a = activity;
        final Fragment f = fragment;
        // The session counts as unusable when it is missing, meant for download, stopped, or being
        // stopped (stoppingFrom above zero), or when either the activity or the fragment is not
        // lifecycle-ready.
        if ((playSession == null) || playSession.isForDownload || playSession.isStopped ||(playSession.stoppingFrom > 0) ||
                !AppUtil.isLifecycleReady(a, false) || !AppUtil.isLifecycleReady(f, false) )
        {
            ErrorReporter.getInstance().report(new L.UnExpectedBehavior("RequestPlaybackSessionUpdateRepeat.fire INVALID playSession:" + playSession
                    + " , activitySafe?" + AppUtil.isLifecycleReady(a, false) + " , fragmentSafe?" + AppUtil.isLifecycleReady(f, false) ));
            cancelTimers();
        } else if (playSession.isLive()) {
            Objects.toString(playSession);

        } else {
            Objects.toString(playSession);
            final PlaybackRequest playbackRequest
                    = new PlaybackRequest(a.getApplicationContext(), listener, new PlaybackRequest.PlaybackParams(playSession, null, PlaybackRequest.PlaybackAction.Update, null, -1));

            RequestQueueManager.instance.enqueue(playbackRequest);

        }
    }
}
