// Stand-in for camera-camera2's capture-result checkers of Camera2CapturePipeline (R8 merged
// lambda g0_2; package-private in the served library). Kind 2 waits for auto focus, auto exposure
// and auto white balance to settle; any other kind accepts every result.
package app.dispatch;

import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;

public final class g0_2 {
    public final int kind;

    public g0_2(int kind) {
        this.kind = kind;
    }

    /** True when the result is the one being waited for. */
    public boolean a(TotalCaptureResult result) {
        if (kind != 2) {
            return true;
        }
        Integer afMode = result.get(CaptureResult.CONTROL_AF_MODE);
        Integer afState = result.get(CaptureResult.CONTROL_AF_STATE);
        boolean afReady = afMode == null || afMode == CaptureResult.CONTROL_AF_MODE_OFF
                || afState == null
                || afState == CaptureResult.CONTROL_AF_STATE_PASSIVE_FOCUSED
                || afState == CaptureResult.CONTROL_AF_STATE_PASSIVE_UNFOCUSED
                || afState == CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED
                || afState == CaptureResult.CONTROL_AF_STATE_NOT_FOCUSED_LOCKED;
        Integer aeMode = result.get(CaptureResult.CONTROL_AE_MODE);
        Integer aeState = result.get(CaptureResult.CONTROL_AE_STATE);
        boolean aeReady = (aeMode != null && aeMode == CaptureResult.CONTROL_AE_MODE_OFF)
                || aeState == null
                || aeState == CaptureResult.CONTROL_AE_STATE_CONVERGED
                || aeState == CaptureResult.CONTROL_AE_STATE_FLASH_REQUIRED;
        Integer awbMode = result.get(CaptureResult.CONTROL_AWB_MODE);
        Integer awbState = result.get(CaptureResult.CONTROL_AWB_STATE);
        boolean awbReady = (awbMode != null && awbMode == CaptureResult.CONTROL_AWB_MODE_OFF)
                || awbState == null
                || awbState == CaptureResult.CONTROL_AWB_STATE_CONVERGED;
        return afReady && aeReady && awbReady;
    }
}
