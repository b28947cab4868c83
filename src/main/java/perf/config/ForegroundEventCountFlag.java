/*
 * Names the two configuration keys for the foreground trace event count: a manifest metadata name
 * and a remote config parameter name.
 */
package perf.config;

public final class ForegroundEventCountFlag extends com.google.firebase.perf.config.ConfigurationFlag {
    public static ForegroundEventCountFlag instance;

    public ForegroundEventCountFlag() {
        super();
    }

    @Override
    public final String getMetadataFlag() {
        return "com.google.firebase.perf.TraceEventCountForeground";
    }

    @Override
    public final String getRemoteConfigFlag() {
        return "fpr_rl_trace_event_count_fg";
    }
}
