// Stand-in for com.google.firebase.perf.v1.AndroidMemoryReading (firebase-perf, not served): one
// reading of the app's used Java heap, with the time it was taken.
package com.google.firebase.perf.v1;

public final class AndroidMemoryReading {
    private final long clientTimeUs;
    private final int usedAppJavaHeapMemoryKb;

    public AndroidMemoryReading(long clientTimeUs, int usedAppJavaHeapMemoryKb) {
        this.clientTimeUs = clientTimeUs;
        this.usedAppJavaHeapMemoryKb = usedAppJavaHeapMemoryKb;
    }

    public long getClientTimeUs() {
        return clientTimeUs;
    }

    public int getUsedAppJavaHeapMemoryKb() {
        return usedAppJavaHeapMemoryKb;
    }
}
