/*
 * Lays out a list of rows and takes over up and down focus movement, so that focus moves one row
 * at a time and only to rows that are already laid out. onInterceptFocusSearch picks the target:
 * it stays inside the current row, moves to the adjacent row, or keeps the current focus.
 * focusedPosition is the selected row index that all methods share; it is passed to the adapter
 * through selectAndNotify and sent to analytics through reportSwimlane. When a layout pass finds
 * focusedPosition above zero, it sets pendingScroll, and the posted clearPending runnable clears
 * it later. While it is set, onRequestChildFocus and onInterceptFocusSearch hold focus where it
 * is. onAttachedToWindow must run before the other callbacks, because it assigns recyclerView,
 * adapter and padding.
 */
package com.alroto.android.starzcommon.util.ui.layoutmanager;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.cards.CardRowPresenter;
import app.scroll.RowScroller;
import app.scroll.ViewHelper;

import com.alroto.android.starzcommon.reporting.googleAnalytics.BaseGoogleAnalytics;
import com.alroto.android.starzcommon.reporting.tealium.BaseEventStream;
import com.alroto.android.starzcommon.util.ui.BaseItemView;
import com.alroto.android.starzcommon.util.ui.PresenterFactory;
import com.alroto.android.starzcommon.util.ui.RowAdapter;

public class RowListLayoutManager extends LinearLayoutManager implements RowListController
{
	/**
	 * Padding of the RecyclerView, captured on the first attach only, so later padding changes are
	 * not seen; onLayoutCompleted subtracts it to get viewportHeight.
	 */
	public Rect padding;

	/**
	 * Set once, on the first scroll state change, to the first completely visible item position,
	 * and never reset here.
	 */
	public Integer anchorPosition;
	public RecyclerView recyclerView;

	public RowAdapter adapter;
	/**
	 * Adapter position of the selected row; it changes only when onInterceptFocusSearch moves
	 * focus to an adjacent laid-out row.
	 */
	public int focusedPosition;

	// RecyclerView height minus its top and bottom padding; -1 after detach
	public int	viewportHeight;
	/**
	 * Time in ms of the first focus search that found the next row not laid out; null while no
	 * such miss is being timed.
	 */
	public Long idleStartTime;
	/**
	 * While true, onRequestChildFocus answers every focus request itself and
	 * onInterceptFocusSearch returns the current focus.
	 */
	public boolean pendingScroll;

	/**
	 * Posted while pendingScroll is set: clears it once the pending scroll has had its turn.
	 */
	private final Runnable clearPending = new Runnable()
	{
		@Override
		public void run()
		{
			pendingScroll = false;
		}
	};

	public RowListLayoutManager(Context context, int orientation)
	{
		super(context, orientation, false);
	}

	@Override
	public final void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, int position)
	{
		// Each call builds a new RowScroller bound to this manager; startSmoothScroll replaces any
		// smooth scroll already running.
		final RowScroller scroller = new RowScroller(this, recyclerView.getContext());
		scroller.setTargetPosition(position);
		startSmoothScroll(scroller);
	}

	@Override
	public final RecyclerView getRecyclerView()
	{
		return recyclerView;
	}

	@Override
	public final void onAttachedToWindow(RecyclerView recyclerView)
	{
		this.recyclerView = recyclerView;
		// The adapter must be a RowAdapter; any other adapter type fails this cast with a
		// ClassCastException.
		adapter = (RowAdapter) recyclerView.getAdapter();

		if (padding == null) // first time only
			padding = new Rect(recyclerView.getPaddingLeft(), recyclerView.getPaddingTop(), recyclerView.getPaddingRight(), recyclerView.getPaddingBottom());
	}

	@Override
	public final void onItemsChanged(RecyclerView recyclerView)
	{
		// A value of -1 makes the next onLayoutCompleted pass recompute the viewport height and rerun the row
		// measurement.
		viewportHeight = -1;
		// Selects the current row again so that the adapter's selection follows the same position
		// after the data change.
		adapter.selectAndNotify(focusedPosition);
	}

	@Override
	public final View onFocusSearchFailed(View focused, int direction, RecyclerView.Recycler recycler, RecyclerView.State state)
	{
		final View nextFocus = super.onFocusSearchFailed(focused, direction, recycler, state);
		return nextFocus;
	}

	@Override
	public final View onInterceptFocusSearch(View focused, int direction)
	{
		// The row holding the focused view and its adapter position are the starting point for
		// every branch below.
		final BaseItemView row = ViewHelper.findRowAncestor(focused, recyclerView);

		int rowAdapterPosition = RowAdapter.getItemPosition(row);

		// Horizontal moves are resolved within the row
		if (direction != View.FOCUS_UP && direction != View.FOCUS_DOWN)
		{
			final View candidate = ViewHelper.findNextFocus(this, direction, focused, row, rowAdapterPosition);
			if (candidate != null)
			{
				return candidate;
			}
			// Returning null lets the default RecyclerView focus search pick the view.
			return null;
		}
		// An explicit next focus id is resolved without moving to another row
		if (((direction == View.FOCUS_UP && focused.getNextFocusUpId() != View.NO_ID) || (direction == View.FOCUS_DOWN && focused.getNextFocusDownId() != View.NO_ID)))
		{
			final View candidate = ViewHelper.findNextFocus(this, direction, focused, row, rowAdapterPosition);
			return candidate;
		}

		// Row-to-row moves happen only when no smooth scroll is running and no scroll is pending.
		final boolean smoothScrolling = isSmoothScrolling();
		if (!smoothScrolling && !pendingScroll)
		{
			// At the edge rows there is no row to move to: focus moves within the row if it can,
			// and otherwise the row gets onRowFocused through tryHandleFocus while the default
			// search runs.
			if (direction == View.FOCUS_DOWN && adapter.isLastItem(row))
			{
				final View candidate = ViewHelper.findNextFocus(this, direction, focused, row, rowAdapterPosition);
				if (candidate != null)
				{
					return candidate;
				}
				tryHandleFocus(row, rowAdapterPosition, direction, null);
				return null;
			}
			else if (direction == View.FOCUS_UP && adapter.isFirstItem(row))
			{
				final View candidate = ViewHelper.findNextFocus(this, direction, focused, row, rowAdapterPosition);
				if (candidate != null)
				{
					return candidate;
				}
				tryHandleFocus(row, rowAdapterPosition, direction, null);
				return null;
			}

			// Example: moving down from row 3 gives nextPosition 4, and moving up gives 2;
			// findViewByPosition returns null unless that row is laid out.
			final int offset = direction == View.FOCUS_DOWN ? 1 : -1;
			final int nextPosition = rowAdapterPosition + offset;
			final BaseItemView nextRow = (BaseItemView) findViewByPosition(nextPosition);

			if (nextRow == null)
			{
				// The next row is not laid out: remember when this first happened and, if it still fails
				// more than 500ms later, reset and move the list to the focused position
				final long now = System.currentTimeMillis();

				final Long diff;
				if (idleStartTime != null)
					diff = now - idleStartTime;
				else
					diff = null;

				// Only the second and later misses count: a miss 300ms after the first keeps
				// waiting, while one 600ms after clears the timer and calls scrollToPosition with
				// focusedPosition.
				final boolean restartScroll = diff != null && diff > 500;

				if (idleStartTime == null)
				{
					idleStartTime = now;
				}
				else
				{
					if (restartScroll)
					{
						idleStartTime = null;
						recyclerView.scrollToPosition(focusedPosition);
					}
				}

				// Returning the focused view keeps focus in place until the next row is laid out.
				return focused;
			}

			// A successful move ends any miss timing.
			idleStartTime = null;
			pendingScroll = false;
			focusedPosition = nextPosition;

			if (pendingScroll)
			{
				recyclerView.post(clearPending);
			}
			// The selection is updated before tryHandleFocus and reportSwimlane, so analytics
			// report the new row.
			adapter.selectAndNotify(focusedPosition);
			// Passes the old row with the new row as the target; the old row's onRowFocused fires
			// unless a view with the new row's id is found inside it.
			tryHandleFocus(row, rowAdapterPosition, direction, nextRow);
			reportSwimlane(focusedPosition);
			// A RowHost gives focus to its selected child; otherwise null leaves the choice to the
			// default search.
			if (nextRow instanceof RowLayoutManager.RowHost)
			{
				final View child = ((RowLayoutManager.RowHost) nextRow).getSelectedView();
				if (child != null)
				{
					return child;
				}
			}
			return null;
		}

		// A scroll is running or pending: keep the current focus
		return focused;
	}

	@Override
	public final void onLayoutCompleted(RecyclerView.State state)
	{
		super.onLayoutCompleted(state);
		// Runs only while viewportHeight is zero or less (its initial value, or -1 after
		// onItemsChanged) and children exist; example: height 1080 with top and bottom padding of
		// 40 gives 1000.
		if (viewportHeight <= 0 && recyclerView.getChildCount() != 0)
		{
			viewportHeight = recyclerView.getHeight() - padding.top - padding.bottom;
			final float remainingSpace = viewportHeight / 2f;

			int pos;
			int beginning = 0;
			for (pos = 0; pos < adapter.getItemCount(); pos++)
			{
				final PresenterFactory.ResourceResolver presenter = (PresenterFactory.ResourceResolver) adapter.getItemAt(pos);
				final int height = presenter.resolve(recyclerView.getContext());
				beginning += height;
				final float endOffset = beginning - remainingSpace;
				if (endOffset > height / 2f) break;
			}

			int end = 0;
			for (pos = adapter.getItemCount() - 1; pos >= 0; pos--)
			{
				final PresenterFactory.ResourceResolver presenter = (PresenterFactory.ResourceResolver) adapter.getItemAt(pos);
				final int height = presenter.resolve(recyclerView.getContext());
				end += height;
				final float endOffset = end - remainingSpace;
				if (endOffset >= 0) break;
			}

			// A nonzero focused position marks a pending scroll; while it is set, onRequestChildFocus refuses focus
			// requests and onInterceptFocusSearch keeps the current focus.
			if (focusedPosition > 0)
			{
				pendingScroll = true;
				recyclerView.removeCallbacks(clearPending);
				recyclerView.removeCallbacks(null);
				if (pendingScroll)
					recyclerView.post(clearPending);
			}
			else if (pendingScroll)
			{
				recyclerView.post(clearPending);
			}

			// Reports the row at focusedPosition after every layout that recomputes the viewport.
			reportSwimlane(focusedPosition);
		}
	}

	@Override
	public final void cancelPendingScroll()
	{
		// Before the first attach there is no view to post to, so there is nothing to cancel.
		if (recyclerView == null)
			return;

		recyclerView.removeCallbacks(clearPending);
		recyclerView.removeCallbacks(null);
		// pendingScroll is not cleared at once; clearPending clears it on a later main-thread
		// turn.
		recyclerView.post(clearPending);
	}

	@Override
	public final boolean onRequestChildFocus(RecyclerView parent, RecyclerView.State state, View child, View focused)
	{
		final View currentFocused = parent.findFocus();

		if (pendingScroll)
		{
			return true; // reject focus request until the scroll is completed
		}
		// When nothing in the list holds focus, only the child at focusedPosition may take it;
		// returning true tells RecyclerView the request is handled, so its default handling, which
		// scrolls the child into view, is skipped.
		if (currentFocused == null && RowAdapter.getItemPosition(child) != focusedPosition)
		{
			return true;
		}
		final boolean ret = super.onRequestChildFocus(parent, state, child, focused);
		return ret;
	}

	@Override
	public final void onScrollStateChanged(int state)
	{
		// Computed on every scroll state change but stored only while anchorPosition is still
		// null.
		final int currentPosition = findFirstCompletelyVisibleItemPosition();
		if (anchorPosition == null)
			anchorPosition = currentPosition;
	}

	//
	// Utilities
	//

	public final void reportSwimlane(int position)
	{
		// Does nothing when the row at position is not laid out or its model is not a
		// CardRowPresenter.
		final BaseItemView child = (BaseItemView) findViewByPosition(position);
		if (child != null && child.getModel() instanceof CardRowPresenter)
		{
			final CardRowPresenter cardRowPresenter = (CardRowPresenter) child.getModel();
			if (cardRowPresenter != null)
			{
				final String headerTxt = cardRowPresenter.name;
				BaseEventStream.setLastSwimlaneHeader(headerTxt);
				BaseGoogleAnalytics.getInstance().setLastSwimlaneHeader(headerTxt);

				// Analytics get a 1-based position: row 0 is reported as 1.
				BaseEventStream.setLastSwimlanePosition(position + 1);
				BaseGoogleAnalytics.getInstance().setLastSwimlanePosition(position + 1);
			}
		}
	}

	@Override
	public final boolean tryHandleFocus(BaseItemView row, int rowPosition, int direction, View nextFocused)
	{
		// Returns true only when onRowFocused was fired: the row must implement RowFocusListener,
		// and there is either no target or no view with the target's id inside the row.
		if (row instanceof RowFocusListener && (nextFocused == null || row.findViewById(nextFocused.getId()) == null))
		{
			((RowFocusListener) row).onRowFocused();
			return true;
		}
		return false;
	}

	public interface RowFocusListener
	{
		void onRowFocused();
	}
}
