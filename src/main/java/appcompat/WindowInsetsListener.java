/*
 * Consumes window insets for the host's action mode view. While that view is shown, its top, left
 * and right margins follow the system window insets, after any adjustment by the sub-decor's
 * fitSystemWindows computation. A status guard view, as tall as the top margin, is created or
 * resized in the sub-decor. The guard is visible only while the action mode view is shown and has
 * margin layout params. When the guard is shown outside overlay mode it absorbs the top inset, so
 * the insets passed on have top 0 before ViewCompat.onApplyWindowInsets dispatches them.
 */
package appcompat;

import android.content.Context;
import android.graphics.Rect;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatDelegateImpl;
import androidx.appcompat.widget.ViewUtils;

import com.alroto.starzplay.android.R;

import java.lang.reflect.Method;

import corecontent.ContextCompat;
import coreview.OnApplyWindowInsetsListener;
import coreview.ViewCompat;
import coreview.WindowInsetsCompat;

/**
 * Applies window insets to the action mode view and keeps the status guard
 * view in step with the top inset.
 */
public final class WindowInsetsListener implements OnApplyWindowInsetsListener {
    public final AppCompatDelegateImpl host;

    public WindowInsetsListener(AppCompatDelegateImpl host) {
        this.host = host;
    }

    @Override
    public final WindowInsetsCompat onApplyWindowInsets(View view, WindowInsetsCompat rawInsets) {
        // i keeps the original top inset for the comparison at the end. insetTop can be zeroed
        // below, and the insets are rebuilt only if it was.
        int i = rawInsets.getSystemWindowInsetTop();
        AppCompatDelegateImpl host = this.host;
        int insetTop = rawInsets.getSystemWindowInsetTop();

        boolean showStatusGuard;
        View actionModeView = host.mActionModeView;
        if (actionModeView != null
            && actionModeView.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams mlp =
                (ViewGroup.MarginLayoutParams) host.mActionModeView.getLayoutParams();
            boolean mlpChanged = false;

            if (host.mActionModeView.isShown()) {
                // The two rects are allocated together once on the host and reused on every later
                // pass.
                if (host.mTempRect1 == null) {
                    host.mTempRect1 = new Rect();
                    host.mTempRect2 = new Rect();
                }
                Rect insets = host.mTempRect1;
                Rect localInsets = host.mTempRect2;
                insets.set(rawInsets.getSystemWindowInsetLeft(), rawInsets.getSystemWindowInsetTop(),
                    rawInsets.getSystemWindowInsetRight(), rawInsets.getSystemWindowInsetBottom());

                ViewGroup subDecor = host.mSubDecor;
                // When the reflected method is null, or the call throws, the raw system insets are
                // used. When it succeeds it can adjust insets in place and write localInsets.
                Method computeFitSystemWindows = ViewUtils.sComputeFitSystemWindowsMethod;
                if (computeFitSystemWindows != null) {
                    try {
                        computeFitSystemWindows.invoke(subDecor, insets, localInsets);
                    } catch (Exception e) {
                        // The insets are used as they are when the reflective call fails
                    }
                }
                int newTopMargin = insets.top;
                int newLeftMargin = insets.left;
                int newRightMargin = insets.right;

                ViewGroup rootView = host.mSubDecor;
                WindowInsetsCompat rootInsets;
                if (Build.VERSION.SDK_INT >= 23) {
                    rootInsets = ViewCompat.Api23Impl.getRootWindowInsets(rootView);
                } else {
                    rootInsets = ViewCompat.Api21Impl.getRootWindowInsets(rootView);
                }
                // getRootWindowInsets returns null for a view that is not attached; the guard's
                // side margins then become 0.
                int leftInset = rootInsets == null ? 0 : rootInsets.getSystemWindowInsetLeft();
                int rightInset = rootInsets == null ? 0 : rootInsets.getSystemWindowInsetRight();

                // Margins are written only when one of them differs, and mlpChanged defers the
                // setLayoutParams call to a single one at the end. For example, margins (0, 0, 0)
                // and insets left 0, top 63, right 0 set topMargin to 63 and set the flag.
                if (mlp.topMargin != newTopMargin || mlp.leftMargin != newLeftMargin
                    || mlp.rightMargin != newRightMargin) {
                    mlp.topMargin = newTopMargin;
                    mlp.leftMargin = newLeftMargin;
                    mlp.rightMargin = newRightMargin;
                    mlpChanged = true;
                }

                Context context = host.mContext;
                // The guard is created on the first positive top margin, with a height equal to
                // mlp.topMargin (already updated to newTopMargin). It is added last in the
                // sub-decor and stays hidden until the visibility step below.
                if (newTopMargin > 0 && host.mStatusGuard == null) {
                    host.mStatusGuard = new View(context);
                    host.mStatusGuard.setVisibility(View.GONE);
                    FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, mlp.topMargin, Gravity.TOP | Gravity.LEFT);
                    lp.leftMargin = leftInset;
                    lp.rightMargin = rightInset;
                    host.mSubDecor.addView(host.mStatusGuard, -1, lp);
                } else if (host.mStatusGuard != null) {
                    ViewGroup.MarginLayoutParams lp =
                        (ViewGroup.MarginLayoutParams) host.mStatusGuard.getLayoutParams();
                    if (lp.height != mlp.topMargin || lp.leftMargin != leftInset
                        || lp.rightMargin != rightInset) {
                        lp.height = mlp.topMargin;
                        lp.leftMargin = leftInset;
                        lp.rightMargin = rightInset;
                        host.mStatusGuard.setLayoutParams(lp);
                    }
                }

                showStatusGuard = host.mStatusGuard != null;
                // The background color is chosen only while the guard is not yet visible, so it is
                // set when the guard appears rather than on every pass.
                if (showStatusGuard && host.mStatusGuard.getVisibility() != View.VISIBLE) {
                    View statusGuard = host.mStatusGuard;
                    // 0x2000 is the light status bar flag
                    boolean lightStatusBar =
                        (ViewCompat.Api16Impl.getWindowSystemUiVisibility(statusGuard) & 0x2000) != 0;
                    statusGuard.setBackgroundColor(lightStatusBar
                        ? ContextCompat.getColor(context, R.color.abc_decor_view_status_guard_light)
                        : ContextCompat.getColor(context, R.color.abc_decor_view_status_guard));
                }

                // Outside overlay mode the status guard takes the top inset
                if (!host.mOverlayActionMode && showStatusGuard) {
                    // Example: top inset 63, not overlay, guard present. insetTop becomes 0 while
                    // i stays 63, so the insets passed on are rebuilt with top 0.
                    insetTop = 0;
                }
            } else {
                // Only the top margin is reset while the view is not shown; the left and right
                // margins are kept.
                if (mlp.topMargin != 0) {
                    mlpChanged = true;
                    mlp.topMargin = 0;
                }
                showStatusGuard = false;
            }
            if (mlpChanged) {
                host.mActionModeView.setLayoutParams(mlp);
            }
        } else {
            showStatusGuard = false;
        }
        // Visibility is applied on every path, so a guard created earlier is hidden again when the
        // action mode view is missing or not shown.
        if (host.mStatusGuard != null) {
            host.mStatusGuard.setVisibility(showStatusGuard ? View.VISIBLE : View.GONE);
        }

        if (i != insetTop) {
            // If the top inset has changed, replace it
            rawInsets = rawInsets.replaceSystemWindowInsets(rawInsets.getSystemWindowInsetLeft(), insetTop,
                rawInsets.getSystemWindowInsetRight(), rawInsets.getSystemWindowInsetBottom());
        }

        // Lets the view apply the possibly adjusted insets itself and returns what it leaves
        // unconsumed.
        return ViewCompat.onApplyWindowInsets(view, rawInsets);

    }
}
