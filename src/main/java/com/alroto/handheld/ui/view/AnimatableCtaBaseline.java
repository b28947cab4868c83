/*
 * Plain call-to-action button with no animation: play does nothing, and setText both shows the
 * text and keeps the String so getText can return it.
 */
package com.alroto.handheld.ui.view;

import android.content.Context;
import android.util.AttributeSet;

public final class AnimatableCtaBaseline extends androidx.appcompat.widget.AppCompatButton implements TextAnimationView {
  public String text;

  public AnimatableCtaBaseline(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  @Override
  public void setText(String text) {
    setText((CharSequence) text);
    this.text = text;
  }

  @Override
  public String getText() {
    return text;
  }

  @Override
  public final void play() {}
}
