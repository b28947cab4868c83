/*
 * When an animation ends, copies the host ToolbarHelper's current title into the subtitle view.
 * The view is shown only when that title is non-empty and is otherwise hidden with GONE.
 */
package com.alroto.handheld.util;

import android.text.TextUtils;
import android.view.View;
import android.view.animation.Animation;
import android.widget.TextView;

public final class SubtitleAnimationListener implements Animation.AnimationListener {
    public final ToolbarHelper host;
    public final TextView subtitleView;

    public SubtitleAnimationListener(ToolbarHelper host, TextView subtitleView) {
        this.host = host;
        this.subtitleView = subtitleView;
    }

    @Override
    public void onAnimationStart(Animation animation) {}

    @Override
    public void onAnimationRepeat(Animation animation) {}

    @Override
    public void onAnimationEnd(Animation animation) {
        ToolbarHelper handler = this.host;
        // The title is read when the animation ends, so a change made while it ran is the one that
        // appears.
        String title = handler.title;
        TextView view = this.subtitleView;
        view.setText(title);
        view.setVisibility(!TextUtils.isEmpty(handler.title) ? View.VISIBLE : View.GONE);
    }
}
