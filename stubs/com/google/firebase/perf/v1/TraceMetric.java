// Stand-in for the firebase-perf proto com.google.firebase.perf.v1.TraceMetric (not served): a
// named trace with start, duration, sub-traces, counters, attributes and sessions.
package com.google.firebase.perf.v1;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class TraceMetric {

    private final String name;
    private final long clientStartTimeUs;
    private final long durationUs;
    private final List<TraceMetric> subtraces;
    private final Map<String, Long> counters;
    private final Map<String, String> customAttributes;
    private final List<PerfSession> perfSessions;

    private TraceMetric(Builder b) {
        name = b.name;
        clientStartTimeUs = b.clientStartTimeUs;
        durationUs = b.durationUs;
        subtraces = Collections.unmodifiableList(new ArrayList<>(b.subtraces));
        counters = Collections.unmodifiableMap(new LinkedHashMap<>(b.counters));
        customAttributes = Collections.unmodifiableMap(new LinkedHashMap<>(b.customAttributes));
        perfSessions = Collections.unmodifiableList(new ArrayList<>(b.perfSessions));
    }

    public String getName() { return name; }
    public long getClientStartTimeUs() { return clientStartTimeUs; }
    public long getDurationUs() { return durationUs; }
    public List<TraceMetric> getSubtracesList() { return subtraces; }
    public Map<String, Long> getCountersMap() { return counters; }
    public Map<String, String> getCustomAttributesMap() { return customAttributes; }
    public List<PerfSession> getPerfSessionsList() { return perfSessions; }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {
        private String name = "";
        private long clientStartTimeUs;
        private long durationUs;
        private final List<TraceMetric> subtraces = new ArrayList<>();
        private final Map<String, Long> counters = new LinkedHashMap<>();
        private final Map<String, String> customAttributes = new LinkedHashMap<>();
        private final List<PerfSession> perfSessions = new ArrayList<>();

        /**
         * These setters store a null name, key, value, subtrace or session as given, unlike the
         * generated protobuf builder, which throws NullPointerException on null.
         */
        public Builder setName(String name) { this.name = name; return this; }
        public Builder setClientStartTimeUs(long us) { clientStartTimeUs = us; return this; }
        public Builder setDurationUs(long us) { durationUs = us; return this; }
        public Builder addSubtraces(TraceMetric subtrace) { subtraces.add(subtrace); return this; }
        public Builder putCounters(String key, long value) { counters.put(key, value); return this; }
        public Builder putCustomAttributes(String key, String value) { customAttributes.put(key, value); return this; }
        public Builder addPerfSessions(PerfSession session) { perfSessions.add(session); return this; }

        public TraceMetric build() {
            return new TraceMetric(this);
        }
    }
}
