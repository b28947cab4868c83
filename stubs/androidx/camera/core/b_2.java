// Stand-in for camera-core's package-private AutoValue_SurfaceRequest_Result (R8 name b_2): the
// outcome of one surface request, a result code and the surface it concerns.
package androidx.camera.core;

import android.view.Surface;

public final class b_2 extends SurfaceRequest.Result {
    private final int resultCode;
    private final Surface surface;

    public b_2(int resultCode, Surface surface) {
        this.resultCode = resultCode;
        this.surface = surface;
    }

    @Override
    public int getResultCode() {
        return resultCode;
    }

    @Override
    public Surface getSurface() {
        return surface;
    }

    @Override
    public String toString() {
        return "Result{resultCode=" + resultCode + ", surface=" + surface + "}";
    }
}
