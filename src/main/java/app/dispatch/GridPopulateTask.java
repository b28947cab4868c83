package app.dispatch;

import com.alroto.handheld.ui.BaseGridFragment;
import com.alroto.handheld.util.FilterDrawer;

/**
 * Hands freshly built grid items to the grid on the fragment's thread: kind 25 shows them, or the
 * empty state when the filter selection leaves none.
 */
public final class GridPopulateTask implements Runnable {
    public final BaseGridFragment fragment;
    public final int kind;
    public final FilterDrawer filterDrawer;

    public GridPopulateTask(BaseGridFragment fragment, int kind, FilterDrawer filterDrawer) {
        this.fragment = fragment;
        this.kind = kind;
        this.filterDrawer = filterDrawer;
    }

    @Override
    public void run() {
        fragment.updateEmptyState(filterDrawer);
    }
}
