/*
 * Base fragment for a content grid shown in a RecyclerView. onCreate reads the span count, the
 * group item and the item-view classes from the arguments. setupViews then builds the adapter and
 * GridLayoutManager, adjusts the top padding and starts a background query task. updateEmptyState
 * switches between grid and single-column list and between the grid and the empty view, passing
 * the shared items list to the adapter. Card plays, clicks and playlist clicks send an
 * editorial-collection engagement event, then delegate to BaseCardView helpers or submit a
 * PlayListOperation, whose state changes return through onChanged.
 */
package com.alroto.handheld.ui;

import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;

import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Observer;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alroto.android.starzcommon.operationhelper.OperationViewModel;
import com.alroto.android.starzcommon.operationhelper.PlayListOperation;
import com.alroto.android.starzcommon.reporting.tealium.EventStreamProperty;
import com.alroto.android.starzcommon.util.AppUtil;
import com.alroto.android.starzcommon.util.SpecialExceptionHandler;
import com.alroto.android.starzcommon.util.ui.BaseItemView;
import com.alroto.android.starzcommon.util.ui.ListenedFragment;
import com.alroto.android.starzcommon.util.ui.PresenterFactory;
import com.alroto.android.starzcommon.util.ui.RowAdapter;
import com.alroto.handheld.BaseActivity;
import com.alroto.handheld.reporting.EventStream;
import com.alroto.handheld.util.FilterDrawer;
import com.alroto.handheld.ui.view.BaseCardView;
import com.alroto.handheld.ui.view.CardView_Land;
import com.alroto.handheld.ui.view.CardView_Port;
import com.alroto.handheld.ui.view.EditorialCardView;
import com.alroto.starzplay.android.R;

import app.content.ContentUtils;
import app.content.Content;
import app.content.JsonEntity;
import app.content.OrderedContent;
import app.dispatch.TaskRunnable2;
import app.imageloading.ClassParcelable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Custom Grid fragment Base
 *
 * All GridFragments should derive from this Fragment for common functionality
 */
public abstract class BaseGridFragment<F extends BaseGridFragment, LT extends ListenedFragment.DismissListener<F>>
        extends ListenedFragment<F, LT>
        implements EditorialCardView.EditorialCardListener
        , Observer<OperationViewModel.State>
        , SpecialExceptionHandler.ExceptionDescribable {

    /// Empty Views
    public View emptyView; // View when there are no search results

    /// ItemView Classes
    public Class<? extends BaseItemView> listItemViewClass;
    /**
     * Used when the "GridItemView" argument is absent: CardView_Land on tablet resources,
     * otherwise CardView_Port.
     */
    public Class<? extends BaseItemView> gridItemViewClass;

    /// SPAN
    public int spanCount;
    public static final int DEFAULT_SPAN = 0;

    public Resources resources;

    /**
     * The same list instance is handed to the adapter on each updateEmptyState call. If it is
     * empty while a filter selection is active, the empty view is shown instead of the grid.
     */
    public final ArrayList<Content> items = new ArrayList<>();
    public RowAdapter gridAdapter;
    public RecyclerView gridRecycler;

    /**
     * The recycler's top padding after half the card vertical spacing is removed. applyTopPadding
     * adds extra padding only while the current padding still equals this value.
     */
    public int basePaddingTop;
    /**
     * Parcelable "GROUP" argument read in onCreate.
     */
    public JsonEntity groupItem;

    /** Main-thread handler the grid population tasks are posted to. */
    public final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Has More Items
     * @return true if we have more items in the current request
     */
    abstract public boolean hasMoreItems();

    abstract public List<Content> filterItems(List<Content> items);

    /**
     * Editorial Filter Check
     *
     * @param content The content being queried
     * @param activity The activity housing the click
     * @return true to block play
     */
    public boolean canShowPlaylist(final Content content, final FragmentActivity activity) {
        // The content argument is ignored; the result depends only on the activity passed in.
        return ContentUtils.isMoviePlexBlocked(activity);
    }

    /**
     * Update the Empty state
     *
     * @param filterDrawer The FilterDrawer object housing the filter Search Information
     */
    public final void updateEmptyState(final FilterDrawer filterDrawer) {
        // When the lifecycle is not ready, span, visibility and adapter contents are all left
        // unchanged.
        if ( !AppUtil.isLifecycleReady(this, false) ) {
            return;
        }

        // Set the row layout and span
        int listType = 0;
        // List mode is possible only when a list item view class was supplied. A stored preference
        // value of 1 selects it, and any other value, including the default 0, keeps the grid.
        if (listItemViewClass != null) {
            if (PreferenceManager.getDefaultSharedPreferences(getActivity()).getInt("com.alroto.mobile.grid_list_selection", 0) == 1) {
                listType = 1;
            }
        }

        final GridLayoutManager grid = ((GridLayoutManager) gridRecycler.getLayoutManager());
        // Grid mode uses spanCount columns and list mode one column; with spanCount 3, toggling to
        // list changes the span from 3 to 1.
        grid.setSpanCount(listType == 0 ? spanCount : 1);
        // Grid empty view
        if (filterDrawer != null && filterDrawer.hasSelection() && items.isEmpty()) {
            // A null filterDrawer, as passed from onViewCreated, never reaches this branch, so the
            // grid is shown even when items is empty.
            gridRecycler.setVisibility(View.GONE);
            if (emptyView != null) {
                emptyView.setVisibility(View.VISIBLE);
            }
        } else {
            if (emptyView != null) {
                emptyView.setVisibility(View.GONE);
            }
            gridRecycler.setVisibility(View.VISIBLE);
            // The adapter receives the whole items list each time, with null as the second
            // argument.
            gridAdapter.setItems((List) items, null);
        }
    }

    /**
     * Needs spanCount and gridItemViewClass from onCreate. Sets gridRecycler and gridAdapter,
     * which updateEmptyState and applyTopPadding use, so it must run before either of them.
     */
    public final void setupViews(final View view) {
        gridRecycler = view.findViewById(R.id.gridRecycler);
        emptyView = view.findViewById(R.id.empty_layout);

        // - Create the Adapter
        RowAdapter adapter = new RowAdapter(getContext(), null,
                new Class[] { gridItemViewClass, listItemViewClass });
        adapter.appendTag("grid");
        gridAdapter = adapter;
        gridRecycler.setAdapter(adapter);

        // - Create the Grid
        gridRecycler.setLayoutManager(new GridLayoutManager(getContext(), spanCount));

        // Calculate the top padding and the initial extra padding
        int topPadding = (int) getResources().getDimension(getArguments().getInt("CardVertSpan"));
        // Remove the negative top padding
        topPadding /= 2;
        // "CardVertSpan" is a dimension resource id; half its value is taken off the existing
        // padding. For example, padding 40 and a dimension of 16 give topPadding 8 and
        // basePaddingTop 32.
        basePaddingTop = gridRecycler.getPaddingTop() - topPadding;
        gridRecycler.setPadding(gridRecycler.getPaddingLeft(), basePaddingTop, gridRecycler.getPaddingRight(), gridRecycler.getPaddingBottom());

        // Set the top padding
        applyTopPadding(getArguments().getInt("TopPadding", 0));

        /// Setup the query
        final FilterDrawer filterDrawer = ((FilterDrawerHost) getActivity()).getFilterDrawer();
        // The host activity must implement FilterDrawerHost, or the cast throws
        // ClassCastException. The task is built with this fragment, the value 24 and the drawer,
        // and runs on the background executor.
        AppUtil.backgroundExecutor.execute(() -> new TaskRunnable2(this, 24, filterDrawer).run());
    }

    /**
     * Apply the Top padding to the grid
     */
    public final void applyTopPadding(final int topPadding) {
        // The guard stops repeated calls from stacking. After a first call adds 50, a second call
        // returns because the padding no longer equals the base.
        if (gridRecycler.getPaddingTop() != basePaddingTop) {
            return;
        }

        gridRecycler.setPadding(gridRecycler.getPaddingLeft(), basePaddingTop + topPadding, gridRecycler.getPaddingRight(), gridRecycler.getPaddingBottom());
        // After the padding changes, the list returns to its first row.
        gridRecycler.scrollToPosition(0);
    }

    /**
     * Playlist Click
     *
     * Overrides {@link EditorialCardView.PlaylistListener#onPlaylistClick(Content)}
     *
     * @param content
     */
    @Override
    public final void onPlaylistClick(final Content content) {
        // When the content has a parent, both the download state and the submitted item come from
        // the parent; otherwise they come from the content itself.
        OrderedContent state = content.getParent() == null ? content.getDownloadState() : content.getParent().getDownloadState();
        ArrayList<Content> items = new ArrayList<>(Arrays.asList( content.getParent() == null ? content : content.getParent() ));
        // Login is forced only when there is no download state.
        boolean forceLogin = state == null;
        if (OperationViewModel.submitParam(this, this, PlayListOperation.class,
                new PlayListOperation.PlayListParams(items, forceLogin))) {
            // The engagement event is sent only when submitParam returns true.
            EventStream.getInstance().sendEngagedWithEdCollectionEvent(
                    content,
                    EventStreamProperty.ed_collection_landing_cta_playlist);
        }
    }



    /**
     * Card Play Override
     *
     * @param item The JsonEntity value
     * @param holder The holder object
     * @return the result of the base card play handling
     */
    @Override
    public boolean onCardPlay(JsonEntity item, final PresenterFactory holder) {
        // Only Content items are reported; other JsonEntity types still go through the play
        // helper.
        if (item instanceof Content) {
            EventStream.getInstance().sendEngagedWithEdCollectionEvent(
                    (Content) item, EventStreamProperty.ed_collection_landing_cta_play);
        }
        return BaseCardView.helperCardPlay(item, holder, (BaseActivity) getActivity(), tag);
    }

    /**
     * Reports the info action for Content items, then passes the click position through to the
     * shared click helper.
     */
    @Override
    public void onCardClick(JsonEntity item, final PresenterFactory holder, final int rectOnScreenX) {
        if (item instanceof Content) {
            EventStream.getInstance().sendEngagedWithEdCollectionEvent(
                    (Content) item, EventStreamProperty.ed_collection_landing_cta_info);
        }
        BaseCardView.helperCardClick(item, holder, rectOnScreenX, (BaseActivity) getActivity(), tag);
    }

    /**
     * No reporting here; selection is handled entirely by the helper.
     */
    @Override
    public boolean onCardSelect(final JsonEntity item, final PresenterFactory holder) {
        return BaseCardView.helperCardSelect(item, holder, this, tag);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // "SpanCount" holds an integer resource id, not the count itself. The arguments must be
        // non-null and carry it, since getInt returns 0 when the key is absent and getInteger(0)
        // then throws Resources.NotFoundException.
        spanCount = getResources().getInteger(getArguments().getInt("SpanCount"));
        groupItem = (JsonEntity) getArguments().getParcelable("GROUP");
        // Without "ListItemView", listItemViewClass stays null, which disables list mode in
        // updateEmptyState.
        if (getArguments().containsKey("ListItemView")) {
            listItemViewClass = (Class<? extends BaseItemView>) ((ClassParcelable) getArguments().getParcelable("ListItemView")).clazz;
        }
        if (getArguments().containsKey("GridItemView")) {
            gridItemViewClass = (Class<? extends BaseItemView>) ((ClassParcelable) getArguments().getParcelable("GridItemView")).clazz;
        } else {
            gridItemViewClass = AppUtil.isTabletResources(getResources()) ? CardView_Land.class : CardView_Port.class;
        }
    }

    @Override
    public final void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs after the view exists, showing the grid with the current items because no filter
        // drawer is passed.
        updateEmptyState(null);
    }

    @Override
    public void onChanged(final OperationViewModel.State state) {
        // Each change logs the owning operation's state. The operation is cancelled when the new
        // state is the error-prompt state and started otherwise.
        OperationViewModel.OperationState opState = state.owner;
        opState.owner.logState();
        if ( state == opState.errorPromptNeeded ) {
            // notify, and be done.
            opState.cancel(this);
        } else {
            opState.start(this);
        }
    }
}
