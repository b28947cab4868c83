// Stand-in for camera-camera2's SynchronizedCaptureSession state callback (R8 name c2_2 in the
// copied dispatchers; package-private in the served library). Declared only.
package app.dispatch;

public interface c2_2 {
    /** Tells the callback that the given session changed state. */
    void q(c2_2 session);
}
