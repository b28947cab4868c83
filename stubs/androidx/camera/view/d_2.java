// Stand-in for camera-view's package-private SurfaceViewImplementation (R8 name d_2) and its
// SurfaceRequestCallback (d_2.b_2): a SurfaceView preview that hands its surface to the pending
// surface request once the holder's surface has the requested size.
package androidx.camera.view;

import android.util.Size;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import androidx.camera.core.SurfaceRequest;
import androidx.core.content.ContextCompat;

import java.util.Objects;

public class d_2 {
    /** The view whose surface is provided. */
    public final SurfaceView e;
    /** Tracks the pending request and the holder's surface. */
    public final b_2 f_3 = new b_2();

    public d_2(SurfaceView view) {
        this.e = view;
        view.getHolder().addCallback(f_3);
    }

    public final class b_2 implements SurfaceHolder.Callback {
        /** The size the request wants. */
        public Size a;
        /** The pending request, or null. */
        public SurfaceRequest b;
        /** The size the holder's surface has now, or null. */
        public Size c;
        /** Whether the surface was already given to b. */
        public boolean d;

        /**
         * Provides the surface to the pending request when it is not yet provided and the holder's
         * surface has the requested size; returns whether it did.
         */
        public boolean a() {
            Surface surface = e.getHolder().getSurface();
            if (d || b == null || !Objects.equals(a, c)) {
                return false;
            }
            b.provideSurface(surface, ContextCompat.getMainExecutor(e.getContext()), result -> {
            });
            d = true;
            return true;
        }

        @Override
        public void surfaceCreated(SurfaceHolder holder) {
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            c = new Size(width, height);
            a();
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            c = null;
        }
    }
}
