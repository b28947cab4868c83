package com.alroto.handheld.ui.view;

import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alroto.android.starzcommon.util.ui.SelectionHandler;

/**
 * Same as PagerSnapHelper, except that it reads direction from velocityY.
 * snappedPosition is the last position selected; snapPosition is the current candidate.
 */
public final class PagerSnapHelperV2 extends androidx.recyclerview.widget.PagerSnapHelper implements
        SelectionHandler.PositionCallback {

    
    public final SelectionHandler listener;
    public final String logTag;
    public int snappedPosition = RecyclerView.NO_POSITION;
    public final PagerSnapHelperV2.PagerScrollListenerV2 scrollListener = new PagerSnapHelperV2.PagerScrollListenerV2();
    public boolean dragging;
    public int snapPosition;
    public boolean snapFound;
    public boolean flingBackward;

    public PagerSnapHelperV2(final SelectionHandler listener, final String title) {
        this.logTag = PagerSnapHelperV2.class.getSimpleName() + "-" + title;
        this.listener = listener;
    }

    @Override
    public void onPositionSelected(int position) {
        snappedPosition = position;
    }

    @Override
    public final void attachToRecyclerView(RecyclerView recyclerView) throws IllegalStateException {
        if (recyclerView != null) {
            // Reset so that the inner onScrolled(recyclerView, dx, dy) derives it again from the layout
            // manager.
            snappedPosition = RecyclerView.NO_POSITION;
            // With no listener, neither setSelectionCallback nor addOnScrollListener(scrollListener) runs, so no
            // position is ever selected.
            if (listener != null) {
                listener.setSelectionCallback(this);
                recyclerView.addOnScrollListener(scrollListener);
            }
        }
        super.attachToRecyclerView(recyclerView);
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    public final View findSnapView(RecyclerView.LayoutManager layoutManager) {
        final View target = super.findSnapView(layoutManager);
        snapFound = target != null;

        if (snapFound && listener != null) {
            // A found target only clears the selection. The new one is selected in the listener's
            // SETTLING or IDLE branch.
            listener.clearSelection(dragging);
        }

        final int position = target == null
                ? RecyclerView.NO_POSITION
                : layoutManager.getPosition(target);
        // an invalid position keeps the previous snap position
        if (position >= 0) {
            snapPosition = position;
        }
        return target;
    }

    @Override
    public final int findTargetSnapPosition(RecyclerView.LayoutManager layoutManager, int velocityX,
                       int velocityY) {
        flingBackward = velocityY < 0;
        // One page from the last snap: 3 with negative velocityY gives 2, otherwise 4. Zero
        // velocity counts as forward.
        snapPosition = snappedPosition + (velocityY < 0 ? -1 : 1);
        if (snapPosition < 0 || snapPosition >= layoutManager.getItemCount()) {
            snapPosition = RecyclerView.NO_POSITION;
        }

        if (snapPosition != RecyclerView.NO_POSITION && listener != null) {
            listener.clearSelection(dragging);
        }

        return snapPosition;
    }


    private final class PagerScrollListenerV2 extends RecyclerView.OnScrollListener {


        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            // The IDLE branch acts only if findSnapView found a target since the last SETTLING or IDLE reset.
            final boolean snapped = snapFound;
            if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                dragging = true;
            } else if (newState == RecyclerView.SCROLL_STATE_SETTLING) {
                // SETTLING commits right away and clears the flags, so the IDLE that follows does
                // nothing unless findSnapView finds a target again.
                if (snapPosition != RecyclerView.NO_POSITION) {
                    snappedPosition = snapPosition;
                    listener.selectPosition(snapPosition, dragging);
                }
                dragging = false;
                snapFound = false;
            } else if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                if (snapped && listener != null) {
                    snappedPosition = snapPosition;
                    if (snappedPosition != RecyclerView.NO_POSITION) {
                        listener.selectPosition(snapPosition, dragging);
                    }
                    dragging = false;
                    snapFound = false;
                }
            }
        }

        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            // Runs only while no snapped position is known.
            if (snappedPosition == RecyclerView.NO_POSITION) {
                if (recyclerView.getLayoutManager() instanceof LinearLayoutManager) {
                    final LinearLayoutManager linearManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                    int position = RecyclerView.NO_POSITION;

                    if (!flingBackward) {
                        position = linearManager.findFirstCompletelyVisibleItemPosition();
                        if (position == RecyclerView.NO_POSITION) {
                            position = linearManager.findFirstVisibleItemPosition();
                            // Forward fallback: first visible 4 with item count 6 gives 5; 5 stays 5.
                            if (position != RecyclerView.NO_POSITION && position + 1 < linearManager.getItemCount()) {
                                position++;
                            }
                        }
                    } else if (flingBackward) {
                        position = linearManager.findLastCompletelyVisibleItemPosition();
                        if (position == RecyclerView.NO_POSITION) {
                            position = linearManager.findLastVisibleItemPosition();
                            // Backward fallback: last visible 3 gives 2, but 1 stays 1 because the result
                            // must stay above zero.
                            if (position != RecyclerView.NO_POSITION && position - 1 > 0) {
                                position--;
                            }
                        }
                    }

                    snappedPosition = position;
                } else {
                    // Other layout managers leave the position unknown.
                    snappedPosition = RecyclerView.NO_POSITION;
                }
            }
        }
    }
}
