package appcompat;

import android.view.View;

import androidx.appcompat.app.AppCompatDelegateImpl;

import coreview.ViewCompat;
import coreview.ViewPropertyAnimatorListenerAdapter;

/**
 * Makes the action mode view visible when its fade starts and clears the
 * fade animation when it ends.
 */
public final class PopupAnimatorListener extends ViewPropertyAnimatorListenerAdapter {
    public final AppCompatDelegateImpl host;

    public PopupAnimatorListener(AppCompatDelegateImpl host) {
        this.host = host;
    }

    @Override
    public void onAnimationStart() {
        host.mActionModeView.setVisibility(View.VISIBLE);
        // After the view becomes visible, insets are requested again on its parent. The insets
        // pass resets the top margin of a view that is not shown.
        if (host.mActionModeView.getParent() instanceof View) {
            ViewCompat.Api20Impl.requestApplyInsets((View) host.mActionModeView.getParent());
        }
    }

    @Override
    public void onAnimationEnd() {
        // Ends at full alpha and drops the listener and the animation reference.
        host.mActionModeView.setAlpha(1f);
        host.mFadeAnim.setListener(null);
        host.mFadeAnim = null;
    }
}
