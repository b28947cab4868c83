// Stand-in for the camera frame-tracking internal (name lost to R8) that the copied dispatcher
// resets: a count of frames seen since the last flush, and the flush.
package capture;

public class FrameTracker {
    /** guards count */
    public final Object lock = new Object();
    /** frames seen since the last flush */
    public int count;
    private final Runnable onFlush;

    public FrameTracker(Runnable onFlush) {
        this.onFlush = onFlush;
    }

    /** Hands on what was tracked. */
    public void flush() {
        if (onFlush != null) {
            onFlush.run();
        }
    }
}
