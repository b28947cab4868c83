/*
 * Runs after a row view attaches to the window, posted by RowAdapter.onViewAttachedToWindow. The
 * first run after setItems reports the settled position, scrolls or cancels a pending scroll, and
 * selects the remembered position. If that view is not laid out yet, the position is saved for
 * later runs.
 */
package com.alroto.android.starzcommon.util.ui;

import android.view.View;

import com.alroto.android.starzcommon.util.ui.layoutmanager.RowListController;

public final class RowSelectionTask implements java.lang.Runnable {
    public final RowAdapter adapter;
    public final RowViewHolder holder;

    public RowSelectionTask(RowAdapter adapter, RowViewHolder holder) {
        this.adapter = adapter;
        this.holder = holder;
    }

    @Override
    public void run() {
        RowAdapter row = adapter;
        // Only the first task after setItems gets here, because it sets layoutReady again at once.
        if (!row.layoutReady) {
            // first attached view after new items were set
            row.layoutReady = true;
            if (row.positionListener != null) {
                row.positionListener.onItemSettled(holder.getLayoutPosition());
                row.positionListener = null;
            }
            // A RowListController handles scrolling itself, so only its pending scroll is
            // cancelled; other layout managers jump to the selected position.
            if (row.recyclerView.getLayoutManager() instanceof RowListController) {
                ((RowListController) row.recyclerView.getLayoutManager()).cancelPendingScroll();
            } else {
                row.recyclerView.scrollToPosition(row.selectedPosition);
            }
            // When another view attached first, the selected view is looked up by position; a
            // RowListController layout is never selected from here.
            if (row.selectedPosition != holder.getLayoutPosition()) {
                View view = row.getViewAt(row.selectedPosition);
                if (view != null) {
                    if (!(row.recyclerView.getLayoutManager() instanceof RowListController))
                        ((BaseItemView) view).select(true);
                } else {
                    // selected view not laid out yet - retry on a later attach
                    row.pendingPosition = row.selectedPosition;
                }
            } else {
                if (!(row.recyclerView.getLayoutManager() instanceof RowListController))
                    ((BaseItemView) holder.itemView).select(true);
            }
        } else if (row.pendingPosition != null) {
            // Later attach tasks keep retrying until the remembered position has a laid-out view.
            View view = row.getViewAt(row.pendingPosition);
            if (view != null) {
                // A pending scroll is dropped only when the view is unfocused and a
                // RowListController is in use.
                if (!view.isFocused() && row.recyclerView.getLayoutManager() instanceof RowListController)
                    ((RowListController) row.recyclerView.getLayoutManager()).cancelPendingScroll();
                row.pendingPosition = null;
            }
        }
    }
}
