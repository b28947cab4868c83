// Stand-in for com.google.firebase.perf.session.gauges.MemoryGaugeCollector (firebase-perf, not
// served): takes readings of the used Java heap and keeps them until they are sent.
package com.google.firebase.perf.session.gauges;

import com.google.firebase.perf.util.Timer;
import com.google.firebase.perf.v1.AndroidMemoryReading;

import java.util.concurrent.ConcurrentLinkedQueue;

public class MemoryGaugeCollector {
    /** the readings taken so far */
    public final ConcurrentLinkedQueue<AndroidMemoryReading> memoryMetricReadings = new ConcurrentLinkedQueue<>();

    /** A reading of the used heap now, timed against the reference time; null if none is to be had. */
    public AndroidMemoryReading syncCollectMemoryMetric(Timer referenceTime) {
        if (referenceTime == null) {
            return null;
        }
        Runtime runtime = Runtime.getRuntime();
        long usedKb = (runtime.totalMemory() - runtime.freeMemory()) / 1024;
        return new AndroidMemoryReading(referenceTime.getMicros() + referenceTime.getDurationMicros(), (int) usedKb);
    }
}
