package app.browse;

import android.content.res.Resources;

import com.alroto.android.starzcommon.util.AppUtil;
import com.alroto.starzplay.android.R;

import app.activation.HomeFeeds;
import app.activation.QueueCache;
import app.activation.UserDataManager;
import app.content.ContentBlock;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Rows of the My List screen (MyListFragment): the blocks of the "playlist" page, among them the
 * grid of the signed-in user's queue. setPlaylistItems narrows the rows to some block types (edit
 * mode shows the grid alone) and, with null, shows every block again.
 */
public final class PlaylistSection extends HomeRowBuilder {

    /**
     * Block types that are built; empty means every block of the page (see buildItems).
     */
    public List<ContentBlock.BlockType> shownTypes = Collections.emptyList();

    @Override
    public final String getPageKey() {
        return "playlist";
    }

    @Override
    public final boolean isTabletLayout() {
        return AppUtil.isTabletResources(AppUtil.appContext != null ? AppUtil.appContext.getResources() : null);
    }

    @Override
    public final List<ContentBlock.BlockType> getExcludedTypes() {
        return shownTypes;
    }

    /**
     * The queue grid has 3 columns on tablets and 2 on phones, as the add-to-list grid.
     */
    @Override
    public final int getColumnCount(Resources resources) {
        return AppUtil.isTabletResources(resources) ? 3 : 2;
    }

    @Override
    public final int getStartPadding(Resources resources) {
        return resources.getDimensionPixelSize(R.dimen.default_margin);
    }

    @Override
    public final int getEndPadding(Resources resources) {
        return resources.getDimensionPixelSize(R.dimen.default_margin);
    }

    /**
     * Keeps only the rows of the given block types, or every row for null. With refresh the rows
     * are rebuilt at once; otherwise the next population applies the change.
     */
    public final void setPlaylistItems(List<ContentBlock.BlockType> types, boolean refresh) {
        shownTypes = types == null ? Collections.<ContentBlock.BlockType>emptyList() : new ArrayList<>(types);
        if (refresh) {
            requestRefresh(true, false);
        }
    }

    @Override
    public final boolean tryLoadData(boolean reset, boolean reload) {
        QueueCache queue = UserDataManager.getInstance().queue;
        if (reset) {
            // A reset reloads the page's blocks and the user's queue (its grid) as well as what the
            // base class loads.
            HomeFeeds.instance.playlistBlock.observe(responseObserver, null, false, null);
            queue.load(responseObserver, null, false, null);
            return super.tryLoadData(true, false);
        }
        // The observer is attached before checking, so a load already running still reports here.
        // The page counts as loading only while nothing is cached and a load is in progress, or
        // while the queue loads.
        HomeFeeds.instance.playlistBlock.attach(responseObserver);
        queue.load(responseObserver, null, false, null);
        return super.tryLoadData(false, !HomeFeeds.instance.playlistBlock.hasValue() && HomeFeeds.instance.playlistBlock.isLoading()
                || queue.isLoading());
    }
}
