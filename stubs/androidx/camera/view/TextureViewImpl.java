// Stand-in for camera-view's TextureView preview implementation under its older name
// (TextureViewImpl); camera-view 1.5.3 has it only as the package-private
// TextureViewImplementation. Only the member the copied provideSurface lambda reads.
package androidx.camera.view;

import androidx.camera.core.SurfaceRequest;

public class TextureViewImpl {
    /** The surface request the preview is currently serving. */
    public SurfaceRequest mSurfaceRequest;
}
