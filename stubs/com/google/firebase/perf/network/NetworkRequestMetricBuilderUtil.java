// Stand-in for com.google.firebase.perf.network.NetworkRequestMetricBuilderUtil (firebase-perf, not
// served): ends a request metric that stopped on an error.
package com.google.firebase.perf.network;

import com.google.firebase.perf.metrics.NetworkRequestMetricBuilder;

public final class NetworkRequestMetricBuilderUtil {

    private NetworkRequestMetricBuilderUtil() {
    }

    /** Without a response code the request counts as a client error; the metric is then ended. */
    public static void logError(NetworkRequestMetricBuilder builder) {
        if (!builder.hasHttpResponseCode()) {
            builder.setNetworkClientErrorReason();
        }
        builder.build();
    }
}
