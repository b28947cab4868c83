/*
 * Declares torch, zoom, auto-exposure lock, camera-info and capture-configuration controls, and
 * leaves all behaviour to the implementers.
 */
package app.dispatch;

public interface CaptureBufferControl {

    public void setTorch(boolean torch);

    public boolean isTorchEnabled();

    public boolean isZoomEnabled();

    public void setAeLock(boolean lock);

    public androidx.camera.core.j_2 getCameraInfo();

    public void setCaptureConfig(androidx.camera.core.impl.q_2.b_2 config);

    public boolean containsCameraInfo(androidx.camera.core.j_2 cameraInfo);
}
