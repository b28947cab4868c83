// Stand-in for com.google.firebase.perf.metrics.NetworkRequestMetricBuilder (firebase-perf, not
// served): collects the values of one network request metric. Nothing is sent anywhere.
package com.google.firebase.perf.metrics;

public final class NetworkRequestMetricBuilder {

    private long timeToResponseCompletedMicros = -1;
    private int httpResponseCode = -1;
    private boolean networkClientError;
    private boolean built;

    public NetworkRequestMetricBuilder setTimeToResponseCompletedMicros(long micros) {
        timeToResponseCompletedMicros = micros;
        return this;
    }

    public long getTimeToResponseCompletedMicros() {
        return timeToResponseCompletedMicros;
    }

    public NetworkRequestMetricBuilder setHttpResponseCode(int code) {
        httpResponseCode = code;
        return this;
    }

    public boolean hasHttpResponseCode() {
        return httpResponseCode != -1;
    }

    /** Marks the request as failed on the client side (no response code was received). */
    public NetworkRequestMetricBuilder setNetworkClientErrorReason() {
        networkClientError = true;
        return this;
    }

    public boolean isNetworkClientError() {
        return networkClientError;
    }

    /** Ends the metric; later calls do nothing more. */
    public void build() {
        built = true;
    }

    public boolean isBuilt() {
        return built;
    }
}
