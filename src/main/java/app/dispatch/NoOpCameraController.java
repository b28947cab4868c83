/*
 * A CaptureControl that does nothing. Its setters ignore their input, getCameraInfo returns null,
 * the torch and zoom report false, and containsCameraInfo is false for any argument.
 */
package app.dispatch;

public final class NoOpCameraController
implements CaptureControl {
    @Override
    public final androidx.camera.core.j_2 getCameraInfo() {
        return null;
    }

    @Override
    public final boolean isTorchEnabled() {
        return false;
    }

    @Override
    public final void setAeLock(boolean bl) {
    }

    @Override
    public final void setCaptureConfig(androidx.camera.core.impl.q_2.b_2 builder) {
    }

    @Override
    public final void setTorch(boolean bl) {
    }

    @Override
    public final boolean containsCameraInfo(androidx.camera.core.j_2 image) {
        return false;
    }

    @Override
    public final boolean isZoomEnabled() {
        return false;
    }
}
