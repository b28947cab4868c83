/*
 * Applies the host's toolbar background around an animation: at its start when backgroundFaded is
 * set, otherwise at its end. A backgroundResId of 0 clears the drawable and uses the host's solid
 * backgroundColor instead.
 */
package com.alroto.handheld.util;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

import com.alroto.starzplay.android.R;

public final class ToolbarBackgroundListener
        extends AnimatorListenerAdapter {
    public final ToolbarHelper host;

    public ToolbarBackgroundListener(ToolbarHelper host) {
        this.host = host;
    }

    @Override
    public void onAnimationStart(Animator animation) {
        if (host.backgroundFaded) {
            final int backgroundResId = host.backgroundResId;
            if (backgroundResId == 0) {
                host.toolbar.findViewById(R.id.toolbar_background).setBackgroundResource(0);
                host.toolbar.findViewById(R.id.toolbar_background).setBackgroundColor(host.backgroundColor);
            } else {
                host.toolbar.findViewById(R.id.toolbar_background).setBackgroundResource(backgroundResId);
            }
        }
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        // A faded background was already applied when the animation started.
        if (host.backgroundFaded) {
            return;
        }
        final int backgroundResId = host.backgroundResId;
        if (backgroundResId == 0) {
            host.toolbar.findViewById(R.id.toolbar_background).setBackgroundResource(0);
            host.toolbar.findViewById(R.id.toolbar_background).setBackgroundColor(host.backgroundColor);
        } else {
            host.toolbar.findViewById(R.id.toolbar_background).setBackgroundResource(backgroundResId);
        }
    }
}
