package perf.config;

/**
 * Same shape as the event-count flags, but c() and f() return the trace sampling rate keys.
 */
public final class TraceSamplingRateFlag extends android.support.v4.media.a_2 {
    public static TraceSamplingRateFlag instance;

    public TraceSamplingRateFlag() {
        super(0);
    }

    @Override
    public final String c() {
        return "com.google.firebase.perf.TraceSamplingRate";
    }

    @Override
    public final String f() {
        return "fpr_vc_trace_sampling_rate";
    }
}
