package perf.config;

/**
 * Background twin of ForegroundEventCountFlag: same base, same 0 argument, and the returned keys
 * end in Background and _bg.
 */
public final class BackgroundEventCountFlag extends android.support.v4.media.a_2 {
    public static BackgroundEventCountFlag instance;

    public BackgroundEventCountFlag() {
        super(0);
    }

    @Override
    public final String c() {
        return "com.google.firebase.perf.TraceEventCountBackground";
    }

    @Override
    public final String f() {
        return "fpr_rl_trace_event_count_bg";
    }
}
