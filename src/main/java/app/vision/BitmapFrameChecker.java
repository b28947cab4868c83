/*
 * Detects when frames of format -1 reach a detector at the rate of a live camera stream. Each
 * checkFrame call keeps the arrival times of the last five such frames in frameTimestamps and
 * compares the oldest with the newest, while lastWarningTime throttles the warning case. Both are
 * instance state, so each checker tracks its own stream.
 */
package app.vision;

import android.os.SystemClock;
import android.util.Log;

import java.util.LinkedList;
import java.util.concurrent.TimeUnit;

import support.Logger;
import support.Preconditions;

import vision.image.InputImage;

public final class BitmapFrameChecker {
    public static final Logger LOGGER = new Logger("StreamingFormatChecker", "");
    public final LinkedList frameTimestamps = new LinkedList();
    /**
     * -1 means no warning yet, so the first qualifying burst always passes the throttle.
     */
    public long lastWarningTime = -1;

    // Five bitmap frames within five seconds are treated as a camera stream; warns at most every five seconds
    public final void checkFrame(InputImage inputImage) {
        // Frames of any other format are ignored and leave the window unchanged.
        if (inputImage.format != -1) {
            return;
        }
        long elapsedRealtime = SystemClock.elapsedRealtime();
        this.frameTimestamps.add(Long.valueOf(elapsedRealtime));
        if (this.frameTimestamps.size() > 5) {
            this.frameTimestamps.removeFirst();
        }
        // e.g. bitmap frames at 0, 1000, 2000, 3000 and 4500 ms fill the window with 4500 - 0 <
        // 5000, so the warning case is reached; a sixth frame at 6000 drops the 0, and 6000 - 1000
        // is not below 5000.
        if (this.frameTimestamps.size() == 5) {
            Long oldest = (Long) this.frameTimestamps.peekFirst();
            Preconditions.checkNotNull(oldest);
            if (elapsedRealtime - oldest < 5000) {
                long lastWarning = this.lastWarningTime;
                if (lastWarning != -1 && elapsedRealtime - lastWarning < TimeUnit.SECONDS.toMillis(5)) {
                    return;
                }
                this.lastWarningTime = elapsedRealtime;
                Logger logger = LOGGER;
                // This step runs only when the tag is loggable at level 5, the Log.WARN level.
                if (Log.isLoggable(logger.tag, 5)) {
                    String message = logger.prefix;

                    if (message != null) {
                        message.concat("ML Kit has detected that you seem to pass camera frames to the detector as a Bitmap object. This is inefficient. Please use YUV_420_888 format for camera2 API or NV21 format for (legacy) camera API and directly pass down the byte array to ML Kit.");
                    }
                }
            }
        }
    }
}
