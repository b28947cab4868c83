// Stand-in for com.google.firebase.perf.metrics.AppStartTrace (firebase-perf, not served): the
// app-start trace state that the copied first-draw callback reads and fills. Traces are collected
// here and not sent anywhere.
package com.google.firebase.perf.metrics;

import com.google.firebase.perf.util.Clock;
import com.google.firebase.perf.util.Timer;
import com.google.firebase.perf.v1.PerfSession;
import com.google.firebase.perf.v1.TraceMetric;

import java.util.ArrayList;
import java.util.List;

public class AppStartTrace {

    public final Clock clock = new Clock();
    /** Taken when the process started; the start of the app-start trace. */
    public final Timer processStartTime = new Timer();
    /** Taken when this class was loaded. */
    public final Timer classLoadTime = new Timer();
    /** Set once, when the first frame's front-of-queue callback ran. */
    public Timer onDrawPostAtFrontOfQueueTime;
    /** The experiment trace the first-draw values go into. */
    public final TraceMetric.Builder experimentTtid = TraceMetric.newBuilder().setName("_experiment_app_start_ttid");
    public boolean systemForegroundCheck;
    public int onDrawCount;
    public final PerfSession.Builder startSession = PerfSession.newBuilder();
    /** Traces handed to logExperimentTrace, in order. */
    public final List<TraceMetric> loggedTraces = new ArrayList<>();

    public Timer getStartTimer() {
        return processStartTime;
    }

    public Timer getClassLoadTimeCompat() {
        return classLoadTime;
    }

    public void logExperimentTrace(TraceMetric.Builder trace) {
        loggedTraces.add(trace.build());
    }
}
