/*
 * Shows or hides the undo view of a DownloadsFragment around an animation. When visible, the view
 * appears as the animation starts and fadeToolbar(2500, FALSE) is called; when hidden, the view is
 * removed only at the end.
 */
package com.alroto.handheld.ui;

import android.view.View;
import android.view.animation.Animation;

public final class VisibilityAnimationListener implements Animation.AnimationListener {
    public final DownloadsFragment target;
    public final Boolean visible;
    public VisibilityAnimationListener(DownloadsFragment target, Boolean visible) {
        this.target = target;
        this.visible = visible;
    }

    @Override
    public void onAnimationStart(Animation animation) {
        if (this.visible) {
            this.target.undoDialog.setVisibility(View.VISIBLE);
            this.target.fadeToolbar(2500, Boolean.FALSE);
        }
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        if (!this.visible) {
            // GONE is applied only at the end, so the hiding animation can play while the view is
            // still laid out.
            this.target.undoDialog.setVisibility(View.GONE);
        }
    }

    @Override
    public void onAnimationRepeat(Animation animation) { }

}
