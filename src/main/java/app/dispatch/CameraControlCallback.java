/*
 * Turns capture outcomes into the result of a FutureAdapter.ProcessingResult. Completion settles
 * it with a null value, cancellation fails it with an OperationCanceledException saying the camera
 * is closed, and failure fails it with a CameraControlException. The result holder may be null,
 * and then each outcome is ignored.
 */
package app.dispatch;

import androidx.camera.core.CameraControl;
import androidx.camera.core.impl.CameraControlInternal;

import capture.CaptureCallback;
import capture.CaptureInfo;
import consent.DontSellResult;
import futures.FutureAdapter;

public final class CameraControlCallback
extends CaptureCallback {
    public final FutureAdapter.ProcessingResult callback;

    public CameraControlCallback(FutureAdapter.ProcessingResult processingResult) {
        this.callback = processingResult;
    }

    @Override
    public final void onCancelled() {
        FutureAdapter.ProcessingResult processingResult = this.callback;
        if (processingResult != null) {
            processingResult.fail(new CameraControl.OperationCanceledException("Camera is closed"));
        }
    }

    @Override
    public final void onCompleted(CaptureInfo captureInfo) {
        FutureAdapter.ProcessingResult processingResult = this.callback;
        if (processingResult != null) {
            // The CaptureInfo is not passed on, so waiters learn only that the capture finished
            // and not what it produced.
            processingResult.complete(null);
        }
    }

    @Override
    public final void onFailed(DontSellResult result) {
        FutureAdapter.ProcessingResult processingResult = this.callback;
        if (processingResult != null) {
            processingResult.fail(new CameraControlInternal.CameraControlException());
        }
    }
}
