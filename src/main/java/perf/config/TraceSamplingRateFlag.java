/*
 * Names the manifest metadata key and the remote config parameter used to look up the trace
 * sampling rate.
 */
package perf.config;

public final class TraceSamplingRateFlag extends com.google.firebase.perf.config.ConfigurationFlag {
    public static TraceSamplingRateFlag instance;

    public TraceSamplingRateFlag() {
        super();
    }

    @Override
    public final String getMetadataFlag() {
        return "com.google.firebase.perf.TraceSamplingRate";
    }

    @Override
    public final String getRemoteConfigFlag() {
        return "fpr_vc_trace_sampling_rate";
    }
}
