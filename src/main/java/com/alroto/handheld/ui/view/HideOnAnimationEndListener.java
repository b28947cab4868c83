/*
 * Animation listener that hides the given view with View.GONE when an animation ends, so it stops
 * taking layout space; start and repeat events are ignored.
 */
package com.alroto.handheld.ui.view;

import android.view.View;
import android.view.animation.Animation;
import android.widget.TextView;

public final class HideOnAnimationEndListener
		implements Animation.AnimationListener {

	public final View view;

	public HideOnAnimationEndListener(final TextView view) {
		this.view = view;
	}

	@Override
	public void onAnimationStart(final Animation animation) {

	}

	@Override
	public void onAnimationEnd(final Animation animation) {
		view.setVisibility(View.GONE);
	}

	@Override
	public void onAnimationRepeat(final Animation animation) {

	}
}
