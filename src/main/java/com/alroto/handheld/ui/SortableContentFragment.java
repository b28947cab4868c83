package com.alroto.handheld.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.content.Content;
import app.dispatch.TaskRunnable2;
import com.alroto.android.starzcommon.util.ui.ListenedFragment;
import com.alroto.handheld.util.FilterDrawer;
import com.alroto.starzplay.android.R;

import java.util.Collections;
import java.util.List;

/**
 * Grid that sorts its loaded content by the "SortByMode" argument. All items are present at once,
 * so there is never a further page.
 */
public class SortableContentFragment extends BaseGridFragment<SortableContentFragment, SortableContentFragment.Host> {
    public static final int DEFAULT_SORT = 0;
    public int sortMode = DEFAULT_SORT;

    @Override
    public final boolean hasMoreItems() {
        return false;
    }

    @Override
    public final List<Content> filterItems(List<Content> filteredItems) {
        // Sorts in place and returns the same list: 100 by title, 120 by rank descending, 110
        // latest first. Any other mode, including the default 0, keeps the incoming order. The
        // sorts are stable, so ties keep their order.
        switch(sortMode) {
            case 100:
                Collections.sort(filteredItems, Content.TITLE_ORDER);
                break;
            case 120:
                Collections.sort(filteredItems, Collections.reverseOrder(Content.RANK_ORDER));
                break;
            case 110:
                Collections.sort(filteredItems, Content.LATEST_FIRST);
                break;
        }
        return filteredItems;
    }

    /**
     * Rebuilds the grid from the group's items, keeping only those the drawer's selections allow
     * (a null drawer filters nothing), then sorted by filterItems. Runs on the calling thread, so
     * callers run it in the background; the grid itself is populated afterwards on the handler.
     */
    public final void applyFilteringUsing(FilterDrawer filterDrawer) {
        new TaskRunnable2(this, 24, filterDrawer).run();
    }

    @Override
    public final String myDescriptionForException() {
        return String.format("SortableContent-%s", this.groupItem);
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        Bundle args = getArguments();
        // Arguments must be set before creation, otherwise this call has no bundle to read.
        sortMode = args.getInt("SortByMode", DEFAULT_SORT);
        // Gives each sort its own tag: mode 110 turns tag "X" into "X110". This is done before
        // super.onCreate so the tag is final by then.
        tag = tag + sortMode;
        super.onCreate(savedInstanceState);
    }

    /**
     * The rows bound before read their words again: a series' seasons, which its details read,
     * may be known by now.
     */
    @Override
    public final void onResume() {
        super.onResume();
        gridAdapter.refreshAll();
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.grid_fragment, container, false);
        setupViews(rootView);
        return rootView;
    }

    public interface Host extends ListenedFragment.DismissListener<SortableContentFragment> {
    }
}
