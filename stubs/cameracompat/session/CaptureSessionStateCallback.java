// Stand-in for camera-camera2's package-private CameraCaptureSessionCompat.StateCallbackExecutorWrapper
// (the name the copied dispatchers use): a session state callback that forwards every call to the
// wrapped callback on the given executor.
package cameracompat.session;

import android.hardware.camera2.CameraCaptureSession;

import java.util.concurrent.Executor;

public final class CaptureSessionStateCallback extends CameraCaptureSession.StateCallback {
    /** the callback the calls are forwarded to */
    public final CameraCaptureSession.StateCallback wrappedCallback;
    private final Executor executor;

    public CaptureSessionStateCallback(Executor executor, CameraCaptureSession.StateCallback wrappedCallback) {
        this.executor = executor;
        this.wrappedCallback = wrappedCallback;
    }

    @Override
    public void onConfigured(CameraCaptureSession session) {
        executor.execute(() -> wrappedCallback.onConfigured(session));
    }

    @Override
    public void onConfigureFailed(CameraCaptureSession session) {
        executor.execute(() -> wrappedCallback.onConfigureFailed(session));
    }

    @Override
    public void onActive(CameraCaptureSession session) {
        executor.execute(() -> wrappedCallback.onActive(session));
    }

    @Override
    public void onClosed(CameraCaptureSession session) {
        executor.execute(() -> wrappedCallback.onClosed(session));
    }
}
