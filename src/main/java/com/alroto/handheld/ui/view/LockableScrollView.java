/*
 * A ScrollView whose scrolling can be turned off. While scrollingEnabled is false it never
 * intercepts its children's touches and refuses the initial down event, so no drag can begin.
 */
package com.alroto.handheld.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

public class LockableScrollView extends ScrollView {

	// true if we can scroll (not locked)
	// false if we cannot scroll (locked)
	public boolean scrollingEnabled = true;

	public LockableScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public final boolean onInterceptTouchEvent(MotionEvent ev) {
		return scrollingEnabled && super.onInterceptTouchEvent(ev);
	}

	@Override
	public final boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// Returning false for ACTION_DOWN means Android sends no later events of that
				// gesture here, which is what keeps a locked view from scrolling.
				return scrollingEnabled && super.onTouchEvent(ev);
		}
		return super.onTouchEvent(ev);
	}

	public void setScrollingEnabled(boolean scrollingEnabled) {
		this.scrollingEnabled = scrollingEnabled;
	}
}
