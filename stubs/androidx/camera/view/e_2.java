// Stand-in for camera-view's package-private TextureViewImplementation (R8 name e_2 in the copied
// dispatcher): the surface request, the surface release future and the not-in-use listener its
// cancellation step clears. Declared only; there is no camera in this build.
package androidx.camera.view;

import androidx.camera.core.SurfaceRequest;

import com.google.common.util.concurrent.ListenableFuture;

public abstract class e_2 {
    /** the surface request being served */
    public SurfaceRequest h;
    /** completes when the surface is released */
    public ListenableFuture<?> g;
    /** told once the surface is no longer in use */
    public c_2.a_2 l;
}
