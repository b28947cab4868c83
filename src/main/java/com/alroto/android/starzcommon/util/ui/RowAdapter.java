/*
 * Adapts a list of PresenterFactory items to a RecyclerView whose rows are BaseItemView
 * subclasses, built by reflection from a Context constructor. Each item's presenter class is
 * looked up in rowClasses, and its index there is the view type. In circular mode with more than
 * one item the adapter reports Integer.MAX_VALUE positions and maps each one back to the data by
 * modulo. The adapter keeps one selected position and selects or unselects the matching laid-out
 * views. After setItems, each attached view posts a RowSelectionTask that reports where the list
 * settled and restores the selection. Every bound view is tagged with its adapter position so
 * static helpers can recover it.
 */
package com.alroto.android.starzcommon.util.ui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SnapHelper;

import com.alroto.android.starzcommon.util.AppUtil;
import com.alroto.android.starzcommon.util.ui.layoutmanager.RowListLayoutManager;
import com.alroto.handheld.ui.view.BaseRowView;
import com.alroto.starzplay.android.R;


import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public final class RowAdapter extends RecyclerView.Adapter implements SelectionHandler {
    /**
     * refreshAll sends this value. The payload bind only checks that some payload is present, so
     * any payload leads to refresh() and not to a full update.
     */
    public static final String REFRESH_PAYLOAD = new String("DUMMY_FOR_REFRESH");
    public final Context context;
    public RecyclerView recyclerView;
    public String tagChain = AppUtil.describeObject(this);
    /**
     * -1 means nothing is selected; clearSelection sets it and selectNext does nothing while it
     * holds.
     */
    public int selectedPosition;
    public final ArrayList<PresenterFactory> items = new ArrayList<>();
    /**
     * Cleared by setItems and set again by the first RowSelectionTask to run, which marks the
     * first layout of the new items.
     */
    public boolean layoutReady = true;
    /**
     * A selected position whose view was not yet laid out when the first task ran; later attach
     * tasks retry it until the view exists.
     */
    public Integer pendingPosition;
    /**
     * Used once: RowSelectionTask calls it with the first settled layout position and then clears
     * it.
     */
    public ItemSettledListener positionListener = null;
    /**
     * State kept from an earlier binding; a row clears it before binding new items.
     */
    public List<PresenterFactory> previousItems = null;
    public ItemSettledListener previousListener = null;
    public Integer previousSelection = null;
    public View.OnClickListener clickListener = null;
    public View.OnKeyListener keyListener = null;
    public View.OnFocusChangeListener focusListener = null;
    public DetachCallback detachListener = null;
    public boolean circular = false;
    public boolean stableIds = false;
    /**
     * Only told about selections when it also implements SelectionHandler.PositionCallback.
     */
    public SnapHelper selectionCallback = null;
    public final HashSet<RowViewHolder> createdHolders = new HashSet<>();
    /**
     * Holds holders from bind until recycle, not from window attach until detach.
     */
    public final HashSet<RowViewHolder> attachedHolders = new HashSet<>();

    /**
     * Climbs to the nearest BaseItemView and reads the position tag set at bind time. In circular
     * mode this is the adapter position, not the data index, and it gives NO_POSITION when there
     * is no tag.
     */
    public static int getItemPosition(View view) {
        View itemView = null;
        if (view instanceof BaseItemView)
            itemView = (BaseItemView) view;
        else
            itemView = BaseItemView.getFirstParent(view);
        return itemView != null && itemView.getTag(R.id.recycler_item_position) != null ? (int) itemView.getTag(R.id.recycler_item_position) : RecyclerView.NO_POSITION;
    }

    /**
     * Only reads the tag on the given view itself, unlike getItemPosition, which also searches its
     * ancestors.
     */
    public static boolean isFirstItem(View view) {
        return view != null && view.getTag(R.id.recycler_item_position) != null && (int) view.getTag(R.id.recycler_item_position) == 0;
    }

    public interface ItemSettledListener {
        void onItemSettled(int position);
    }

    /**
     * The order of these classes fixes the view type numbers that getItemViewType and
     * onCreateViewHolder share.
     */
    public final ArrayList<Class<? extends BaseItemView>> rowClasses = new ArrayList<>();

    public RowAdapter(@NonNull Context context,
                      @Nullable View.OnClickListener clickListener,
                      Class<? extends BaseItemView> ...viewClasses) {
        this.context = context;
        this.clickListener = clickListener;
        this.keyListener = null;
        this.focusListener = null;
        if(viewClasses == null)
            return;
        for(Class<? extends BaseItemView> viewClass: viewClasses)
            rowClasses.add(viewClass);
    }

    public RowAdapter(@NonNull Context context, Class<? extends BaseItemView> ...viewClasses) {
        this(context, (View.OnClickListener)null, viewClasses);
    }
    /**
     * FragmentActivity is more specific than Context, so passing an activity picks this overload
     * and turns on stable ids.
     */
    public RowAdapter(FragmentActivity mContext, Class<? extends BaseItemView> ...viewClasses) {
        this(mContext, (View.OnClickListener)null, viewClasses);
        stableIds = true;
        setHasStableIds(true);
    }

    /**
     * Copies the list, so later changes to the caller's list do not reach the adapter. Resetting
     * layoutReady makes the next attached view's task act as the first settle.
     */
    public final void setItems(List<PresenterFactory> items, ItemSettledListener listener) {
        this.positionListener = listener;
        this.layoutReady = false;
        this.items.clear();
        this.items.addAll(items);
        notifyDataSetChanged();
    }

    public interface DetachCallback {
        void onDetach();
    }

    @Override
    public void setSelectionCallback(SnapHelper callback) {
        this.selectionCallback = callback;
    }

    public void selectNext() {
        if (recyclerView == null || selectedPosition < 0)
            return;
        // Wraps to the start; with 5 items and position 4 the target is 0. An infinite circular
        // list never reaches the last position, so it does not wrap.
        int newPos = selectedPosition < (getItemCount() - 1) ? (selectedPosition + 1) : 0;
        recyclerView.smoothScrollToPosition(newPos);
    }

    /**
     * Only records the position and tells the callback; no view is selected or unselected here.
     */
    public final void selectAndNotify(int position) {
        selectedPosition = position;
        if (selectionCallback instanceof SelectionHandler.PositionCallback) {
            ((SelectionHandler.PositionCallback) selectionCallback).onPositionSelected(position);
        }
    }

    @Override
    public void clearSelection(boolean preselect) {
        if (selectedPosition < 0)
            return;
        BaseItemView row = getViewAt(selectedPosition);
        if (row != null) {
            row.unselect(false);
        }
        selectedPosition = -1;
    }

    /**
     * Needs an attached RecyclerView, since getViewAt queries it. Views that are off screen are
     * skipped and get their state again when RowSelectionTask runs after attach.
     */
    @Override
    public void selectPosition(int position, boolean animate) {
        if (selectedPosition != position) {
            BaseItemView row = getViewAt(selectedPosition);
            if (row != null)
                row.unselect(false);
        }
        selectedPosition = position;
        BaseItemView row = getViewAt(position);
        if (row != null)
            row.select(false);
    }

    public final boolean hasRecyclerView() {
        return recyclerView != null;
    }

    /**
     * Returns a data item at the given position
     *
     * @param position the position to look at
     * @return the item at the position, null otherwise
     */
    public PresenterFactory getItemAt(int position) {
        // Circular positions are taken modulo the data size; with 3 items, position 7 gives index
        // 1. A non-circular position past the end gives null.
        if (items == null || items.size() == 0 || (!circular && position >= items.size()))
            return null;
        return items.get(circular ? position % items.size() : position);
    }

    public BaseItemView getViewAt(int position) {
        // Uses the layout position, so only views that are currently laid out are found.
        RecyclerView.ViewHolder holder = recyclerView.findViewHolderForLayoutPosition(position);
        return holder == null ? null : (BaseItemView) holder.itemView;
    }

    /**
     * Gives the real number of items even when getItemCount reports Integer.MAX_VALUE.
     */
    public final int getDataSize() {
        return !circular ? getItemCount() : items.size();
    }

    /**
     * A single circular item is not repeated, because scrolling would only show copies of the same
     * row.
     */
    public final boolean isInfinite() {
        return circular && items.size() > 1;
    }

    @Override
    public int getItemCount() {
        return items == null || items.isEmpty() ? 0 : (isInfinite() ? Integer.MAX_VALUE : items.size());
    }

    @Override
    public long getItemId(int position) {
        // In circular mode positions repeat the same items, so ids from item hash codes are used
        // only when the list is not circular.
        return !circular && stableIds ? items.get(position).hashCode() : super.getItemId(position);
    }

    @Override
    public int getItemViewType(int position) {
        // Gives 0 when no classes are registered or the position has no item.
        ArrayList<Class<? extends BaseItemView>>types = rowClasses;
        if (types.isEmpty())
            return 0;
        PresenterFactory item = getItemAt(position);
        if (item == null)
            return 0;

        return  types.indexOf(item.getPresenterClass());
    }

    /**
     * Removes seenItem by equality, not by position. The insert position is then clamped to the
     * list size, so with 3 items a position of 5 inserts at 3. With a RowListLayoutManager,
     * viewportHeight is reset to -1 and the whole set is reported changed instead of single
     * inserts or removals.
     */
    public void replaceItem(int position, PresenterFactory seenItem, PresenterFactory item, boolean notify) {
        if (seenItem != null) {
            items.remove(seenItem);
            if (notify) {
                if (recyclerView == null || !(recyclerView.getLayoutManager() instanceof RowListLayoutManager)) {
                    notifyItemRemoved(position);
                } else {
                    ((RowListLayoutManager) recyclerView.getLayoutManager()).viewportHeight = -1;
                    notifyDataSetChanged();
                }
            }
        }
        if (item != null) {
            if (position > items.size())
                position = items.size();
            items.add(position, item);
            if (notify) {
                if (recyclerView == null || !(recyclerView.getLayoutManager() instanceof RowListLayoutManager)) {
                    notifyItemInserted(position);
                } else {
                    ((RowListLayoutManager) recyclerView.getLayoutManager()).viewportHeight = -1;
                    notifyDataSetChanged();
                }
            }
        }

    }
    /**
     * Skips tags already present, so repeated calls do not keep growing the chain.
     */
    public void appendTag(String tag) {
        if (!tagChain.contains(tag))
            tagChain += "-" + tag;
    }
    public boolean isLastItem(View view) {
        // Compares with the data size, so in circular mode only the last position of the first
        // pass counts as last.
        return view != null && view.getTag(R.id.recycler_item_position) != null && (int) view.getTag(R.id.recycler_item_position) == items.size() - 1;
    }

    public void refreshAll() {
        // Covers only items.size() positions, even when the list is infinite.
        notifyItemRangeChanged(0, items.size(), REFRESH_PAYLOAD);
    }

    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        // getViewAt, selection and RowSelectionTask all use this reference, which stays null until
        // attach.
        this.recyclerView = recyclerView;
        if(detachListener != null) {
            detachListener.getClass();
        }
    }
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // viewType is an index into rowClasses, as produced by getItemViewType.
        Class<? extends BaseItemView> viewClass = rowClasses.get(viewType);
        final RowViewHolder holder;
        try {
            Class[] types = new Class[1];
            types[0] = Context.class;
            // Each view class needs a public (Context) constructor; a reflection failure is
            // rethrown with its cause.
            Constructor constructor = viewClass.getConstructor(types);
            Object[] args = new Object[1];
            args[0] = context;
            holder = new RowViewHolder(((BaseItemView) constructor.newInstance(args)).init());
            if(clickListener != null)
                holder.itemView.setOnClickListener(clickListener);
            if(keyListener != null)
                holder.itemView.setOnKeyListener(keyListener);
            if(focusListener != null)
                holder.itemView.setOnFocusChangeListener(focusListener);
        } catch (NoSuchMethodException | InstantiationException | IllegalAccessException | InvocationTargetException e) {
            throw new IllegalStateException("Cannot create row view " + viewClass.getName(), e);
        }
        // Both holder sets are emptied when the adapter leaves its RecyclerView.
        createdHolders.add(holder);
        return holder;
    }

    @Override
    public void onDetachedFromRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        createdHolders.clear();
        attachedHolders.clear();
        this.recyclerView = null;
        if(detachListener != null) {
            detachListener.onDetach();
        }
    }

    @Override
    public void onViewAttachedToWindow(@NonNull RecyclerView.ViewHolder viewHolder) {
        RowViewHolder holder = (RowViewHolder) viewHolder;
        super.onViewAttachedToWindow(holder);
        ((BaseItemView) holder.itemView).unselect(true);
        // Posting waits until the current layout pass ends, so the task sees final layout
        // positions.
        if (positionListener != null || pendingPosition != null ) {
            holder.itemView.post(new RowSelectionTask(this, holder));
        }
    }

    @Override
    public void onViewRecycled(@NonNull RecyclerView.ViewHolder viewHolder) {
        RowViewHolder holder = (RowViewHolder) viewHolder;
        attachedHolders.remove(holder);
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder viewHolder, int position) {
        RowViewHolder holder = (RowViewHolder) viewHolder;
        // getItemPosition, isFirstItem and isLastItem read this tag.
        holder.itemView.setTag(R.id.recycler_item_position, position);
        PresenterFactory item = getItemAt(position);
        BaseItemView itemView = (BaseItemView) holder.itemView;
        itemView.update(item);
        attachedHolders.add(holder);
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder viewHolder, int position, List payloads) {
        RowViewHolder holder = (RowViewHolder) viewHolder;
        // A payload bind only refreshes the existing view. Without a payload, super calls the
        // two-argument bind, which updates the view with its item.
        if (payloads != null && payloads.size() > 0) {
            ((BaseItemView) holder.itemView).refresh();
        } else {
            super.onBindViewHolder(holder, position, payloads);
        }
    }


}
