/*
 * Shows the user's saved list as a grid and lets them select and remove entries through an
 * edit-mode toolbar. Selection lives on each CardPresenter's cachedFlag in browseModel.items: null
 * outside edit mode, FALSE or TRUE inside it; every count, the delete button state and the saved
 * ids are derived by scanning those flags. Delete opens a confirm dialog whose positive button
 * collects the selected Content and submits a PlayListOperation, and the operation's states then
 * drive operationListener. The total shown against the selection comes from UserDataManager's
 * queue, not from the grid. Selected ids survive recreation through onSaveInstanceState,
 * restoreViewState and populateUiLocal.
 */
package com.alroto.handheld.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.Toolbar;
import androidx.lifecycle.Observer;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.activation.UserDataManager;
import app.browse.PlaylistSection;
import app.cards.CardPresenter;
import app.cards2.LabelItem;
import app.cards2.LabelPresenter;
import app.content.Content;
import app.content.ContentBlock;
import app.dialogs.ConfirmDialog;

import com.alroto.android.starzcommon.operationhelper.OperationViewModel;
import com.alroto.android.starzcommon.operationhelper.PlayListOperation;
import com.alroto.android.starzcommon.reporting.googleAnalytics.AnalyticsScreen;
import com.alroto.android.starzcommon.reporting.googleAnalytics.BaseGoogleAnalytics;
import com.alroto.android.starzcommon.reporting.tealium.EventStreamScreen;
import com.alroto.android.starzcommon.util.AppUtil;
import com.alroto.android.starzcommon.util.ui.BaseDialogFragment;
import com.alroto.android.starzcommon.util.ui.ConfirmDialogFragment;
import com.alroto.android.starzcommon.util.ui.LoadStateViewModel;
import com.alroto.android.starzcommon.util.ui.PresenterFactory;
import com.alroto.android.starzcommon.util.ui.RowAdapter;
import com.alroto.handheld.MiscActivity;
import com.alroto.handheld.reporting.EventStream;
import com.alroto.handheld.ui.specialcomponent.EditModeToolbar;
import com.alroto.handheld.ui.view.BaseCardView;
import com.alroto.handheld.ui.view.CardViewEditMode_Land;
import com.alroto.handheld.ui.view.CardViewEditMode_Port;
import com.alroto.handheld.ui.view.CardView_Land;
import com.alroto.handheld.ui.view.CardView_Port;
import com.alroto.handheld.ui.view.LabelView;
import com.alroto.handheld.ui.view.TitledCardViewEditMode_Land;
import com.alroto.handheld.ui.view.TitledCardViewEditMode_Port;
import com.alroto.handheld.ui.view.TitledCardView_Land;
import com.alroto.handheld.ui.view.TitledCardView_Port;
import com.alroto.starzplay.android.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/**
 * Reports screen id 103; editModeBar is created in onViewCreated, so methods that use it need the
 * view to exist.
 */
public class MyListFragment extends BrowseFragment<PlaylistSection> implements BaseCardView.CardEditListener, EditModeToolbar.EditModeListener, MiscActivity.FragmentIdProvider {
    public static final int DEFAULT_SELECTION_COUNT = 0;
    public View emptyView;
    public EditModeToolbar editModeBar;
    /**
     * Ids restored from the saved bundle; populateUiLocal applies them once and then clears the
     * list, so later refreshes do not re-enter edit mode.
     */
    public ArrayList<String> savedSelectedIds = null;
    /**
     * Filled with Content by SelectedRowCollector and cleared before each scan, so it holds only
     * the latest selection.
     */
    public final ArrayList selectedItems = new ArrayList();
    /**
     * Queued from onResume; re-applies the toolbar's current edit mode once the fragment is
     * lifecycle-ready.
     */
    public final Runnable refreshRunnable = new Runnable() {
        @Override
        public final void run() {
            MyListFragment myListFragment = MyListFragment.this;
            myListFragment.getClass();
            if (AppUtil.isLifecycleReady(myListFragment, false)) {
                EditModeToolbar editModeToolbar = myListFragment.editModeBar;
                editModeToolbar.setEditMode(editModeToolbar.isEditModeActive());
            }
        }
    };
    /**
     * For each operation state: when an error prompt is needed, the operation is cancelled and
     * nothing else runs; on success, edit mode is left and the playlist items are rebuilt with
     * null and false; every state other than the error prompt then calls start with this fragment.
     */
    public final Observer<OperationViewModel.State> operationListener = new Observer<OperationViewModel.State>() {
        @Override
        public final void onChanged(OperationViewModel.State state) {
            OperationViewModel.OperationState owner = state.owner;
            String tag = MyListFragment.this.logTag;
            owner.owner.logState();
            OperationViewModel.OperationState operation = state.owner;
            if (state == operation.errorPromptNeeded) {
                operation.cancel(MyListFragment.this);
                return;
            }
            if (state == operation.success) {
                MyListFragment.this.editModeBar.setEditMode(false);
                MyListFragment.this.browseModel.setPlaylistItems(null, false);
            }
            OperationViewModel.OperationState toStart = state.owner;
            MyListFragment myListFragment = MyListFragment.this;
            toStart.start(myListFragment);
        }
    };
    public final ConfirmDialog.ConfirmDialogListener dialogListener = new ConfirmDialog.ConfirmDialogListener() {
        @Override
        public final void onDismiss(ConfirmDialog baseDialogFragment) {
            String tag = MyListFragment.this.logTag;
            MyListFragment.this.getView();
            baseDialogFragment.getTag();
        }

        @Override
        public final void onNegativeButtonClicked(ConfirmDialog confirmDialogFragment) {
            String tag = MyListFragment.this.logTag;
            MyListFragment.this.getView();
            confirmDialogFragment.getTag();
        }

        @Override
        public final void onPositiveButtonClicked(ConfirmDialog confirmDialogFragment) {
            String tag = MyListFragment.this.logTag;
            confirmDialogFragment.getTag();
            MyListFragment myListFragment = MyListFragment.this;
            ArrayList selection = myListFragment.selectedItems;
            // The selection is cleared and the grid rescanned, so the removal set reflects the
            // flags at confirm time rather than when the dialog opened.
            selection.clear();
            myListFragment.browseModel.visitAll(new SelectedRowCollector(myListFragment), myListFragment);
            Iterator it = selection.iterator();
            // Builds comma-separated ids with a trailing comma, e.g. ids a and b give "a,b,"; the
            // string only feeds the edited-list event.
            String removedIds = "";
            while (it.hasNext()) {
                Content content = (Content) it.next();
                removedIds = removedIds + content.id + ",";
            }
            PlayListOperation.PlayListParams playListParams = new PlayListOperation.PlayListParams(selection, false);
            // The edited-list event is sent only when submitParam returns true.
            if (OperationViewModel.submitParam(myListFragment, myListFragment.operationListener, PlayListOperation.class, playListParams)) {
                EventStream.getInstance().sendEditedMyListEvent("", removedIds, "");
            }
        }
    };
    /**
     * Span width for one grid item: LabelItem rows take the model's full column count,
     * LabelPresenter rows take their labelId value, and every other item takes one column.
     */
    public final LoadStateViewModel.ItemVisitor itemSpanCounter = new LoadStateViewModel.ItemVisitor() {
        @Override
        public final int visit(PresenterFactory viewType, int itemCount) {
            if (viewType instanceof LabelItem) {
                MyListFragment myListFragment = MyListFragment.this;
                return myListFragment.browseModel.getColumnCount(myListFragment.getResources());
            }
            if (viewType instanceof LabelPresenter) {
                return ((LabelPresenter) viewType).labelId;
            }
            return 1;
        }
    };
    /**
     * Runs itemSpanCounter on the item at the position, so span sizes always follow the model's
     * current contents.
     */
    public final GridLayoutManager.SpanSizeLookup spanSizeLookup = new GridLayoutManager.SpanSizeLookup() {
        @Override
        public final int getSpanSize(int position) {
            MyListFragment myListFragment = MyListFragment.this;
            return myListFragment.browseModel.visitItem(myListFragment.itemSpanCounter, position, myListFragment);
        }
    };

    /**
     * Size of the user's list from UserDataManager's queue, 0 while the queue has no value; it is
     * the total used for select-all, the counter and the empty view, whatever the grid currently
     * holds.
     */
    public static int countMyListItems() {
        List list = (List) UserDataManager.getInstance().queue.getValue();
        if (list == null) {
            return 0;
        }
        return list.size();
    }

    /**
     * The key exists only when onSaveInstanceState wrote it; the ids take effect later, in
     * populateUiLocal.
     */
    private void restoreViewState(Bundle bundle) {
        if (bundle.containsKey("KEY_SELECTED_ITEMS_EDIT_MODE")) {
            this.savedSelectedIds = bundle.getStringArrayList("KEY_SELECTED_ITEMS_EDIT_MODE");
        }
    }

    @Override
    public final void onCancelClicked() {
        // Rebuilds the playlist items with null block types and true, where onEditStarted passes
        // the PlaylistGrid type.
        this.browseModel.setPlaylistItems(null, true);
    }

    @Override
    public final void onCardEditClicked(boolean checked) {
        PlaylistSection playlistSection = this.browseModel;
        boolean allSelected = false;
        int selectedCount;
        if (!AppUtil.isLifecycleReady(this, false)) {
            selectedCount = 0;
        } else {
            synchronized (playlistSection.items) {
                selectedCount = 0;
                for (int index = 0; index < playlistSection.items.size(); index++) {
                    PresenterFactory presenterFactory = playlistSection.items.get(index);
                    Boolean flag;
                    if ((presenterFactory instanceof CardPresenter) && (flag = ((CardPresenter) presenterFactory).cachedFlag) != null && flag.booleanValue()) {
                        selectedCount++;
                    }
                }
            }
        }
        EditModeToolbar editModeToolbar = this.editModeBar;
        if (selectedCount == countMyListItems()) {
            allSelected = true;
        }
        editModeToolbar.setSelectAllChecked(Boolean.FALSE, allSelected);
        refreshSelectionState();
    }

    @Override
    public final BaseDialogFragment.DismissListener<?> getListener(BaseDialogFragment baseDialogFragment) {
        // Dialogs the superclass claims keep its listener; any other dialog, such as the remove
        // confirmation, gets dialogListener.
        BaseDialogFragment.DismissListener<?> listener = super.getListener(baseDialogFragment);
        if (listener != null) {
            return listener;
        }
        return this.dialogListener;
    }

    @Override
    public final int getFragmentId() {
        return 103;
    }

    @Override
    public final Class<PlaylistSection> getModelClass() {
        return PlaylistSection.class;
    }

    @Override
    public final void onDeleteClicked() {
        this.selectedItems.clear();
        // The scan's result from visitAll is formatted into the remove_items message, and the same
        // scan fills selectedItems for the positive button to reuse.
        ConfirmDialog.showConfirm(this, getString(R.string.remove_items, Integer.valueOf(this.browseModel.visitAll(new SelectedRowCollector(this), this))), null, getString(R.string.remove), getString(R.string.cancel), false);
    }

    @Override
    public final void onEditStarted() {
        // Entering edit mode rebuilds the items with only the PlaylistGrid block type.
        this.browseModel.setPlaylistItems(Arrays.asList(new ContentBlock.BlockType[]{ContentBlock.BlockType.PlaylistGrid}), true);
    }

    @Override
    public final void onSelectAllChanged(Boolean checked) {
        PlaylistSection playlistSection = this.browseModel;
        if (AppUtil.isLifecycleReady(this, false)) {
            synchronized (playlistSection.items) {
                for (int index = 0; index < playlistSection.items.size(); index++) {
                    PresenterFactory presenterFactory = playlistSection.items.get(index);
                    if (presenterFactory instanceof CardPresenter) {
                        ((CardPresenter) presenterFactory).cachedFlag = checked;
                    }
                }
            }
        }
        refreshSelectionState();
        this.adapter.refreshAll();
    }

    @Override
    public final void populateUiLocal() {
        if (!AppUtil.isLifecycleReady(this, false)) {
            return;
        }
        setEditModeState(this.editModeBar.isEditModeActive());
        super.populateUiLocal();
        ArrayList<String> savedIds = this.savedSelectedIds;
        if (savedIds != null && savedIds.size() > 0) {
            this.editModeBar.setEditMode(true);
            setEditModeState(this.editModeBar.isEditModeActive());
            this.browseModel.visitAll(new RowSelectionFilter(this), this);
            this.savedSelectedIds.clear();
        }
        refreshEmptyState();
    }

    /**
     * Counts TRUE flags under the items lock, or 0 when not lifecycle-ready, shows that count
     * against countMyListItems, and enables delete only when at least one item is selected.
     */
    public final void refreshSelectionState() {
        PlaylistSection playlistSection = this.browseModel;
        boolean enabled = false;
        int selectedCount;
        if (!AppUtil.isLifecycleReady(this, false)) {
            selectedCount = 0;
        } else {
            synchronized (playlistSection.items) {
                selectedCount = 0;
                for (int index = 0; index < playlistSection.items.size(); index++) {
                    PresenterFactory presenterFactory = playlistSection.items.get(index);
                    Boolean flag;
                    if ((presenterFactory instanceof CardPresenter) && (flag = ((CardPresenter) presenterFactory).cachedFlag) != null && flag.booleanValue()) {
                        selectedCount++;
                    }
                }
            }
        }
        this.editModeBar.updateSelectionCount(selectedCount, countMyListItems());
        EditModeToolbar editModeToolbar = this.editModeBar;
        if (selectedCount > 0) {
            enabled = true;
        }
        editModeToolbar.deleteButton.setEnabled(enabled);
    }

    /**
     * The empty view shows for 0 items, and the edit toolbar shows only when the list has at least
     * one item; both read countMyListItems separately.
     */
    public final void refreshEmptyState() {
        int itemCount = countMyListItems();
        boolean visible = false;
        if (itemCount == 0) {
            this.emptyView.setVisibility(View.VISIBLE);
        } else {
            this.emptyView.setVisibility(View.GONE);
        }
        EditModeToolbar editModeToolbar = this.editModeBar;
        if (countMyListItems() > 0) {
            visible = true;
        }
        editModeToolbar.setEditToolbarVisible(visible);
        refreshSelectionState();
    }

    /**
     * Entering edit mode marks every card FALSE (unselected) and leaving marks it null; earlier
     * selections are dropped either way, and all rows are redrawn.
     */
    public final void setEditModeState(boolean editMode) {
        PlaylistSection playlistSection = this.browseModel;
        if (AppUtil.isLifecycleReady(this, false)) {
            synchronized (playlistSection.items) {
                for (int index = 0; index < playlistSection.items.size(); index++) {
                    PresenterFactory presenterFactory = playlistSection.items.get(index);
                    if (presenterFactory instanceof CardPresenter) {
                        ((CardPresenter) presenterFactory).cachedFlag = editMode ? Boolean.FALSE : null;
                    }
                }
            }
        }
        this.adapter.refreshAll();
    }

    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
    }

    @Override
    public final View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        // Inflated with a null parent, so the root's layout params are not resolved against a
        // container.
        ViewGroup root = (ViewGroup) layoutInflater.inflate(R.layout.my_list_fragment, null);
        this.recyclerView = (RecyclerView) root.findViewById(R.id.rowList);
        this.recyclerView.setClipChildren(false);
        this.recyclerView.setClipToPadding(false);
        // The view classes cover titled and plain cards in land and port variants, each with an
        // edit-mode twin, plus the label row.
        RowAdapter rowAdapter = new RowAdapter(getContext(), null, new Class[]{TitledCardViewEditMode_Land.class, TitledCardViewEditMode_Port.class, CardViewEditMode_Land.class, CardViewEditMode_Port.class, TitledCardView_Land.class, TitledCardView_Port.class, CardView_Land.class, CardView_Port.class, LabelView.class});
        rowAdapter.appendTag("ListRows");
        this.adapter = rowAdapter;
        this.recyclerView.setAdapter(rowAdapter);
        this.emptyView = root.findViewById(R.id.empty_playlist);
        return root;
    }

    @Override
    public final void onResume() {
        super.onResume();
        EventStream.getInstance().sendViewedScreenEvent(EventStreamScreen.my_list);
        BaseGoogleAnalytics.getInstance().sendScreenViewEvent(AnalyticsScreen.my_list, false);
        // Queued on pausableExecutor rather than run directly.
        this.pausableExecutor.post(this.refreshRunnable);
    }

    @Override
    public final void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        ArrayList<String> selectedIds = new ArrayList<>();
        // Saves the ids of TRUE-flagged cards; an empty list is still written, and populateUiLocal
        // then has no ids to apply.
        this.browseModel.visitAll(new SelectedIdCollector(selectedIds), this);
        bundle.putStringArrayList("KEY_SELECTED_ITEMS_EDIT_MODE", selectedIds);
    }

    @Override
    public final void onViewCreated(View view, Bundle bundle) {
        super.onViewCreated(view, bundle);
        // The model is told whether this is a recreation, meaning a saved bundle is present,
        // before the grid and toolbar are built.
        this.browseModel.onAttached(this, bundle != null);
        RecyclerView recyclerView = this.recyclerView;
        int columnCount = this.browseModel.getColumnCount(getResources());
        // The grid uses the model's column count, and spanSizeLookup lets label rows stretch
        // across it.
        recyclerView.setLayoutManager(new GridLayoutManager(getContext(), columnCount));
        ((GridLayoutManager) this.recyclerView.getLayoutManager()).setSpanSizeLookup(this.spanSizeLookup);
        // A fresh toolbar is made for each view and attached to the activity's main_toolbar; this
        // fragment becomes its listener for edit, select-all, delete and cancel.
        this.editModeBar = new EditModeToolbar();
        this.editModeBar.attach(getActivity(), (Toolbar) getActivity().findViewById(R.id.main_toolbar));
        EditModeToolbar editModeToolbar = this.editModeBar;
        editModeToolbar.listener = this;
        String removeLabel = getString(R.string.remove);
        editModeToolbar.deleteButton.setText(removeLabel);
        // restoreViewState only stores the ids; populateUiLocal applies them.
        if (bundle != null) {
            restoreViewState(bundle);
        }
        refreshEmptyState();
    }
}
