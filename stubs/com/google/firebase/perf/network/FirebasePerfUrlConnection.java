// Stand-in for com.google.firebase.perf.network.FirebasePerfUrlConnection (firebase-perf, not served).
// The real class wraps the connection to record network timing metrics; without the performance SDK
// there is nothing to record, so the connection is handed back as it is.
package com.google.firebase.perf.network;

public class FirebasePerfUrlConnection {

    private FirebasePerfUrlConnection() {
    }

    /** Returns the given connection; network metrics are not collected. */
    public static Object instrument(Object connection) {
        return connection;
    }
}
