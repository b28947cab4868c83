// Stand-in for camera-camera2's SynchronizedCaptureSession (the name the copied dispatcher uses;
// package-private in the served library). Declared only; no member of it is called.
package app.dispatch;

public interface SessionConfigHolder {
}
