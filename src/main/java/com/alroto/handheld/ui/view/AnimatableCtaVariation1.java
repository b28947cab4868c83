/*
 * Call-to-action layout whose arrow child slides right and back forever once play is called. The
 * animator is built in onFinishInflate, so the layout must contain the arrow view and play works
 * only after inflation. Detaching cancels a running animation and remembers that it was running,
 * and the next attach restarts it.
 */
package com.alroto.handheld.ui.view;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alroto.starzplay.android.R;

public final class AnimatableCtaVariation1 extends LinearLayout implements TextAnimationView {

  public String text;
  public ObjectAnimator animator;
  private boolean resumeOnAttach;

  public AnimatableCtaVariation1(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  @Override
  public final void onFinishInflate() {
    super.onFinishInflate();

    // With a single value, ofFloat animates from the arrow's current translationX to 50 pixels;
    // REVERSE with INFINITE repeats then bounces it back and forth every 500 ms.
    animator = ObjectAnimator.ofFloat(findViewById(R.id.cta_animation_variation_1_arrow), "translationX", 50f);
    animator.setDuration(500L);
    animator.setRepeatMode(ValueAnimator.REVERSE);
    animator.setRepeatCount(ValueAnimator.INFINITE);
  }

  @Override
  public void setText(String text) {
    ((TextView) findViewById(R.id.cta_animation_variation_1_text)).setText(text);
    this.text = text;
  }

  @Override
  public String getText() {
    return text;
  }

  @Override
  public final void play() {
    animator.start();
  }

  @Override
  protected void onAttachedToWindow() {
    super.onAttachedToWindow();
    if (resumeOnAttach) {
      resumeOnAttach = false;
      animator.start();
    }
  }

  @Override
  protected void onDetachedFromWindow() {
    // The null check covers a detach that happens before inflation has finished.
    resumeOnAttach = animator != null && animator.isStarted();
    if (resumeOnAttach) {
      animator.cancel();
    }
    super.onDetachedFromWindow();
  }
}
