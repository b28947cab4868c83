/*
 * Chains two animations on a dropdown delegate: when the first one ends, the delegate's icon state
 * is refreshed and then its fadeInAnimator starts.
 */
package app.ui.listeners;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

public final class AnimationEndListener extends AnimatorListenerAdapter {
   public final DropdownMenuDelegate delegate;

   public AnimationEndListener(DropdownMenuDelegate delegate) {
      this.delegate = delegate;
   }

   @Override
   public final void onAnimationEnd(Animator animator) {
      DropdownMenuDelegate delegate = this.delegate;
      delegate.refreshIconState();
      delegate.fadeInAnimator.start();
   }
}
