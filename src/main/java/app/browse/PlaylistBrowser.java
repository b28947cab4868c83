package app.browse;

import android.app.Activity;
import android.content.res.Resources;

import app.cards.CardPresenter;
import app.cards2.DownloadCardPresenter;
import app.cards2.FindMoreCardPresenter;
import app.content.Content;
import app.content.DownloadItem;
import app.download.DownloadManagerBase;

import com.alroto.android.starzcommon.util.ui.LoadStateViewModel;
import com.alroto.android.starzcommon.util.ui.PresenterFactory;
import com.alroto.android.starzcommon.util.ui.RowAdapter;
import com.alroto.starzplay.android.R;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * Model of the downloads screen. With no playlist it lists the top-level downloads (movies, and
 * series holding their episodes); with a playlist it lists that series' episodes followed by a
 * find-more button. Items marked for deletion (selectedCards) stay hidden until the deletion is
 * committed or undone. In selection mode every card's cachedFlag is non-null, TRUE when checked.
 */
public final class PlaylistBrowser extends LoadStateViewModel {
    /**
     * The series shown by a nested page; null on the root list.
     */
    public Content playlist;
    public boolean selectionMode;
    /**
     * Items marked for deletion, still inside the undo window. Guarded by its own monitor.
     */
    public final ArrayList<DownloadItem> selectedCards = new ArrayList<>();

    public final boolean isSelectionEmpty() {
        synchronized (selectedCards) {
            return selectedCards.isEmpty();
        }
    }

    /**
     * Counts the titles behind the given items, or behind selectedCards when null: a series counts
     * its episodes, any other item counts 1.
     */
    public final int countSelected(List<DownloadItem> selected) {
        ArrayList<DownloadItem> list;
        if (selected != null) {
            list = new ArrayList<>(selected);
        } else {
            synchronized (selectedCards) {
                list = new ArrayList<>(selectedCards);
            }
        }
        int count = 0;
        for (DownloadItem item : list) {
            if (item != null) {
                count += item.children.isEmpty() ? 1 : item.children.size();
            }
        }
        return count;
    }

    /**
     * Entering selection mode marks every card unchecked (FALSE); leaving it clears the mark (null).
     */
    public final void setSelectionMode(boolean selectionMode) {
        this.selectionMode = selectionMode;
        synchronized (items) {
            for (PresenterFactory presenter : items) {
                if (presenter instanceof CardPresenter) {
                    ((CardPresenter) presenter).cachedFlag = selectionMode ? Boolean.FALSE : null;
                }
            }
        }
    }

    /**
     * The checked download cards, or null outside selection mode.
     */
    public final ArrayList<DownloadCardPresenter> getSelectedItems() {
        if (!selectionMode) {
            return null;
        }
        ArrayList<DownloadCardPresenter> selected = new ArrayList<>();
        synchronized (items) {
            for (PresenterFactory presenter : items) {
                if (presenter instanceof DownloadCardPresenter
                        && Boolean.TRUE.equals(((DownloadCardPresenter) presenter).cachedFlag)) {
                    selected.add((DownloadCardPresenter) presenter);
                }
            }
        }
        return selected;
    }

    /**
     * Marks item for deletion, or with null every checked card. With refresh the list is rebuilt
     * at once, so the marked items disappear.
     */
    public final void addSelected(DownloadItem item, boolean refresh) {
        ArrayList<DownloadItem> toAdd = new ArrayList<>();
        if (item != null) {
            toAdd.add(item);
        } else {
            ArrayList<DownloadCardPresenter> checked = getSelectedItems();
            if (checked != null) {
                for (DownloadCardPresenter presenter : checked) {
                    toAdd.add(presenter.item);
                }
            }
        }
        synchronized (selectedCards) {
            for (DownloadItem d : toAdd) {
                if (!selectedCards.contains(d)) {
                    selectedCards.add(d);
                }
            }
        }
        if (refresh) {
            resetList();
        }
    }

    /**
     * Undoes every pending deletion and shows the items again.
     */
    public final void clearSelection() {
        synchronized (selectedCards) {
            selectedCards.clear();
        }
        resetList();
    }

    /**
     * Rebuilds the list from the download manager. Before the first attach there is nothing to
     * rebuild; onAttached starts the first load.
     */
    public final void resetList() {
        if (stateMachine.getValue() != null) {
            requestRefresh(true, false);
        }
    }

    public final void populate(RowAdapter adapter, RowAdapter.ItemSettledListener listener) {
        bindItems(adapter, listener);
    }

    @Override
    public final List<PresenterFactory> buildItems(Activity activity, Resources resources, boolean keepState) {
        ArrayList<DownloadItem> downloads = DownloadManagerBase.instance.getDownloadsForItem(playlist);
        downloads.sort(DownloadItem.UPDATE_TIME_COMPARATOR);

        // checked cards stay checked across a rebuild
        HashSet<DownloadItem> checked = new HashSet<>();
        ArrayList<DownloadCardPresenter> selected = getSelectedItems();
        if (selected != null) {
            for (DownloadCardPresenter presenter : selected) {
                checked.add(presenter.item);
            }
        }

        synchronized (selectedCards) {
            // items already deleted leave the pending set
            selectedCards.retainAll(downloads);
            downloads.removeAll(selectedCards);
        }

        int width = resources.getDimensionPixelSize(R.dimen.card_height_details_swimlane);
        ArrayList<PresenterFactory> result = new ArrayList<>();
        for (DownloadItem item : downloads) {
            DownloadCardPresenter presenter = new DownloadCardPresenter(item, activity, resources, width);
            if (selectionMode) {
                presenter.cachedFlag = checked.contains(item);
            }
            result.add(presenter);
        }
        if (playlist != null && !result.isEmpty()) {
            result.add(new FindMoreCardPresenter());
        }
        return result;
    }
}
