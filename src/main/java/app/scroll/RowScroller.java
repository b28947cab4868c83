package app.scroll;

import android.content.Context;
import android.graphics.PointF;
import android.util.DisplayMetrics;

import androidx.recyclerview.widget.LinearSmoothScroller;

import com.alroto.android.starzcommon.util.ui.layoutmanager.RowListLayoutManager;

public final class RowScroller extends LinearSmoothScroller {
    public final RowListLayoutManager layoutManager;

    public RowScroller(final RowListLayoutManager layoutManager, final Context context) {
        super(context);
        this.layoutManager = layoutManager;
    }

    @Override
    public final PointF computeScrollVectorForPosition(final int targetPosition) {
        return super.computeScrollVectorForPosition(targetPosition);
    }

    @Override
    public final float calculateSpeedPerPixel(final DisplayMetrics displayMetrics) {
        // Throws NullPointerException here when built with a null layout manager.
        this.layoutManager.getClass();
        // Uses the default speed for the given density.
        return super.calculateSpeedPerPixel(displayMetrics);
    }
}
