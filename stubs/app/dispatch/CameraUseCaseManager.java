// Stand-in for camera-camera2's Camera2CameraImpl (the name the copied dispatcher uses; the members
// it reaches are private or package-private in the served library): the use-case bookkeeping its
// executor tasks run. Declared only; there is no camera in this build.
package app.dispatch;

import androidx.camera.core.impl.UseCaseAttachState;

import java.util.List;

public abstract class CameraUseCaseManager {
    /** which use cases are attached and active */
    public UseCaseAttachState attachState;
    /** held while use cases are being attached */
    public CloseableLock lock;

    public abstract void debugLog(String message);

    /** Rebuilds the capture session's config from the active use cases. */
    public abstract void updateCaptureSessionConfig();

    /** Attaches the given use cases to the camera. */
    public abstract void attachUseCases(List useCases);
}
