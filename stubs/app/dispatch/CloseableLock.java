// Stand-in for camera-camera2's Camera2CameraControlImpl use count (the name the copied dispatcher
// uses; package-private in the served library): taken before use cases are attached, released after.
package app.dispatch;

public interface CloseableLock {
    void release();
}
