/*
 * Shows a grid of content cards in edit mode where the user marks items, then submits each marked
 * item's parent content as its own PlayListOperation request. The grid's data lives in a
 * PlaylistGridFragment view model obtained in onViewCreated, and onChanged follows that model's
 * states to bind cards, reapply restored selections and update the counter. refreshSelection
 * queues one single-item list per selected card in pendingItemLists, and runNextOperation submits
 * the head of the queue; the operation observer calls it again whenever an operation returns to
 * idle. When the queue is empty, pollLoadingRunnable waits until at least 3000 ms have passed
 * since the add step began and then dismisses. loadingStartTime is saved with the instance state,
 * so a recreated fragment goes straight back into the add step.
 */
package com.alroto.handheld.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.lifecycle.Observer;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.AppBarLayout;
import com.alroto.android.starzcommon.operationhelper.OperationViewModel;
import com.alroto.android.starzcommon.operationhelper.PlayListOperation;
import com.alroto.android.starzcommon.util.AppUtil;
import com.alroto.android.starzcommon.util.ui.ListenedFragment;
import com.alroto.android.starzcommon.util.ui.LoadStateViewModel;
import com.alroto.android.starzcommon.util.ui.PresenterFactory;
import com.alroto.android.starzcommon.util.ui.RowAdapter;
import com.alroto.android.starzcommon.util.ui.WaitIndicator;
import com.alroto.handheld.ui.view.BaseCardView;
import com.alroto.handheld.ui.view.CardViewEditMode_Land;
import com.alroto.handheld.ui.view.CardViewEditMode_Port;
import com.alroto.handheld.util.ToolbarHelper;
import com.alroto.starzplay.android.R;

import app.browse.PlaylistGridFragment;
import app.cards.CardPresenter;
import app.content.Content;
import app.content.ContentUtils;
import app.dialogs.ClickDispatcher;
import app.dialogs.DrawableDialog;
import app.dispatch.MultiCallbackAdapter;
import app.imageloading.BackPressHandler;
import app.imageloading.PausableExecutor;
import app.network.ErrorUtils;
import app.cards2.LabelItem;
import app.cards2.LabelPresenter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

/**
 * Acts as toolbar provider, back-press handler and card-edit listener, and observes the grid view
 * model's state through onChanged.
 */
public class AddToListGridFragment extends ListenedFragment<AddToListGridFragment, AddToListGridFragment.Host> implements ToolbarHelper.ToolbarProvider, Observer, BaseCardView.CardEditListener, BackPressHandler {

    public static final int NO_REQUEST_CODE = 0;

    /**
     * IDs restored from saved state; when non-empty at populate-UI time they are reapplied to the
     * cards through PreselectedItemsFilter.
     */
    public ArrayList<String> selectedItemIds = null;
    public RecyclerView recyclerView;
    public final PausableExecutor executor = new PausableExecutor(this);
    public PlaylistGridFragment gridController = null;
    public RowAdapter adapter;
    /**
     * Queue of one-element content lists waiting to be submitted, filled by refreshSelection and
     * drained from the head by runNextOperation.
     */
    public final LinkedList<List<Content>> pendingItemLists = new LinkedList<>();
    /**
     * Zero means no add step has started; otherwise it holds the wall-clock milliseconds when it
     * began. pollLoadingRunnable uses it for the 3000 ms minimum, and onChanged and onBackPressed
     * use it to tell browsing from adding.
     */
    public long loadingStartTime = 0;
    public LinearLayout headlineContainer;
    public TextView errorMessage;
    public TextView selectedCounter;
    public View toolbarBottom;
    public View loadingLayout;
    /**
     * Set by completeSelection, and true only when both the "BackToPrevious" argument and the
     * caller's flag are true.
     */
    public boolean backToPrevious;

    /**
     * Gives span widths to the grid: a LabelItem spans the full column count so it fills its own
     * row, a LabelPresenter spans its labelId value, and anything else takes one column.
     */
    public final LoadStateViewModel.ItemVisitor itemSpanProvider = new LoadStateViewModel.ItemVisitor() {
        @Override
        public int visit(PresenterFactory item, int spanCount) {
            if (item instanceof LabelItem) {
                //noinspection ConstantConditions
                return gridController.getColumnCount(getResources());
            }
            if (item instanceof LabelPresenter) {
                return ((LabelPresenter) item).labelId;
            }
            return 1;
        }
    };

    /**
     * Lets the view model look up the item at the position and pass it to itemSpanProvider;
     * gridController must already be set, which onViewCreated does before installing this lookup.
     */
    public final GridLayoutManager.SpanSizeLookup spanSizeLookup = new GridLayoutManager.SpanSizeLookup() {

        @Override
        public int getSpanSize(int position) {
            //noinspection ConstantConditions

            return gridController.visitItem(itemSpanProvider, position, AddToListGridFragment.this);
        }
    };

    /**
     * Installed as the toolbar's skip listener in getToolbarHelper.
     */
    public final MultiCallbackAdapter pageTrigger = new MultiCallbackAdapter(20, this);

    /**
     * Reacts to PlayListOperation states: errorPromptNeeded cancels the operation, idle pulls the
     * next queued list, and any other state starts the operation. The idle branch is what chains
     * the queue, so each list is submitted only after the previous operation has gone back to
     * idle.
     */
    public final Observer operationObserver = new Observer() {
        @Override
        public void onChanged(Object object) {
            OperationViewModel.State state = (OperationViewModel.State) object;

            OperationViewModel.OperationState op = state.owner;
            op.owner.logState();
            if (state == op.errorPromptNeeded) {
                op.cancel(AddToListGridFragment.this);
            } else if (state == op.idle) {
                runNextOperation();
            } else {
                op.start(AddToListGridFragment.this);
            }
        }
    };

    /**
     * Reposts itself every 850 ms until 3000 ms have passed since loadingStartTime, so the loading
     * screen stays up for about three seconds. For example, if the queue empties 1200 ms in, the
     * checks near 1200, 2050 and 2900 ms repost and the one near 3750 ms dismisses. If the
     * activity isn't ready, it dismisses at once without waiting.
     */
    public final Runnable pollLoadingRunnable = new Runnable() {
        @Override
        public void run() {
            if (AppUtil.isLifecycleReady(getActivity(), false)) {
                if(loadingStartTime == 0) {
                    completeSelection(false);
                }

                if(System.currentTimeMillis() - loadingStartTime >= 3000L) {
                    completeSelection(false);
                } else {
                    executor.postDelayed(pollLoadingRunnable, 850L);
                }
            } else {
                completeSelection(false);
            }
        }
    };

    /**
     * Collects every card whose cachedFlag is true and maps it to its parent content, or to itself
     * when it has no parent. Each one is queued as its own one-item list. If nothing was selected
     * it shows the error text; otherwise it swaps the screen to the loading layout and starts the
     * queue.
     */
    public void refreshSelection() {
        gridController.visitAll(new LoadStateViewModel.ItemVisitor() {
            @Override
            public int visit(PresenterFactory item, int position) {
                if (item instanceof CardPresenter) {
                    CardPresenter cardPresenter = (CardPresenter) item;
                    // A null cachedFlag counts as not selected.
                    if (((cardPresenter.cachedFlag == null) ? false : cardPresenter.cachedFlag)) {
                        Content parent;
                        Content content = ContentUtils.toContent(cardPresenter.item);
                        if (content.getParent() != null) {
                            parent = content.getParent();
                        } else {
                            parent = content;
                        }
                        ArrayList<Content> itemIds = new ArrayList<>(Arrays.asList(parent));
                        pendingItemLists.add(itemIds);
                        return 1;
                    }
                }
                return 0;
            }
        }, this);


        if (pendingItemLists.peek() == null) {
            pendingItemLists.clear();
            errorMessage.setVisibility(View.VISIBLE);
            selectedCounter.setVisibility(View.GONE);
        } else {
            headlineContainer.setVisibility(View.GONE);
            loadingLayout.setVisibility(View.VISIBLE);
            // getToolbarHelper returns a newly built helper configured as visible, so visibility
            // is switched off on that instance before refresh.
            ToolbarHelper toolbarHelper = getToolbarHelper();
            toolbarHelper.visible = false;
            toolbarHelper.refresh();

            recyclerView.setVisibility(View.GONE);
            toolbarBottom.setVisibility(View.GONE);
            // Recording the start time also marks the add step: onSaveInstanceState persists it,
            // onChanged goes back into refreshSelection after recreation, and onBackPressed stops
            // dismissing.
            loadingStartTime = System.currentTimeMillis();
            errorMessage.setVisibility(View.GONE);
            // Execute all the queued calls.
            runNextOperation();
        }
    }

    /**
     * Does nothing while the fragment isn't lifecycle-ready, leaving the queue as it is. With an
     * empty queue it hands over to pollLoadingRunnable through the executor that onPause pauses
     * and onResume resumes.
     */
    public void runNextOperation() {
        if (AppUtil.isLifecycleReady(this, false)) {
            if (pendingItemLists.peek() != null) {
                PlayListOperation.PlayListParams requestParams = new PlayListOperation.PlayListParams(pendingItemLists.poll(), true);
                //noinspection unchecked
                OperationViewModel.submitParam(this, operationObserver, PlayListOperation.class, requestParams);
            } else {
                // Execute the update
                executor.execute(pollLoadingRunnable);
            }
        }
    }

    /**
     * Needs non-null arguments; a missing "BackToPrevious" key reads as false, so backToPrevious
     * ends up false.
     */
    public void completeSelection(boolean backToPrevious) {
        this.backToPrevious = getArguments().getBoolean("BackToPrevious") && backToPrevious;
        dismissSafely();
    }

    /**
     * Counts cards whose cachedFlag is true while holding the item list's monitor during the loop.
     * When the fragment isn't lifecycle-ready the count is taken as zero, which clears the counter
     * text.
     */
    public void updateSelectedCount() {
        errorMessage.setVisibility(View.GONE);
        selectedCounter.setVisibility(View.VISIBLE);

        final LoadStateViewModel loadStateViewModel = gridController;
        int selectedItems;
        if(!AppUtil.isLifecycleReady(this, false)) {
            selectedItems = 0;
        } else {
            List<PresenterFactory> items = loadStateViewModel.items;
            synchronized (items) {
                selectedItems = 0;
                for (int i = 0; i < items.size(); i++) {
                    PresenterFactory presenterFactory = items.get(i);
                    boolean selected = presenterFactory instanceof CardPresenter && ((CardPresenter) presenterFactory).cachedFlag != null && ((CardPresenter) presenterFactory).cachedFlag;

                    selectedItems += selected ? 1 : 0;

                }
            }
        }
        // Zero clears the counter instead of formatting a zero-count plural.
        if (selectedItems == 0) {
            selectedCounter.setText("");
        } else {
            // For example, 3 selected picks the quantity string for three and formats 3 into it.
            selectedCounter.setText(String.format(selectedCounter.getResources().getQuantityString(R.plurals.selected_item_count, selectedItems), selectedItems));
        }
    }

    public interface Host extends DismissListener<AddToListGridFragment> {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The wait indicator shown here is hidden again in onChanged's populate-UI branch.
        View view = inflater.inflate(R.layout.add_to_list_grid_fragment, container, false);

        if(getActivity() instanceof WaitIndicator) {
            ((WaitIndicator) getActivity()).showWait();
        }

        headlineContainer = (LinearLayout) view.findViewById(R.id.headline_container);

        errorMessage = (TextView) view.findViewById(R.id.error_message);
        selectedCounter = (TextView) view.findViewById(R.id.selected_counter);
        toolbarBottom = view.findViewById(R.id.toolbar_bottom);
        loadingLayout = view.findViewById(R.id.loading_layout);

        recyclerView = view.findViewById(R.id.gridRecycler);

        adapter = new RowAdapter(getContext(), null, new Class[]{CardViewEditMode_Land.class, CardViewEditMode_Port.class});
        adapter.appendTag("grid");
        recyclerView.setAdapter(adapter);

        view.findViewById(R.id.auth_button).setOnClickListener(new ClickDispatcher(5, this));

        AppBarLayout appBarLayout = (AppBarLayout) view.findViewById(R.id.header_bar_layout);
        appBarLayout.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
            @Override
            public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
                // verticalOffset runs from 0 to minus the total scroll range, so the ratio goes
                // from 0 to 1 and the headline fades as the bar collapses; an offset of -150 with
                // a range of 300 gives alpha 0.5.
                float percentage = Math.abs((float) verticalOffset / (float) appBarLayout.getTotalScrollRange());
                headlineContainer.setAlpha(1 - percentage);
            }
        });
        // Restores the selected IDs and the add-step start time written by onSaveInstanceState.
        if (savedInstanceState != null) {
            if(savedInstanceState.containsKey("KEY_SELECTED_ITEMS_EDIT_MODE")) {
            selectedItemIds = savedInstanceState.getStringArrayList("KEY_SELECTED_ITEMS_EDIT_MODE");
        }
            if(savedInstanceState.containsKey("LOADING_START_TIME")) {
                loadingStartTime = savedInstanceState.getLong("LOADING_START_TIME", 1);
        }
        }
        return view;
    }

    @Override
    public void onPause() {
        // The executor is paused before super.onPause so queued work such as the loading poll
        // waits until onResume.
        executor.paused = true;
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        executor.resume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the IDs of the cards selected now, not selectedItemIds, so current choices survive
        // recreation; the start time is written only once an add step has begun, so a restore
        // without the key keeps 0.
        ArrayList<String> itemIds = new ArrayList<>();
        gridController.visitAll(new SelectedItemsCollector(itemIds), this);
        outState.putStringArrayList("KEY_SELECTED_ITEMS_EDIT_MODE", itemIds);
        if(loadingStartTime > 0) {
            outState.putLong("LOADING_START_TIME", loadingStartTime);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // gridController is first set here, after onCreateView; the span lookup and the visitors
        // dereference it, so they rely on this order. onAttached is told whether state is being
        // restored.
        gridController = LoadStateViewModel.obtainViewModel(this, this, PlaylistGridFragment.class);
        gridController.onAttached(this, savedInstanceState != null);
        // The same column count also sets the full-row span that itemSpanProvider gives a
        // LabelItem.
        recyclerView.setLayoutManager(new GridLayoutManager(/*context=*/getContext(), /* columns=*/ gridController.getColumnCount(getResources())));
        //noinspection ConstantConditions
        ((GridLayoutManager) recyclerView.getLayoutManager()).setSpanSizeLookup(spanSizeLookup);

        // Connects operationObserver to PlayListOperation state changes, which is how the
        // submission queue advances.
        OperationViewModel.observe(this, operationObserver, PlayListOperation.class);
    }

    @Override
    public PausableExecutor getPausableExecutor() {
        return executor;
    }

    /**
     * Builds a new helper on every call: a transparent toolbar with back and skip buttons and no
     * login or profile, with skip routed to pageTrigger.
     */
    @Override
    public ToolbarHelper getToolbarHelper() {

        ToolbarHelper toolbarHelper = new ToolbarHelper(this);
        toolbarHelper.visible = true;
        toolbarHelper.showLogin = false;
        toolbarHelper.showProfile = false;
        toolbarHelper.setBackground(android.R.color.transparent, true);
        toolbarHelper.showSkip = true;
        toolbarHelper.skipListener = pageTrigger;
        toolbarHelper.showBackButton = true;
        return toolbarHelper;
    }

    /**
     * Always consumes back, but dismisses only before an add step has started; during the add step
     * back does nothing.
     */
    @Override
    public boolean onBackPressed() {

        if (loadingStartTime == 0) {
            completeSelection(true);
        }
        return true;
    }

    @Override
    public void onCardEditClicked(boolean editClicked) {

        updateSelectedCount();
    }

    /**
     * Follows the grid view model: an error shows a network dialog and pauses the model,
     * populatePresentersState builds presenters, and populateUiState binds and shows the grid.
     * onRefreshDone runs for populateUiState even when the fragment isn't lifecycle-ready.
     */
    @Override
    public void onChanged(Object object) {

        LoadStateViewModel.State state = (LoadStateViewModel.State) object;
        LoadStateViewModel.StateMachine vm = state.owner;
        vm.logState();

        if (state == vm.errorPromptState) {

            // Network error.
            DrawableDialog.showMessageDialog(ErrorUtils.getNetworkProblemMessage(vm.getVolleyError(), getResources()),
                    ErrorUtils.getUserMessage(vm.getVolleyError(), getResources()), null, this);


            vm.onPaused(this);
        } else if (state == vm.populatePresentersState) {

            vm.populatePresenters(this);
        } else if (state == vm.populateUiState) {
            if (AppUtil.isLifecycleReady(this, false)) {
                gridController.bindItems(adapter, null);
                // Reapplies the restored IDs and refreshes every row so those cards draw as
                // selected.
                if (selectedItemIds != null && selectedItemIds.size() > 0) {
                    gridController.visitAll(new PreselectedItemsFilter(selectedItemIds), this);
                    adapter.refreshAll();
                }
                if(getActivity() instanceof WaitIndicator) {
                    ((WaitIndicator) getActivity()).hideWait();
                }
                ((TextView)getView().findViewById(R.id.loading_sub_header)).setText(getString(R.string.add_to_playlist_loading_message, getString(com.leanplum.fcm.R.string.app_name)));
                // Runs after preselection so the counter includes restored choices.
                updateSelectedCount();

                // A nonzero start time means the fragment was recreated during an add step, so it
                // re-queues from the restored selections and shows the loading layout instead of
                // the grid.
                if (loadingStartTime > 0) {
                    refreshSelection();
                } else {
                    headlineContainer.setVisibility(View.VISIBLE);
                    toolbarBottom.setVisibility(View.VISIBLE);
                    recyclerView.setVisibility(View.VISIBLE);
                }
            }
            vm.onRefreshDone();
        }
    }

    /**
     * Visitor that appends the ID of each selected card with a non-null item, returning 1 for a
     * collected card and 0 otherwise.
     */
    public static final class SelectedItemsCollector implements LoadStateViewModel.ItemVisitor {

        public final ArrayList<String> list;

        public SelectedItemsCollector(ArrayList<String> itemIds) {
            this.list = itemIds;
        }

        @Override
        public int visit(PresenterFactory item, int position) {
            if (item instanceof CardPresenter) {
                CardPresenter cardPresenter = (CardPresenter) item;
                if ((cardPresenter.cachedFlag != null && cardPresenter.cachedFlag) && cardPresenter.item != null) {

                    //noinspection ConstantConditions
                    list.add(cardPresenter.item.getId());
                    return 1;
                }
            }
            return 0;
        }
    }
}
