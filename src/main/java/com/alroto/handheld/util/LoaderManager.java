package com.alroto.handheld.util;

import android.graphics.Outline;
import android.view.View;
import android.view.ViewOutlineProvider;

/**
 * Outline with rounded corners over the whole view bounds. The corner radius is a dimension
 * resource, read from the view's resources each time the outline is asked for.
 */
public class LoaderManager extends ViewOutlineProvider {

    /**
     * dimension resource of the corner radius
     */
    public final int radiusRes;

    public LoaderManager(int radiusRes) {
        this.radiusRes = radiusRes;
    }

    @Override
    public void getOutline(View view, Outline outline) {
        float radius = view.getResources().getDimension(radiusRes);
        outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), radius);
    }
}
