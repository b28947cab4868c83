package com.alroto.android.starzcommon.util.ui.layoutmanager;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.cards.CardRowPresenter;
import app.scroll.SnapScroller;
import app.scroll.ViewHelper;

import com.alroto.android.starzcommon.reporting.googleAnalytics.BaseGoogleAnalytics;
import com.alroto.android.starzcommon.reporting.tealium.BaseEventStream;
import com.alroto.android.starzcommon.util.ui.BaseItemView;
import com.alroto.android.starzcommon.util.ui.PresenterFactory;
import com.alroto.android.starzcommon.util.ui.RowAdapter;

@SuppressWarnings({"WeakerAccess", "RedundantIfStatement"})
public class GridLayoutFocusManager extends GridLayoutManager implements RowListController {

    /**
     * Time the list edge was first hit with no view to move to.
     */
    public Long lastEdgeTime;


    public int centerStartIndex;
    public int centerEndIndex;
    public RecyclerView recyclerView;
    public int currentPosition;
    public int viewportHeight;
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

    @Override
    public void smoothScrollToPosition(RecyclerView rv, RecyclerView.State state, int position) {
        SnapScroller ps = new SnapScroller(rv.getContext());
        ps.setTargetPosition(position);

        startSmoothScroll(ps);
    }

    /**
     * Keeps the list, its adapter and its original padding.
     *
     * @param recyclerView
     */
    @Override
    public void onAttachedToWindow(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
        adapter = (RowAdapter) recyclerView.getAdapter();

        // The padding is captured only on first attach, so the centering padding set later never
        // becomes the baseline.
        if (contentPadding == null) {
            contentPadding = new Rect(recyclerView.getPaddingLeft(), recyclerView.getPaddingTop(), recyclerView.getPaddingRight(), recyclerView.getPaddingBottom());
        }
    }

    @Override
    public void onItemsChanged(RecyclerView recyclerView) {
        super.onItemsChanged(recyclerView);

        // Resetting to -1 makes onLayoutCompleted measure the viewport and center range again, and
        // the selection goes back to the first item.
        viewportHeight = centerEndIndex = centerStartIndex = -1;
        currentPosition=0;
        adapter.selectAndNotify(0);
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
        // focus stays put while a smooth scroll or a padding change is pending.
        boolean smoothScrolling = isSmoothScrolling();
        boolean up = direction == View.FOCUS_UP;
        boolean down = direction == View.FOCUS_DOWN;
        boolean right = direction == View.FOCUS_RIGHT || direction == View.FOCUS_FORWARD;
        boolean left = direction == View.FOCUS_LEFT || direction == View.FOCUS_BACKWARD;

        if (smoothScrolling || scrollPending) {
            return focused;
        }

        BaseItemView focusedItemView = ViewHelper.findRowAncestor(focused, recyclerView);
        int currentIndex = RowAdapter.getItemPosition(focusedItemView);
        int spanSize = getSpanSizeLookup().getSpanSize(currentIndex);

        if (!up && !down && !right && !left) return null;      // not a directional move
        // A card spanning several columns takes no left or right move here.
        if (spanSize > 1 && !up && !down) return null;  // can't add horizontal lateralNav on inner cards.
        int scrollingToindex = findNextFocusIndex(currentIndex, left, right, up, down, spanSize);

        // -3 means the list has a next-focus id for leaving it. If no view is found there, moving
        // up lands on index 0 and any other direction on the last index.
        if (scrollingToindex == -3) {
            // determine next focus here.

            View next = ViewHelper.findNextFocus(this, direction, focused, focusedItemView, currentIndex);
            if (next != null) {
                return next;
            }

            // no next focus outside the list: pick the first or last item in it
            if (up) scrollingToindex = 0;
            else scrollingToindex = adapter.getItemCount() - 1;
        }

        if (scrollingToindex == -2) {
            this.scrollPending = true;

            recyclerView.post(clearPending);
            return null;
        } else if (scrollingToindex == -1) {

            // -1 keeps focus in place, except moving up from index 0, which returns null.
            if (currentIndex == 0 && up)
                return null;

            return focused;

        } else {
            View scrollingToView = findViewByPosition(scrollingToindex);

            // The target may not be laid out yet. When the item one step back toward the current
            // index spans several columns, step back until a laid out view is found. The loop
            // stops at currentIndex and leaves the view null.
            if (scrollingToView == null) {
                // need to know if the next card is expanded or over-weening
                int goingToSpanSize = getSpanSizeLookup().getSpanSize(scrollingToindex + (scrollingToindex > currentIndex ? -1 : 1));

                if (goingToSpanSize > 1) {
                    // step back towards the current index until a laid out view is found
                    while (scrollingToView == null && scrollingToindex != currentIndex) {

                        scrollingToindex += (scrollingToindex > currentIndex ? -1 : 1);
                        if (scrollingToindex != currentIndex)
                            scrollingToView = findViewByPosition(scrollingToindex);
                    }

                }
            }

            // The first hit on the edge records the time and keeps focus. Hits within 500 ms
            // change nothing. A hit more than 500 ms later clears the time and scrolls to
            // currentPosition. Hits at 0, 300 and 700 ms only scroll on the third.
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
            } else {
                lastEdgeTime = null;
            }

            // allow the proper padding so that center work.
            int paddingTop = contentPadding.top;
            int paddingBottom = contentPadding.bottom;

            // Centering only applies once onLayoutCompleted has set the center range. Rows
            // strictly between the two indices get half the free height added above and below: a
            // 1000 viewport with a 400 row adds 300 to each.
            if (centerStartIndex > -1) {
                if (scrollingToindex > centerStartIndex && scrollingToindex < centerEndIndex) {
                    // the center
                    int topPadding = (viewportHeight - scrollingToView.getHeight()) / 2;

                    paddingTop = contentPadding.top + topPadding;
                    paddingBottom = contentPadding.bottom + topPadding;
                }

                // A padding change sets scrollPending. While it is set, onInterceptFocusSearch keeps focus and
                // onRequestChildFocus takes every focus request.
                if (recyclerView.getPaddingTop() != paddingTop || recyclerView.getPaddingBottom() != paddingBottom) {
                    scrollPending = true;
                    if ((left || up) && paddingTop == contentPadding.top) {

                        adapter.getItemAt(0);
                    }
                }

                recyclerView.setPadding(
                        contentPadding.left,
                        paddingTop,
                        contentPadding.right,
                        paddingBottom);
            }

            currentPosition = scrollingToindex;
            if (scrollPending) {
                recyclerView.post(clearPending);
            }

            adapter.selectAndNotify(currentPosition);
            reportSwimlane(currentPosition);


            // A row hosting its own list hands focus to its selected child rather than to itself.
            if (scrollingToView instanceof RowLayoutManager.RowHost)
                return ((RowLayoutManager.RowHost) scrollingToView).getSelectedView();

            return scrollingToView;
        }
    }

    @Override
    public RecyclerView getRecyclerView() {
        return recyclerView;
    }

    @Override
    public void onLayoutCompleted(RecyclerView.State state) {
        super.onLayoutCompleted(state);

        // do this only if need be..
        if (viewportHeight <= 0) {
            if (recyclerView.getChildCount() == 0) return;

            if (recyclerView.getChildCount() != 0) {
                // The viewport height leaves out the original padding. It is computed once until
                // onItemsChanged resets it.
                viewportHeight = recyclerView.getHeight() - contentPadding.top - contentPadding.bottom;
                final float halfWay = viewportHeight / 2f;

                centerStartIndex = centerEndIndex = -1;

                // add up children until the total is just over halfway.
                int childTotalSize = 0;
                // centerStartIndex is the first item whose center lies past the middle, since
                // total - size/2 > halfWay. With halfway 500 and rows of 300, the centers are 150,
                // 450 and 750, which gives the third row.
                for (int i = 0; i < adapter.getItemCount(); ) {

                    int size = ((PresenterFactory.ResourceResolver) adapter.getItemAt(i)).resolve(recyclerView.getContext());

                    childTotalSize += size;

                    float distanceFromCenter = childTotalSize - halfWay;

                    if (distanceFromCenter > (size / 2f)) {
                        // we'll say we're centered when this item goes past the middle
                        centerStartIndex = i;
                        break;
                    }

                    // move on to the next row of spans
                    for (int span = 0; span < getSpanCount(); span++) {
                        i++;

                        if (i < adapter.getItemCount()) {
                            int spanSize = getSpanSizeLookup().getSpanSize(i);
                            if (spanSize > 1)
                                break;
                        }
                    }

                }

                // add up children from the end until the total is just over halfway.
                childTotalSize = 0;
                for (int i = adapter.getItemCount() - 1; i >= 0; ) {

                    int position = i;
                    int size = ((PresenterFactory.ResourceResolver) adapter.getItemAt(position)).resolve(recyclerView.getContext());

                    childTotalSize += size;

                    float distanceFromCenter = childTotalSize - halfWay;

                    if (distanceFromCenter > (size / 2f)) {
                        // we'll say we're centered when this item goes past the middle
                        centerEndIndex = i;
                        break;
                    }

                    // move back to the previous row of spans
                    for (int span = 0; span < getSpanCount(); span++) {
                        i--;

                        // Going backward, the step stops at the start of the list or at a
                        // multi-span item.
                        if (i < adapter.getItemCount() && (i < 0 || getSpanSizeLookup().getSpanSize(i) > 1)) {
                            break;
                        }
                    }
                }

                if (scrollPending) {
                    recyclerView.post(clearPending); // if a scroll is pending.
                }
            }

            reportSwimlane(currentPosition);
        }
    }

    @Override
    public boolean onRequestChildFocus(RecyclerView parent, RecyclerView.State state, View child, View focused) {
        // While a scroll is pending, child focus requests are consumed so the layout doesn't
        // scroll to the focused child.
        if (scrollPending) return true;

        return super.onRequestChildFocus(parent, state, child, focused);
    }

    /**
     * Finds the adapter position focus moves to from the current index.
     *
     * @return the adapter position of the next item, -1 to keep focus, -3 to look for focus outside the list
     */
    public int findNextFocusIndex(int currentIndex, boolean left, boolean right, boolean up, boolean down, int originSpanSize) {
        int scrollingToindex;
        int goingToSpanSize = getSpanCount();

        // Lateral moves, and any move from a multi-span item, go to the adjacent index. Stepping
        // off either end returns -1.
        if (left || right || originSpanSize > 1) {
            // can't handle a lateral nav on a side card.
            scrollingToindex = currentIndex + (left || up ? -1 : 1);

            if (scrollingToindex > adapter.getItemCount() - 1) return -1;
            if (scrollingToindex < 0) return -1;

        } else {
            // count the items up to the next full-width item or a whole row of spans.
            for (int i = 1; i < (up ? currentIndex : adapter.getItemCount() - 1 - currentIndex); i++) {

                int newIndex = currentIndex + (up ? -i : i);

                if (newIndex < 0) break;
                if (newIndex > (adapter.getItemCount() - 1)) break;

                PresenterFactory item = adapter.getItemAt(newIndex);

                // looking for the the exact index.
                if (getSpanSizeLookup().getSpanSize(newIndex) > 1 || i >= getSpanCount()) {
                    goingToSpanSize = i;
                    break;
                }
            }

            scrollingToindex = currentIndex + (up ? -goingToSpanSize : goingToSpanSize);

            // Simple determination of overshooting.
            if (scrollingToindex > adapter.getItemCount() - 1) {
                if (recyclerView.getNextFocusDownId() != RecyclerView.NO_ID) return -3;
                scrollingToindex = adapter.getItemCount() - 1;
            } else if (scrollingToindex < 0) {
                if (recyclerView.getNextFocusUpId() != RecyclerView.NO_ID) return -3;

                scrollingToindex = 0;
            }
        }

        final PresenterFactory item = adapter.getItemAt(scrollingToindex);
        if (item != null) return scrollingToindex;

        // the item is missing: search again from it.
        if (scrollingToindex <= 0) {
            return -1;
        } else if (scrollingToindex < (adapter.getItemCount() - 1)) {
            return findNextFocusIndex(scrollingToindex, left, right, up, down, originSpanSize);
        } else {
            return -1;
        }
    }

    /**
     * Reports the row at the given position as the last swimlane seen.
     *
     * @param currentPosition
     */
    public void reportSwimlane(int currentPosition) {
        // Only rows that are laid out and modelled by a CardRowPresenter are reported.
        final BaseItemView rowView = (BaseItemView) findViewByPosition(currentPosition);
        if (rowView == null) return;

        if (rowView.getModel() instanceof CardRowPresenter) {
            CardRowPresenter model = (CardRowPresenter) rowView.getModel();

            if (model != null) {
                String name = model.name;
                BaseEventStream.setLastSwimlaneHeader(name);
                BaseGoogleAnalytics.getInstance().setLastSwimlaneHeader(name);

                int position = currentPosition;
                // The position is reported 1-based, so adapter position 0 is sent as 1.
                BaseEventStream.setLastSwimlanePosition(position + 1);
                BaseGoogleAnalytics.getInstance().setLastSwimlanePosition(position + 1);
            }
        }
    }

    protected GridLayoutFocusManager() {
        super(null, 1);
    }
}
