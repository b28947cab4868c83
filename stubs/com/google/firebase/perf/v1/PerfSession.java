// Stand-in for the firebase-perf proto com.google.firebase.perf.v1.PerfSession (not served): the
// id of the performance session a metric belongs to.
package com.google.firebase.perf.v1;

public final class PerfSession {

    private final String sessionId;

    private PerfSession(String sessionId) {
        this.sessionId = sessionId;
    }

    public String getSessionId() {
        return sessionId;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {
        private String sessionId = "";

        public Builder setSessionId(String sessionId) {
            this.sessionId = sessionId;
            return this;
        }

        public PerfSession build() {
            return new PerfSession(sessionId);
        }
    }
}
