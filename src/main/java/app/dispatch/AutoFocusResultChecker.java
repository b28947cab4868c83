/*
 * Watches capture results until one reports the requested autofocus mode. A result counts when its
 * CONTROL_AF_MODE equals afMode and q_2.o accepts it against timestamp. It then returns true,
 * otherwise false.
 */
package app.dispatch;

import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;

public final class AutoFocusResultChecker implements q_2.c_2 {
    public final q1_2 owner;
    public final int afMode;
    public final long timestamp;

    public AutoFocusResultChecker(q1_2 owner, int afMode, long timestamp) {
        this.owner = owner;
        this.afMode = afMode;
        this.timestamp = timestamp;
    }

    // Completes the pending focus request once a result reports the requested AF mode.
    @Override
    public final boolean onCaptureResult(TotalCaptureResult result) {
        boolean completed = false;
        q1_2 afOwner = owner;

        if (result.get(CaptureResult.CONTROL_AF_MODE).intValue() == afMode
                && q_2.o(result, timestamp)) {
            r0.b_2.a_2<Void> action = afOwner.h;
            if (action != null) {
                action.a(null);
                // Clearing h stops a later matching result from completing the same completer
                // again, though that result still returns true.
                afOwner.h = null;
            }
            completed = true;
        }
        return completed;
    }
}
