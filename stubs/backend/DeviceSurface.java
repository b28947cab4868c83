/*
 * Stands in for the device's video surface (the device part of a run, like Host's Play services
 * package): Robolectric's SurfaceView holder has no surface frame and never reports a created
 * surface, so a player waiting for one never opens its media. This shadow (robolectric.properties)
 * gives a SurfaceView's holder a frame of the view's size and, while a test has the surfaces shown
 * (shown = true, reset in its @After), tells each callback added while the view is attached that
 * its surface was created (posted on the main looper), as the system does once the view is on
 * screen, and hands out its surface (a Surface on a SurfaceTexture) that the player draws onto.
 * The picture itself is not decoded (Host's decoder hands each frame on).
 */
package backend;

import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowSurfaceView;

@Implements(SurfaceView.class)
public class DeviceSurface extends ShadowSurfaceView {
    /** Whether the device makes the surfaces of attached views (off unless a test turns it on). */
    public static boolean shown;

    @RealObject
    private SurfaceView view;
    private boolean attached;
    /** The view's surface, made once the device shows it. */
    private Surface surface;

    private final FakeSurfaceHolder holder = new FakeSurfaceHolder() {
        @Override
        public void addCallback(SurfaceHolder.Callback callback) {
            super.addCallback(callback);
            if (shown && attached)
                created(callback);
        }

        @Override
        public Surface getSurface() {
            if (surface == null && shown && attached)
                surface = new Surface(new SurfaceTexture(0));
            return surface;
        }

        @Override
        public Rect getSurfaceFrame() {
            return new Rect(0, 0, Math.max(1, view.getWidth()), Math.max(1, view.getHeight()));
        }
    };

    private void created(SurfaceHolder.Callback callback) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (shown && attached && holder.getCallbacks().contains(callback))
                callback.surfaceCreated(holder);
        });
    }

    @Override
    @Implementation
    protected void onAttachedToWindow() {
        attached = true;
        if (shown)
            for (SurfaceHolder.Callback callback : holder.getCallbacks())
                created(callback);
    }

    @Override
    @Implementation
    protected SurfaceHolder getHolder() {
        return holder;
    }

    @Override
    public FakeSurfaceHolder getFakeSurfaceHolder() {
        return holder;
    }
}
