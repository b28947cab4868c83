/*
 * Turns the home page's top row into a paged banner that advances by itself. The adapter's
 * one-time settled listener starts the timer once the first item settles. stepAutoScroll then
 * moves the infinite carousel forward every 3000 ms and posts itself again. Detaching the adapter,
 * leaving the window or a user snap selection removes the pending callback. Starting always clears
 * any pending step first, so at most one step stays queued for this view.
 */
package com.alroto.handheld.ui.view;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import app.cards.CardRowPresenter;

import com.alroto.android.starzcommon.util.AppUtil;
import com.alroto.android.starzcommon.util.ui.BaseItemView;
import com.alroto.android.starzcommon.util.ui.RowAdapter;
import com.alroto.android.starzcommon.util.ui.SelectionHandler;
import com.alroto.starzplay.android.R;

public class RowViewHome extends BaseRowView {
    public RowViewHome(Context context) {
        super(context);
    }

    public RowViewHome(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public RowViewHome(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public BaseItemView init() {
        inflate(getContext(), R.layout.row_home_top, this);
        return super.init();
    }

    /**
     * Delay in milliseconds between automatic steps, passed to postDelayed; it is also the wait
     * before the first step.
     */
    private final long AUTO_SCROLL_EVERY = 3000;
    /**
     * Handed to the adapter as its one-time listener; the settled index is ignored and the timer
     * starts from the first attached item.
     */
    private RowAdapter.ItemSettledListener firstViewAttachListener = (int idx) -> startAutoScroll("onFirstViewAttach");

    @Override
    public RowAdapter.ItemSettledListener getAdapterOneTimeListener() {
        return firstViewAttachListener;
    }

    @Override
    public void prepareSnapHelper(RecyclerView rv, SelectionHandler selectionHandler) {
        // Each time a recycler view is prepared, a new snap helper tied to the row's selection
        // handler is attached to it.
        new PagerSnapHelper(selectionHandler, TAG).attachToRecyclerView(rv);
    }

    private Runnable stepAutoScroll = new Runnable() {
        @Override
        public void run() {
            CardRowPresenter model = (CardRowPresenter) getModel();
            // The same checks as startAutoScroll apart from the horizontal flag; when any check
            // fails nothing is reposted, so the cycle ends until it is started again.
            if (model != null && !model.isEmpty() && carouselAdapter.hasRecyclerView() && carouselAdapter.isInfinite()) {
                // A detached view returns without reposting, so the timer does not outlive the
                // window.
                if (!AppUtil.isViewAttached(RowViewHome.this)) {
                    return;
                }
                // only advance while the application reports itself active; the schedule continues either way
                if (((AppUtil.TrackerProvider) (((Activity) getContext()).getApplication())).getTracker().isVisible) {
                    carouselAdapter.selectNext();
                }
                // Reposting from inside run keeps a single self-renewing callback; removeCallbacks
                // in stopAutoScroll breaks the chain.
                postDelayed(stepAutoScroll, AUTO_SCROLL_EVERY);
            }
        }
    };

    @Override
    public void onAdapterDetached() {
        stopAutoScroll("onAdapterDetached");
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        stopAutoScroll("onDetachedFromWindow");
    }

    @Override
    public void onUserSnapSelection() {
        // A user snap ends auto-advance; this class starts it again only through another
        // startAutoScroll call, such as the adapter's one-time listener.
        stopAutoScroll("onUserSnapSelection");
    }

    public void startAutoScroll(String debug) {
        // Clearing first means repeated starts reset the 3000 ms wait instead of stacking extra
        // steps.
        stopAutoScroll("startAutoScroll[" + debug + "]");
        CardRowPresenter model = (CardRowPresenter) getModel();
        if (model != null && !model.isEmpty() && model.horizontal && carouselAdapter.hasRecyclerView() && carouselAdapter.isInfinite()) {
            // If the context is not ready, the method returns with no step queued.
            if (!AppUtil.isContextReady(RowViewHome.this.getContext())) {
                return;
            }
            postDelayed(stepAutoScroll, AUTO_SCROLL_EVERY);
        }
    }

    public void stopAutoScroll(String debug) {
        // The debug label is not used here; removeCallbacks drops every pending post of
        // stepAutoScroll.
        removeCallbacks(stepAutoScroll);
    }
}
