/*
 * Stands in for the device's video surface (the device part of a run, like Host's Play services
 * package): Robolectric's SurfaceView holder has no surface frame and never reports a created
 * surface, so a player waiting for one never opens its media. This shadow (robolectric.properties)
 * gives a SurfaceView's holder a frame of the view's size and, while a test has the surfaces shown
 * (shown = true, reset in its @After), tells each callback added while the view is attached and
 * visible that its surface was created (posted on the main looper), as the system does once the
 * view is on screen, and hands out its surface (a Surface on a SurfaceTexture) that the player
 * draws onto; a view made invisible or detached loses its surface (surfaceDestroyed), as on a device.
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
import android.view.View;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import static org.robolectric.util.reflector.Reflector.reflector;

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
            if (showing())
                created(callback);
        }

        @Override
        public Surface getSurface() {
            if (surface == null && showing())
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
            if (showing() && holder.getCallbacks().contains(callback))
                callback.surfaceCreated(holder);
        });
    }

    /** Whether the device makes the view's surface: shown, attached and the view visible. */
    private boolean showing() {
        return shown && attached && view.getVisibility() == View.VISIBLE;
    }

    /** Tells the callbacks of a surface made or lost since showing() was before. */
    private void changed(boolean before) {
        if (!before && showing())
            for (SurfaceHolder.Callback callback : holder.getCallbacks())
                created(callback);
        else if (before && !showing()) {
            for (SurfaceHolder.Callback callback : new java.util.ArrayList<>(holder.getCallbacks()))
                callback.surfaceDestroyed(holder);
            surface = null;
        }
    }

    @Override
    @Implementation
    protected void onAttachedToWindow() {
        boolean before = showing();
        attached = true;
        changed(before);
    }

    @Implementation
    protected void onDetachedFromWindow() {
        boolean before = showing();
        reflector(SurfaceViewReflector.class, view).onDetachedFromWindow();
        attached = false;
        changed(before);
    }

    @Implementation
    public void setVisibility(int visibility) {
        boolean before = showing();
        reflector(SurfaceViewReflector.class, view).setVisibility(visibility);
        changed(before);
    }

    @ForType(SurfaceView.class)
    interface SurfaceViewReflector {
        @Direct
        void onDetachedFromWindow();

        @Direct
        void setVisibility(int visibility);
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
