/*
 * Pins the host's action mode popup to the top edge at full width, then makes the action mode view
 * appear. If the sub-decor is installed, present and laid out, the view fades from alpha 0 to 1;
 * otherwise it is shown opaque at once. The runnable reads and writes the host's mFadeAnim. It
 * cancels any fade still running before starting its own, and the new fade clears the field when
 * it ends.
 */
package appcompat;

import android.view.Gravity;
import android.view.View;

import androidx.appcompat.app.AppCompatDelegateImpl;

import coreview.ViewCompat;
import coreview.ViewPropertyAnimatorListenerAdapter;

/**
 * Shows the action mode popup, fading the action mode view in when the
 * sub-decor is installed and laid out.
 */
public final class ShowPopupRunnable implements Runnable {
    public final AppCompatDelegateImpl host;

    public ShowPopupRunnable(AppCompatDelegateImpl host) {
        this.host = host;
    }

    @Override
    public void run() {
        host.mActionModePopup.showAtLocation(host.mActionModeView, Gravity.TOP | Gravity.FILL_HORIZONTAL,
            0, 0);
        // A fade left over from an earlier show is cancelled before mFadeAnim is replaced.
        if (host.mFadeAnim != null) {
            host.mFadeAnim.cancel();
        }

        boolean enableTransition = host.mSubDecorInstalled;
        if (enableTransition && host.mSubDecor != null
            && ViewCompat.Api19Impl.isLaidOut(host.mSubDecor)) {

            // Alpha is set to 0 before the animator is created so the fade starts from fully
            // transparent.
            host.mActionModeView.setAlpha(0);
            host.mFadeAnim = ViewCompat.animate(host.mActionModeView);
            host.mFadeAnim.alpha(1f);


            host.mFadeAnim
                .setListener(new ViewPropertyAnimatorListenerAdapter() {
                    @Override
                    public void onAnimationStart() {
                        host.mActionModeView.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onAnimationEnd() {
                        host.mActionModeView.setAlpha(1f);
                        // Detaching the listener and nulling the field leaves no finished animator
                        // on the host, so the next run finds null and skips the cancel.
                        host.mFadeAnim.setListener(null);
                        host.mFadeAnim = null;
                    }
                });
        } else {
            // Without an installed, laid-out sub-decor there is no fade: the view becomes opaque
            // and visible at once.
            host.mActionModeView.setAlpha(1f);
            host.mActionModeView.setVisibility(View.VISIBLE);
        }

    }
}
