package perf.config;

/**
 * Foreground twin of BackgroundEventCountFlag; only the two returned keys differ, ending in
 * Foreground and _fg.
 */
public final class ForegroundEventCountFlag extends android.support.v4.media.a_2 {
    public static ForegroundEventCountFlag instance;

    public ForegroundEventCountFlag() {
        super(0);
    }

    @Override
    public final String c() {
        return "com.google.firebase.perf.TraceEventCountForeground";
    }

    @Override
    public final String f() {
        return "fpr_rl_trace_event_count_fg";
    }
}
