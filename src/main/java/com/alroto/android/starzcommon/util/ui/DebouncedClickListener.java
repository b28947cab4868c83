package com.alroto.android.starzcommon.util.ui;

import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import app.imageloading.PausableExecutor;
import com.alroto.android.starzcommon.util.AppUtil;

/**
 * View.OnClickListener wrapper that delivers clicks to its delegate after a
 * {@code android.R.integer.config_shortAnimTime} delay. Clicks arriving while a
 * delivery is pending are merged, so the delegate receives the last clicked view,
 * and only while {@link AppUtil#isViewAttached} holds for it.
 *
 * <p>The delayed delivery runs on {@link app.imageloading.PausableExecutor} when the
 * host fragment or activity provides one, otherwise on the view itself.
 */
public final class DebouncedClickListener implements View.OnClickListener, Runnable {

    protected final String tag = AppUtil.describeObject(this);

    public final View.OnClickListener delegate;
    public final boolean deferDelivery;
    public boolean pending;
    public View clickedView;

    /**
     * @param delegate The listener that receives the delayed click.
     */
    public DebouncedClickListener(View.OnClickListener delegate) {
        this.delegate = delegate;
        this.deferDelivery = true;
    }

    @Override
    public void onClick(View v) {
        // Removes an earlier post from v before posting again. Posts to a PausableExecutor are not
        // removed here, but run() clears pending, so only the first one to run delivers.
        if (deferDelivery && pending) {
            v.removeCallbacks(this);
        }
        // Only the latest clicked view is kept; earlier views are dropped.
        clickedView = v;
        pending = true;
        int timeout = v.getResources().getInteger(android.R.integer.config_shortAnimTime);
        Fragment f = AppUtil.findFragmentForView(v);
        if (f instanceof PausableExecutor.PausableExecutorProvider) {
            PausableExecutor executor = ((PausableExecutor.PausableExecutorProvider) f).getPausableExecutor();
            executor.postDelayed(this, timeout);
        } else {
            FragmentActivity activity = AppUtil.getActivityFromView(v);
            if (activity instanceof PausableExecutor.PausableExecutorProvider) {
                PausableExecutor executor = ((PausableExecutor.PausableExecutorProvider) activity).getPausableExecutor();
                executor.postDelayed(this, timeout);
            } else {
                v.postDelayed(this, timeout);
            }
        }
    }

    @Override
    public void run() {
        // A click whose view has been detached is dropped and pending stays set until the next
        // click.
        if (pending && AppUtil.isViewAttached(clickedView)) {
            pending = false;
            delegate.onClick(clickedView);
        }
    }
}
