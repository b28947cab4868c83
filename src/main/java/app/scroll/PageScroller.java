package app.scroll;

import android.content.Context;
import android.graphics.PointF;
import android.util.DisplayMetrics;

import androidx.recyclerview.widget.LinearSmoothScroller;

/**
 * Smooth scroller whose speed is fixed per inch, so it feels the same on every density.
 */
public final class PageScroller extends LinearSmoothScroller {
    public PageScroller(final Context context) {
        super(context);
    }

    @Override
    public final PointF computeScrollVectorForPosition(final int targetPosition) {
        return super.computeScrollVectorForPosition(targetPosition);
    }

    @Override
    public final float calculateSpeedPerPixel(final DisplayMetrics displayMetrics) {
        // Returns milliseconds per pixel, 25 ms per inch of screen: at 320 dpi one pixel takes
        // about 0.08 ms.
        return 25.0f / displayMetrics.densityDpi;
    }
}
