// Stand-in for camera-view's package-private PreviewViewImplementation (R8 name c_2 in the copied
// dispatcher): its listener told when the preview surface is no longer in use.
package androidx.camera.view;

public final class c_2 {
    private c_2() {
    }

    public interface a_2 {
        void onSurfaceNotInUse();
    }
}
