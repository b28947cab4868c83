// Stand-in for camera-camera2's Camera2CapturePipeline (R8 name h0_2 in the copied dispatchers;
// package-private in the served library): the parts of its still-capture steps that the copied
// dispatchers reach. There is no camera in this build.
package app.dispatch;

import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;

import androidx.camera.core.impl.CameraCaptureMetaData;
import androidx.concurrent.futures.CallbackToFutureAdapter;

import com.google.common.util.concurrent.ListenableFuture;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

public abstract class h0_2 {

    /** The auto-focus states that count as settled. */
    public static final Set<CameraCaptureMetaData.AfState> g = Collections.unmodifiableSet(EnumSet.of(
            CameraCaptureMetaData.AfState.PASSIVE_FOCUSED,
            CameraCaptureMetaData.AfState.PASSIVE_NOT_FOCUSED,
            CameraCaptureMetaData.AfState.LOCKED_FOCUSED,
            CameraCaptureMetaData.AfState.LOCKED_NOT_FOCUSED));

    /** A step that runs once the capture chain finished. */
    public interface d_2 {
        void c();
    }

    /** A capture step bound to its camera control. */
    public static class f {
        /** How long a step waits for 3A to settle: one second, in nanoseconds. */
        public static long e = 1_000_000_000L;
        /** The camera control the step works on. */
        public final q_2 a;

        public f(q_2 control) {
            this.a = control;
        }
    }

    /**
     * Waits for the first capture result that passes the checker, or for the timeout, counted from
     * the first result seen; b completes with that result, or with null on timeout.
     */
    public static class e_2 implements q_2.c_2 {
        /** Completes b; set when b is created. */
        public CallbackToFutureAdapter.Completer a;
        /** The result. */
        public final ListenableFuture b;
        private final long timeoutNs;
        private final g0_2 checker;
        private Long firstTimestampNs;

        public e_2(long timeoutNs, g0_2 checker) {
            this.timeoutNs = timeoutNs;
            this.checker = checker;
            this.b = CallbackToFutureAdapter.getFuture(new ResultCallback(0, this));
        }

        @Override
        public boolean onCaptureResult(TotalCaptureResult result) {
            Long timestamp = result.get(CaptureResult.SENSOR_TIMESTAMP);
            if (timestamp != null && firstTimestampNs == null) {
                firstTimestampNs = timestamp;
            }
            if (timeoutNs != 0L && firstTimestampNs != null && timestamp != null
                    && timestamp - firstTimestampNs > timeoutNs) {
                a.set(null);
                return true;
            }
            if (checker != null && !checker.a(result)) {
                return false;
            }
            a.set(result);
            return true;
        }
    }
}
