// Stand-in for the library runnable (R8-merged lambda of camera-core's ProcessingNode) that reports
// a processing failure to a request's result dispatcher on the main thread.
package camera2;

import androidx.camera.core.ImageCaptureException;

import imagecapture.ResultDispatcher;

public final class FailureTask implements Runnable {
    public final Object target;
    public final int kind;
    public final Object argument;

    public FailureTask(Object target, int kind, Object argument) {
        this.target = target;
        this.kind = kind;
        this.argument = argument;
    }

    @Override
    public void run() {
        ((ResultDispatcher) target).onProcessFailure((ImageCaptureException) argument);
    }
}
