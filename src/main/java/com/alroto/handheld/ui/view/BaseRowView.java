/*
 * A horizontal row of cards: a RecyclerView carousel bound to a CardRowPresenter model, with an
 * optional title, a view-all button, an empty-state pane and a dot position indicator. Call init
 * once to inflate and wire the views, then call update for each presenter the row is bound to.
 * Update hands the row's RowAdapter to the model as its listener and restores a saved scroll
 * position. The adapter's detach callback later saves that position back into the model.
 * Subclasses hook in through prepareSnapHelper, getAdapterOneTimeListener, onUserSnapSelection and
 * onAdapterDetached, and scroll and touch listeners report swimlane analytics.
 */
package com.alroto.handheld.ui.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SnapHelper;

import app.cards.CardRowPresenter;
import app.cards.DotIndicator;
import app.content.ContentBlock;

import com.alroto.android.starzcommon.reporting.googleAnalytics.BaseGoogleAnalytics;
import com.alroto.android.starzcommon.util.AppUtil;
import com.alroto.android.starzcommon.util.ui.BaseItemView;
import com.alroto.android.starzcommon.util.ui.PresenterFactory;
import com.alroto.android.starzcommon.util.ui.RowAdapter;
import com.alroto.android.starzcommon.util.ui.SelectionHandler;
import com.alroto.handheld.reporting.EventStream;
import com.alroto.handheld.ui.Marker;
import com.alroto.starzplay.android.R;

public abstract class BaseRowView extends BaseItemView  {
    /**
     * Every card view class the row's adapter may create; a card class left out of this list
     * cannot be shown in a row.
     */
    @SuppressWarnings("unchecked")
    private static final Class<? extends BaseItemView>[] POSSIBLE_CARD_VIEW_CLASSES = new Class[]{
            CardView_Land.class,
            CardView_Port.class,
            TitledCardView_Land.class,
            TitledCardView_Port.class,
            CardViewEditMode_Land.class,
            CardViewEditMode_Port.class,
            TitledCardViewEditMode_Land.class,
            TitledCardViewEditMode_Port.class,
            HomeCardView.class,
            DownloadCardView.class,
            PreviewCardView.class,
            ClearListTextCardView.class,
            ShowAllTextCardView.class,
            ShowAllCategoryView.class,
            CategoryCardView.class
    };

    protected final RowAdapter carouselAdapter = new RowAdapter(getContext(), null, POSSIBLE_CARD_VIEW_CLASSES);

    private final RowAdapter.DetachCallback attachListener = new RowAdapter.DetachCallback() {
        // Runs when the adapter detaches, and update also calls it directly when the row is
        // rebound to a different presenter.
        @Override
        public void onDetach() {
            if (model != null) {
                // Only clears the model's binding if this adapter still owns it, so a model
                // already taken over by another row's adapter is left alone; the current selection
                // is saved into pendingPosition for update to scroll back to.
                if (carouselAdapter == model.listener) {
                    model.pendingPosition = carouselAdapter.selectedPosition;
                    model.listener = null;
                    model.indicator = null;
                }
            }
            onAdapterDetached();
        }
    };

    {
        // Instance initializers run after the field initializers above in source order, so
        // attachListener already exists when it is assigned here.
        carouselAdapter.appendTag("-Row-?");
        carouselAdapter.detachListener = attachListener;
    }

    /**
     * Subclasses may return a listener that update passes to setItems; the base row passes null.
     */
    public RowAdapter.ItemSettledListener getAdapterOneTimeListener() {
        return null;
    }

    /**
     * Called at the end of init with the RecyclerView and the selection bridge below; the base row
     * installs no snap helper.
     */
    public void prepareSnapHelper(RecyclerView carouselView, SelectionHandler listener) {}

    public void onUserSnapSelection() {}

    public void onAdapterDetached() {}

    /**
     * Bridges snap selection events into both the model and the adapter; onUserSnapSelection fires
     * only for smooth scrolls, which are treated as user-driven.
     */
    private final SelectionHandler snapListener = new SelectionHandler() {
        @Override
        public void clearSelection(boolean smoothScroll) {
            carouselAdapter.clearSelection(smoothScroll);
            if (smoothScroll)
                onUserSnapSelection();
        }

        @Override
        public void selectPosition(int index, boolean smoothScroll) {
            // The model is updated before the adapter, so the presenter already holds the new
            // index when the adapter reacts.
            model.selectPosition(index);
            carouselAdapter.selectPosition(index, smoothScroll);
            if (smoothScroll)
                onUserSnapSelection();
        }

        @Override
        public void setSelectionCallback(SnapHelper callback) {
            carouselAdapter.selectionCallback = callback;
        }
    };

    private TextView rowTitle;
    protected RecyclerView carouselView;
    private TextView viewAllButton;
    View.OnTouchListener onTouchListener = new View.OnTouchListener() {
        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Reports a swimlane scroll only once per init: after the first move or scroll event
            // the listener removes itself. Returning false leaves the event for the RecyclerView
            // to handle.
            if (event.getAction() == MotionEvent.ACTION_MOVE || event.getAction() == MotionEvent.ACTION_SCROLL) {
                EventStream.getInstance().sendScrolledSwimlaneEvent(RowAdapter.getItemPosition(v) + 1, model.name);
                carouselView.setOnTouchListener(null);
            }
            return false;
        }
    };

    protected final RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            int scrolledSoFar = recyclerView.computeHorizontalScrollOffset();
            int horizontalScrollRange = recyclerView.computeHorizontalScrollRange();
            int scrollExtent = recyclerView.computeHorizontalScrollExtent();
            // The end of the row is reached when offset plus visible extent covers the whole
            // range, e.g. offset 1400 plus extent 600 against range 2000; the event fires on each
            // scroll callback at that point, but only when the current fragment is a Marker.
            if (scrolledSoFar + scrollExtent >= horizontalScrollRange) {
                if (AppUtil.findFragment(AppUtil.getActivityFromView(recyclerView)) instanceof Marker) {
                    BaseGoogleAnalytics.getInstance().sendSwimlaneEndEvent(model.name);
                }
            }
        }

        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
        }
    };


    // === BEGIN Infinite scrolling  === \\

    // position of the first data item nearest the middle of the circular range
    private int closestZeroToHalfInfinity() {
        int zeroPos = 0;
        // Example: 1000 adapter positions and 7 data items give 1000 / 2 = 500, then 500 / 7 = 71,
        // then 71 * 7 = 497, the largest multiple of the data size at or below the midpoint. That
        // leaves room to scroll both ways.
        if (carouselView != null && !model.isEmpty()) {
            int three_quarter_pos = carouselAdapter.getItemCount() / 2;
            int newOffsetPositionFactor = three_quarter_pos / carouselAdapter.getDataSize();
            zeroPos = carouselAdapter.getDataSize() * newOffsetPositionFactor;
        }
        return zeroPos;
    }

    private int ensureCirculatingInitiated() {
        int result = -1;
        // Returns -1 without scrolling when the model is empty or not horizontal; otherwise it
        // jumps to 0, or to the circular midpoint when the adapter is infinite.
        if (!model.isEmpty() && model.horizontal) {
            result = carouselAdapter.isInfinite() ?
                    closestZeroToHalfInfinity() : 0;

            carouselView.scrollToPosition(result);
        }

        return result;
    }

    // === END circulating  === \\

    public BaseRowView(Context context) {
        super(context);
    }

    public BaseRowView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BaseRowView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    private ViewGroup root;
    protected DotIndicator positionIndicator;

    @Override
    public BaseItemView init() {
        // Inflates the row layout only when no children exist yet, so children already supplied
        // are kept; the first child is then taken as the root.
        if (getChildCount() == 0) {
            View.inflate(getContext(), R.layout.row_view, this);
        }

        // Clipping is turned off along the view chain so cards can draw outside the row's bounds.
        setClipChildren(false);
        setClipToPadding(false);

        root = (ViewGroup) getChildAt(0);
        root.setClipChildren(false);
        root.setClipToPadding(false);

        rowTitle = (TextView) findViewById(R.id.row_title);
        emptyPane = (FrameLayout) findViewById(R.id.empty_row);
        viewAllButton = (TextView) findViewById(R.id.view_all_button);

        carouselView = (RecyclerView) findViewById(R.id.carousel);
        carouselView.setOverScrollMode(View.OVER_SCROLL_ALWAYS);
        carouselView.setClipChildren(false);
        carouselView.setClipToPadding(false);
        carouselView.setOnTouchListener(onTouchListener);

        // The carousel itself never takes focus.
        carouselView.setFocusable(false);
        carouselView.setFocusableInTouchMode(false);


        carouselView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
        carouselView.setAdapter(carouselAdapter);

        // The dot indicator exists only if the inflated layout has a position_indicator container;
        // otherwise positionIndicator stays null and update attaches nothing.
        if (root.findViewById(R.id.position_indicator) != null) {
            LinearLayout positionContainer = (LinearLayout) root.findViewById(R.id.position_indicator);
            int activeColor = getResources().getColor(R.color.c01);
            int inactiveColor = getResources().getColor(R.color.c01_25);
            int dotDiameter = getResources().getDimensionPixelSize(R.dimen.positioner_dot_diameter);
            int dotSpace = getResources().getDimensionPixelSize(R.dimen.positioner_dot_horizontal_space);
            positionIndicator = new DotIndicator(
                    positionContainer,
                    activeColor, inactiveColor,
                    dotDiameter, dotSpace
            );
        }

        // Must run after the adapter and layout manager are set, since subclasses receive the
        // configured RecyclerView.
        prepareSnapHelper(carouselView, snapListener);

        return this;
    }

    private FrameLayout emptyPane;

    @Override
    public void select(boolean scrollCarouselToZero) {
    }

    public void resetToFirstPosition() {
        if (carouselView != null
                && carouselView.getAdapter() != null
                ) {
                carouselView.scrollToPosition( 0);
        }
    }

    public String getTitle() {
        // Concatenating with an empty string turns the title's CharSequence into a String; the
        // result is null only before init has found the title view.
        return rowTitle == null ? null : "" + rowTitle.getText();
    }

    @Override
    public PresenterFactory getModel() {
        return model;
    }

    @Override
    public void refresh() {
        carouselAdapter.refreshAll();
    }

    @Override
    public void unselect(boolean scrollCarouselToZero) {
    }

    @Override
    public String toString() {
        return model != null ? model.label + " , " + model.name : null;
    }

    private CardRowPresenter model;

    @Override
    public void update(PresenterFactory presenter) {
        // When the view is reused for a different presenter, the old model's position is saved and
        // its adapter binding is released before the new model is taken.
        if (model != presenter) {
            attachListener.onDetach();
        }

        model = (CardRowPresenter) presenter;
        // The empty pane is only managed for models with a positive maxItems; it swaps visibility
        // with the carousel depending on whether the model has items.
        if (model.maxItems > 0 && emptyPane != null) {
            carouselView.setVisibility(model.isEmpty() ? View.GONE : View.VISIBLE);
            emptyPane.setVisibility(model.isEmpty() ? View.VISIBLE : View.GONE);
            if (emptyPane.getPaddingLeft() != model.bounds.left) {
                emptyPane.setPadding(
                        model.bounds.left, emptyPane.getPaddingTop(),
                        emptyPane.getPaddingRight(), emptyPane.getPaddingBottom()
                );
            }
        }

        carouselAdapter.appendTag("-Row-" + model.label + " , " + model.bounds);
        // Only horizontal rows are made circular.
        carouselAdapter.circular = model.horizontal;

        // Padding and margins below are only written when they differ, which avoids needless
        // layout requests while views are recycled.
        if (carouselView.getPaddingLeft() != model.bounds.left) {
            carouselView.setPadding(model.bounds.left, model.bounds.top, model.bounds.right, model.bounds.bottom);
        }

        ViewGroup.MarginLayoutParams rootLayoutParams = (ViewGroup.MarginLayoutParams) root.getLayoutParams();
        if (rootLayoutParams.bottomMargin != model.itemSpacing) {
            rootLayoutParams.bottomMargin = model.itemSpacing;
            root.setLayoutParams(rootLayoutParams);
        }

        if (rowTitle != null) {
            if (TextUtils.isEmpty(model.name)) {
                rowTitle.setVisibility(View.GONE);
            } else {
                rowTitle.setText(model.name);
                rowTitle.setVisibility(View.VISIBLE);

                ViewGroup.MarginLayoutParams rowTitleLayoutParams = (ViewGroup.MarginLayoutParams) rowTitle.getLayoutParams();
                // Both title margins are written together, only when the bottom margin differs
                // from cardPadding.
                if (rowTitleLayoutParams.bottomMargin != model.cardPadding) {
                    rowTitleLayoutParams.bottomMargin = model.cardPadding;
                    rowTitleLayoutParams.leftMargin = model.bounds.left;
                    rowTitle.setLayoutParams(rowTitleLayoutParams);
                }
            }

            // The carousel's top margin is adjusted only when the layout has a title view, whether
            // or not the title is shown.
            ViewGroup.MarginLayoutParams carouselViewLayoutParams = (ViewGroup.MarginLayoutParams) carouselView.getLayoutParams();
            if (carouselViewLayoutParams.topMargin != model.cardPadding) {
                carouselViewLayoutParams.topMargin = model.cardPadding;
                carouselView.setLayoutParams(carouselViewLayoutParams);
            }
        }

        if (viewAllButton != null) {
            // The view-all button is shown only once the model is loaded; a click forwards to the
            // row's listener.
            viewAllButton.setVisibility(model.loaded ? VISIBLE : GONE);
            viewAllButton.setOnClickListener(v -> dispatchViewAllClick(this, v));
        }


        if (model.maxItems > 0 && emptyPane != null) {
            emptyPane.removeAllViews();
            if (model.maxItems != 0) {
                // model.maxItems holds the layout id of the empty row
                View.inflate(getContext(), model.maxItems, emptyPane);
            }
        }

        RowAdapter.ItemSettledListener oneTimeListener = getAdapterOneTimeListener();
        // The model must point at this adapter before the detach callback runs, or that callback
        // will not save its position; the previous-state fields are cleared so setItems starts
        // fresh.
        model.listener = carouselAdapter;
        carouselAdapter.previousItems = null;
        carouselAdapter.previousListener = null;
        carouselAdapter.previousSelection = null;
        carouselAdapter.setItems(model.items, oneTimeListener);

        if (model.selectedPosition >= 0) {
            model.selectPosition(model.selectedPosition);
        }

        int resumePosition = -1;
        // A position saved at detach wins over the default start, so a recycled row returns to
        // where the user left it.
        if (model.pendingPosition >= 0) {
            resumePosition = model.pendingPosition;
            carouselView.scrollToPosition(model.pendingPosition);
        } else {
            resumePosition = ensureCirculatingInitiated();
        }

        // attach position indicator for rows that has so
        model.indicator = positionIndicator;
        if (model.indicator != null) {
            // The indicator counts the real items, not the expanded circular positions, and starts
            // on the first dot.
            int dataCount = model.items.size();
            model.indicator.setCount(dataCount, 0);
        }

        // resumePosition may be -1 when the row is empty or vertical and nothing was pending.
        model.selectPosition(resumePosition);
    }

    public static void dispatchViewAllClick(BaseRowView v, View view) {
        v.notifyViewAllClicked(view);
    }

    private void notifyViewAllClicked(View view) {
        // Clicks before any model is bound are ignored; the listener is cast to RowListener, so it
        // must implement that interface.
        if (model == null) {
            return;
        }
        RowListener listener = (RowListener) getListener();
        if (model != null && listener != null) {
            listener.onRowAction(model.source, model.name, model.label);
        }
    }

    /**
     * Receives view-all clicks with the row's content block, name and label.
     */
    public interface RowListener extends BaseItemView.Listener {
        void onRowAction(
                ContentBlock source,
                String name,
                String label
        );
    }
}
