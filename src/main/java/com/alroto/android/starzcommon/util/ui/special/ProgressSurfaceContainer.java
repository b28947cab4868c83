/*
 * FrameLayout that keeps a ProgressSurfaceView child matching its own alpha and visibility. It
 * stores the child when it is added and copies the current values to it at that point. Later
 * changes to the container are forwarded only when they differ, and while visible the container
 * consumes touches.
 */
package com.alroto.android.starzcommon.util.ui.special;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * FrameLayout that passes its alpha and visibility on to a contained {@link ProgressSurfaceView}
 */
public class ProgressSurfaceContainer extends FrameLayout
{
	public ProgressSurfaceView surfaceView;

	public ProgressSurfaceContainer(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	// ----------------------------------------------------------------------- OVERRIDES

	@Override
	public final void addView(View child, int index, ViewGroup.LayoutParams params)
	{
		super.addView(child, index, params);
		if (child instanceof ProgressSurfaceView)
		{
			// Only the last ProgressSurfaceView added is tracked; its alpha and visibility are
			// synced at once, because earlier changes to the container could not reach it.
			surfaceView = (ProgressSurfaceView) child;
			surfaceView.setAlpha(getAlpha());
			surfaceView.setVisibility(getVisibility());
		}
	}

	@Override
	public final boolean onTouchEvent(MotionEvent event)
	{
		// Consume touch events while visible
		return getVisibility() == VISIBLE || super.onTouchEvent(event);
	}

	@Override
	public void setAlpha(float alpha)
	{
		super.setAlpha(alpha);

		if (surfaceView != null && surfaceView.getAlpha() != alpha)
			surfaceView.setAlpha(alpha);
	}

	@Override
	public void setVisibility(int visibility)
	{
		super.setVisibility(visibility);

		if (surfaceView != null && surfaceView.getVisibility() != visibility)
			surfaceView.setVisibility(visibility);
	}
}
