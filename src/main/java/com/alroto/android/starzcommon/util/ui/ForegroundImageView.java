/*
 * The foreground lives in a single field that setForegroundDrawable replaces. Swapping it detaches
 * the old drawable and gives the new one this view as callback, the current state and full bounds.
 * The overrides then keep it in step with the view. verifyDrawable lets its invalidations redraw
 * the view, drawableStateChanged and jumpDrawablesToCurrentState sync its state, onSizeChanged
 * resizes it, drawableHotspotChanged moves the ripple origin, and draw paints it last.
 */
package com.alroto.android.starzcommon.util.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.ContextCompat;

/**
 * Image view that draws a foreground drawable (a touch ripple) over its image, on every API level.
 * The foreground follows the view's state and touch hotspot and covers the whole view.
 */
public class ForegroundImageView extends AppCompatImageView {

    private Drawable foregroundDrawable;

    public ForegroundImageView(Context context) {
        super(context);
    }

    public ForegroundImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ForegroundImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Sets the foreground from a drawable resource; 0 removes it.
     */
    public void setForegroundResource(int resId) {
        setForegroundDrawable(resId == 0 ? null : ContextCompat.getDrawable(getContext(), resId));
    }

    public void setForegroundDrawable(Drawable drawable) {
        // Setting the same drawable again returns early, avoiding a needless layout and redraw.
        if (foregroundDrawable == drawable) {
            return;
        }
        // Clearing the callback and unscheduling stops the old drawable's animation from
        // invalidating this view after it is replaced.
        if (foregroundDrawable != null) {
            foregroundDrawable.setCallback(null);
            unscheduleDrawable(foregroundDrawable);
        }
        foregroundDrawable = drawable;
        if (drawable != null) {
            // Without this callback, an animating drawable such as a ripple could not ask the view
            // to redraw. verifyDrawable accepts it as this view's own.
            drawable.setCallback(this);
            if (drawable.isStateful()) {
                drawable.setState(getDrawableState());
            }
            // Before layout, the width and height are 0, and onSizeChanged sets the real bounds
            // later.
            drawable.setBounds(0, 0, getWidth(), getHeight());
        }
        requestLayout();
        invalidate();
    }

    public Drawable getForegroundDrawable() {
        return foregroundDrawable;
    }

    @Override
    protected boolean verifyDrawable(Drawable who) {
        // View ignores invalidation and scheduling requests from drawables it does not recognise.
        // Without this check, the foreground's animation would never show.
        return super.verifyDrawable(who) || who == foregroundDrawable;
    }

    @Override
    public void jumpDrawablesToCurrentState() {
        super.jumpDrawablesToCurrentState();
        // Lets the foreground skip its pending transition along with the image, for example when
        // the view is re-attached.
        if (foregroundDrawable != null) {
            foregroundDrawable.jumpToCurrentState();
        }
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        if (foregroundDrawable != null && foregroundDrawable.isStateful()) {
            foregroundDrawable.setState(getDrawableState());
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (foregroundDrawable != null) {
            foregroundDrawable.setBounds(0, 0, w, h);
        }
    }

    /**
     * Drawable.setHotspot and this callback both date from API 21, and the framework only calls
     * this method on levels that have it.
     */
    @SuppressLint("NewApi")
    @Override
    public void drawableHotspotChanged(float x, float y) {
        super.drawableHotspotChanged(x, y);
        if (foregroundDrawable != null) {
            foregroundDrawable.setHotspot(x, y);
        }
    }

    @Override
    public void draw(Canvas canvas) {
        // Drawing after super.draw places the foreground above both the background and the image.
        super.draw(canvas);
        if (foregroundDrawable != null) {
            foregroundDrawable.draw(canvas);
        }
    }
}
