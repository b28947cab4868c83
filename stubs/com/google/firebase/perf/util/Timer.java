// Stand-in for com.google.firebase.perf.util.Timer (firebase-perf, not served): a start time taken
// when it is made, and the time passed since.
package com.google.firebase.perf.util;

import java.util.concurrent.TimeUnit;

public class Timer {

    private long wallClockMicros;
    private long highResTime;

    public Timer() {
        wallClockMicros = TimeUnit.MILLISECONDS.toMicros(System.currentTimeMillis());
        highResTime = TimeUnit.NANOSECONDS.toMicros(System.nanoTime());
    }

    /** Starts the timer again from now. */
    public void reset() {
        wallClockMicros = TimeUnit.MILLISECONDS.toMicros(System.currentTimeMillis());
        highResTime = TimeUnit.NANOSECONDS.toMicros(System.nanoTime());
    }

    /** The wall-clock time at the start, in microseconds. */
    public long getMicros() {
        return wallClockMicros;
    }

    /** Microseconds passed since the start. */
    public long getDurationMicros() {
        return TimeUnit.NANOSECONDS.toMicros(System.nanoTime()) - highResTime;
    }

    /** Microseconds from this timer's start to the other's start. */
    public long getDurationMicros(Timer end) {
        return end.highResTime - highResTime;
    }
}
