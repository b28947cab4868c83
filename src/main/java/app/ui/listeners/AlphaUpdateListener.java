/*
 * Each animation frame casts the animator's current value to Float and sets it as the alpha of the
 * delegate's iconButton, so any animator using this listener must yield Float values or the cast
 * fails.
 */
package app.ui.listeners;

import android.animation.ValueAnimator;

public final class AlphaUpdateListener implements ValueAnimator.AnimatorUpdateListener {
   public final DropdownMenuDelegate delegate;

   public AlphaUpdateListener(DropdownMenuDelegate delegate) {
      this.delegate = delegate;
   }

   @Override
   public final void onAnimationUpdate(ValueAnimator valueAnimator) {
      DropdownMenuDelegate delegate = this.delegate;
      Object animatedValue = valueAnimator.getAnimatedValue();
      float fValue = (Float)animatedValue;
      delegate.iconButton.setAlpha(fValue);
   }
}
