/*
 * Implements every Animation.AnimationListener callback as a no-op, for callers that need a
 * listener but react to none of its events.
 */
package com.alroto.handheld.util;

import android.view.animation.Animation;

public final class EmptyAnimationListener implements Animation.AnimationListener {
    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onAnimationEnd(Animation animation) {
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }
}
