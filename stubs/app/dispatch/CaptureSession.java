// Stand-in for camera-camera2's SynchronizedCaptureSessionBaseImpl (the name the copied dispatcher
// uses; package-private in the served library): the state callback it forwards to. Declared only.
package app.dispatch;

public abstract class CaptureSession {
    /** Told when a session changed state. */
    public interface StateCallback {
        void onConfigured(SessionConfigHolder session);
    }

    /** the callback the session's state changes go to */
    public StateCallback sessionCallback;
}
