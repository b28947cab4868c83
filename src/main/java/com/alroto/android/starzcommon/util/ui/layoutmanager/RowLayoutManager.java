package com.alroto.android.starzcommon.util.ui.layoutmanager;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewParent;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.cards.CardRowPresenter;
import app.scroll.PageScroller;

import com.alroto.android.starzcommon.reporting.googleAnalytics.BaseGoogleAnalytics;
import com.alroto.android.starzcommon.util.ui.BaseItemView;
import com.alroto.android.starzcommon.util.ui.PresenterFactory;
import com.alroto.android.starzcommon.util.ui.RowAdapter;

import java.util.ArrayList;

@SuppressWarnings({"WeakerAccess", "RedundantIfStatement"})
public class RowLayoutManager extends LinearLayoutManager implements RowListController {

    /**
     * Time the row edge was first hit with no view to move to.
     */
    public Long lastEdgeTime;


    public int paddingState;
    public int centerStartIndex;
    public int centerEndIndex;
    public BaseItemView rowView;
    public RecyclerView recyclerView;
    public int currentPosition;
    public int viewportWidth;
    public boolean scrollPending;
    public Rect contentPadding;
    public RowAdapter adapter;

    /**
     * Posted while scrollPending is set: clears it once the pending scroll has had its turn.
     */
    private final Runnable clearPending = new Runnable() {
        @Override
        public void run() {
            scrollPending = false;
        }
    };

    public boolean hasHeaderItem;
    public long lastScrollTime;
    private static final long TIME_OUT_INTERVAL = 0;

    public RowLayoutManager(Context context) {
        super(context, RecyclerView.HORIZONTAL, false);
    }

    @Override
    public void smoothScrollToPosition(RecyclerView rv, RecyclerView.State state, int position) {
        PageScroller ps = new PageScroller(rv.getContext());
        ps.setTargetPosition(position);

        startSmoothScroll(ps);
    }

    /**
     * Keeps the list, its adapter, the row view holding it and the list's original padding.
     *
     * @param recyclerView
     */
    @Override
    public void onAttachedToWindow(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
        adapter = (RowAdapter) recyclerView.getAdapter();

        ViewParent parent = recyclerView.getParent();
        // Walk up to the nearest BaseItemView, or null if there is none. onItemsChanged and onInterceptFocusSearch cast its model
        // to CardRowPresenter.
        while (!(parent instanceof BaseItemView) && parent != null)
            parent = parent.getParent();

        rowView = (BaseItemView) parent;

        // The padding is captured only on first attach, so the centering padding is never taken as
        // the baseline.
        if (contentPadding == null) {
            contentPadding = new Rect(recyclerView.getPaddingLeft(), recyclerView.getPaddingTop(), recyclerView.getPaddingRight(), recyclerView.getPaddingBottom());
        }

        // register the list's listeners again so each is held only once.
        // The two listeners (a child-attach listener and a scroll listener) were lost in the
        // decompile and stand as null; RecyclerView calls every listener it holds, so adding null
        // would throw on the first attach or scroll. The calls stay out until they are known:
        // recyclerView.removeOnChildAttachStateChangeListener(<lost>);
        // recyclerView.addOnChildAttachStateChangeListener(<lost>);
        // recyclerView.removeOnScrollListener(<lost>);
        // recyclerView.addOnScrollListener(<lost>);
    }

    @Override
    public void onItemsChanged(RecyclerView recyclerView) {
        viewportWidth = centerEndIndex = centerStartIndex = -1;
        // A negative selected position in the adapter starts the row at 0. Starting at 0 sets
        // paddingState to 1.
        currentPosition = Math.max(0, adapter.selectedPosition);
        ((CardRowPresenter)this.rowView.getModel()).selectPosition(currentPosition);

        if (currentPosition == 0) paddingState = 1;
    }

    @Override
    public boolean tryHandleFocus(BaseItemView rowView, int direction, int currentPosition, View lastFocusedChild) {


        return false;
    }

    @Override
    public View onFocusSearchFailed(View focused, int direction, RecyclerView.Recycler recycler, RecyclerView.State state) {
        return super.onFocusSearchFailed(focused, direction, recycler, state);
    }

    @Override
    public void cancelPendingScroll() {
        if (recyclerView == null) return;
        recyclerView.removeCallbacks(clearPending);
        recyclerView.post(clearPending);
    }

    @Override
    public View onInterceptFocusSearch(View focused, int direction) {

        final int focusedPosition = RowAdapter.getItemPosition(focused);

        boolean right = direction == View.FOCUS_RIGHT || direction == View.FOCUS_FORWARD;
        boolean left = direction == View.FOCUS_LEFT || direction == View.FOCUS_BACKWARD;

        if (!right && !left) return null;     // swallow non-lateral nav.

        if (scrollPending) {
            // keep focus until the pending scroll has run.
            return focused;
        }

        // stop at the last item and bring the selection back into view.
        if (right && adapter.isLastItem(focused)) {
            recyclerView.scrollToPosition(this.currentPosition);
            return focused;
        }

        // stop at the first item and bring the selection back into view.
        if (left && adapter.isFirstItem(focused)) {
            recyclerView.scrollToPosition(this.currentPosition);
            return focused;
        }

        // determine next focus here.
        int nextIndex = focusedPosition + (right ? 1 : -1);


        View scrollingToView = (BaseItemView)findViewByPosition(nextIndex);

        // The first hit on the edge records the time. Another hit more than 500 ms later clears it
        // and scrolls to currentPosition, and earlier hits only keep focus.
        if (scrollingToView == null) {
            boolean paging = false;
            if (lastEdgeTime != null) {
                if ((System.currentTimeMillis() - lastEdgeTime) > 500) {
                    paging = true;
                }
            }

            if (lastEdgeTime == null) lastEdgeTime = System.currentTimeMillis();
            else if (paging) {
                lastEdgeTime = null;
                // the edge was hit again later: scroll back to the current position.
                recyclerView.scrollToPosition(currentPosition);
            }

            return focused;
        }

        lastEdgeTime = null;

        // A target view exists, so the pending flag is decided afresh for this move.
        scrollPending = false;

        // With an interval of 0, a move is only held back when the previous one ran in the same
        // millisecond.
        if((System.currentTimeMillis() - lastScrollTime) <= TIME_OUT_INTERVAL){
            return focused;
        }

        lastScrollTime = System.currentTimeMillis();

        // allow the proper padding so that center work.
        int paddingLeft = contentPadding.left;
        int paddingRight = contentPadding.right;

        // Items within the center range, ends included, get half the free width on each side: a
        // 1200 viewport with a 300 card adds 450 to each. Outside the range, an original side
        // padding of 0 becomes half the card width while moving toward that end, though not on the
        // first or last item.
        if (centerStartIndex > -1) {
            // can't apply padding to be on the far fringes of the parent
            if (nextIndex >= centerStartIndex && nextIndex <= centerEndIndex) {
                // the center
                int sidePadding = (viewportWidth - scrollingToView.getWidth()) / 2;

                paddingLeft = contentPadding.left + sidePadding;
                paddingRight = contentPadding.right + sidePadding;
            } else if (paddingLeft == 0 && left && nextIndex > 0 && nextIndex < centerStartIndex) {
                paddingLeft = scrollingToView.getWidth() / 2;
            } else if (paddingRight == 0 && right && nextIndex < (adapter.getItemCount() - 1) && nextIndex > centerEndIndex) {
                paddingRight = scrollingToView.getWidth() / 2;
            }

            // paddingState is 2 for centered moves, 3 for going right back to the original
            // padding, and 1 for going left. Outside state 2, a scroll is only pending when the
            // target is not fully visible.
            if (recyclerView.getPaddingLeft() != paddingLeft || recyclerView.getPaddingRight() != paddingRight) {
                if (nextIndex >= centerStartIndex && nextIndex <= centerEndIndex) {
                    // pending since the scrolling is centered
                    paddingState = 2;
                } else if (contentPadding.left == paddingLeft && contentPadding.right == paddingRight) {
                    if (right) paddingState = 3;
                    else if (left) paddingState = 1;
                }

                if (paddingState != 2) {

                    // check for visibility.
                    boolean viewVisible = true;
                    if (centerStartIndex >= 0 && centerEndIndex >= 0) {
                        Rect bounds = new Rect();
                        if (!scrollingToView.getGlobalVisibleRect(bounds) || bounds.width() < scrollingToView.getMeasuredWidth()) {

                            viewVisible = false;
                        }
                    }

                    if (!viewVisible) scrollPending = true;
                } else {
                    scrollPending = true;
                }
            }

            recyclerView.setPadding(
                    paddingLeft,
                    contentPadding.top,
                    paddingRight,
                    contentPadding.bottom);
        }

        currentPosition = nextIndex;

        recyclerView.removeCallbacks(clearPending);
        if (scrollPending) {
            recyclerView.post(clearPending);
        }

        ((CardRowPresenter)rowView.getModel()).selectPosition(currentPosition);
        ((RowHost) rowView).onPositionChanged();

        // The end event is sent each time focus arrives on the last item.
        if (currentPosition + 1 == adapter.getItemCount())
            BaseGoogleAnalytics.getInstance().sendSwimlaneEndEvent(((CardRowPresenter)rowView.getModel()).name);

        return scrollingToView;
    }

    @Override
    public RecyclerView getRecyclerView() {
        return recyclerView;
    }

    @Override
    public void onLayoutCompleted(RecyclerView.State state) {
        super.onLayoutCompleted(state);

        // do this only if need be..
        if (viewportWidth <= 0) {
            if (recyclerView.getChildCount() == 0) return;

            // The width leaves out the original padding. It is computed once until onItemsChanged resets it.
            viewportWidth = recyclerView.getWidth() - contentPadding.left - contentPadding.right;
            final float halfWay = viewportWidth / 2f;
            hasHeaderItem = false;
            // add up children until the total is just over halfway.
            int childTotalSize = 0;
            for (int i = 0; i < adapter.getItemCount(); i++) {
                int size = 0;

                PresenterFactory item = adapter.getItemAt(i);
                // A ResIdProvider item marks the row as having a header item. Items of neither
                // kind take the first child's width.
                if (item instanceof PresenterFactory.LayoutIdProvider) {
                    size = ((PresenterFactory.LayoutIdProvider) item).getLayoutId();
                } else {
                    if (item instanceof PresenterFactory.ResIdProvider) {
                        PresenterFactory.ResIdProvider pi = (PresenterFactory.ResIdProvider) item;
                        BaseItemView firstChild = (BaseItemView) recyclerView.getChildAt(0);
                        size = pi.getResId();
                        hasHeaderItem = true;
                    } else size = recyclerView.getChildAt(0).getWidth();
                }

                childTotalSize += size;
                float distanceFromCenter = childTotalSize - halfWay;

                // centerStartIndex is the first item whose center lies past the middle. With
                // halfway 600 and cards of 300, the centers are 150, 450 and 750, which gives
                // index 2.
                if (distanceFromCenter > (size / 2f)) {
                    // we'll say we're centered when this item goes past the middle
                    centerStartIndex = i;
                    break;
                }
            }

            // add up children from the end until the total is just over halfway.
            childTotalSize = 0;
            for (int i = adapter.getItemCount() - 1; i >= 0; i--) {
                int size = 0;

                PresenterFactory item = adapter.getItemAt(i);
                if (item instanceof PresenterFactory.LayoutIdProvider) {
                    size = ((PresenterFactory.LayoutIdProvider) item).getLayoutId();
                } else {
                    if (item instanceof PresenterFactory.ResIdProvider) {
                        PresenterFactory.ResIdProvider pi = (PresenterFactory.ResIdProvider) item;
                        BaseItemView firstChild = (BaseItemView) recyclerView.getChildAt(0);
                        size = pi.getResId();
                        hasHeaderItem = true;
                    } else size = recyclerView.getChildAt(0).getWidth();
                }

                childTotalSize += size;
                float distanceFromCenter = childTotalSize - halfWay;

                if (distanceFromCenter > (size / 2f)) {
                    // we'll say we're centered when this item goes past the middle
                    centerEndIndex = i;
                    break;
                }
            }

            // center the current item when the row asks for it.
            CardRowPresenter model = (CardRowPresenter) rowView.getModel();
            int paddingLeft = contentPadding.left;
            int paddingRight = contentPadding.right;

            // Horizontal rows pad both sides to center the current item.
            if (model.horizontal) {
                int centeredView = currentPosition;
                View view = findViewByPosition(centeredView);
                // A current item not laid out yet is measured by the first child, as the sizes
                // above are.
                if (view == null) view = recyclerView.getChildAt(0);
                paddingLeft = (viewportWidth - view.getWidth()) >> 1;
                paddingRight = paddingLeft;
            }

            recyclerView.setPadding(
                    paddingLeft,
                    contentPadding.top,
                    paddingRight,
                    contentPadding.bottom);

            // The flag is set after layout, so focus requests are held until the pending scroll
            // has run.
            scrollPending = true;
            recyclerView.removeCallbacks(clearPending);
            if (scrollPending) {
                recyclerView.postDelayed(clearPending, 500); // if a scroll is pending.
            }

            // On a row too short to have a center range, centering is turned off, unless there is
            // a header item; then the range shrinks to the single start index.
            if(centerEndIndex < centerStartIndex){
                if (!hasHeaderItem) {
                    centerStartIndex = -1;
                } else {
                    centerEndIndex = centerStartIndex;
                }
            }

            recyclerView.post(null);
        }
    }

    // onInterceptFocusSearch casts rowView to this type to announce selection changes. The grid focuses its selected
    // view.
    public interface RowHost {
        void onPositionChanged();
        View getSelectedView();
    }

    @Override
    public boolean onRequestChildFocus(RecyclerView parent, RecyclerView.State state, View child, View focused) {

        // While pending, a row without a header only scrolls back when the selection lies more
        // than one position outside the center range. A row with a header always scrolls back.
        if (scrollPending){
            if(!hasHeaderItem){
                if(currentPosition < (centerStartIndex - 1) || currentPosition > (centerEndIndex + 1))
                    recyclerView.scrollToPosition(currentPosition);
            }else {
                recyclerView.scrollToPosition(currentPosition);
            }
        }

        return scrollPending || super.onRequestChildFocus(parent, state, child, focused);
    }
}
