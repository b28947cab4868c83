/*
 * Copies each animation frame's value, which must be a Float, onto the alpha of the
 * toolbar_background view inside the host's toolbar.
 */
package com.alroto.handheld.util;

import android.animation.ValueAnimator;

import com.alroto.starzplay.android.R;

public final class ToolbarAlphaListener implements ValueAnimator.AnimatorUpdateListener {
    public final ToolbarHelper host;

    public ToolbarAlphaListener(ToolbarHelper host) {
        this.host = host;
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        Float alpha = (Float) animation.getAnimatedValue();
        host.toolbar.findViewById(R.id.toolbar_background).setAlpha(alpha);
    }
}
