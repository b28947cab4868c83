package perf.config;

/**
 * Background twin of ForegroundEventCountFlag: same base, and the returned keys
 * end in Background and _bg.
 */
public final class BackgroundEventCountFlag extends com.google.firebase.perf.config.ConfigurationFlag {
    public static BackgroundEventCountFlag instance;

    public BackgroundEventCountFlag() {
        super();
    }

    @Override
    public final String getMetadataFlag() {
        return "com.google.firebase.perf.TraceEventCountBackground";
    }

    @Override
    public final String getRemoteConfigFlag() {
        return "fpr_rl_trace_event_count_bg";
    }
}
