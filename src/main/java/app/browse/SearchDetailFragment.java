package app.browse;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alroto.android.starzcommon.util.ui.PresenterFactory;
import com.alroto.android.starzcommon.util.ui.RowAdapter;

import app.cards2.EpisodeCardPresenter;
import app.content.Content;
import app.content.ContentUtils;
import types.ContentType;

public final class SearchDetailFragment extends DetailRowsBase {

    /**
     * Paging state starts with no further pages and index 0.
     */
    public boolean hasMore = false;
    public int pageIndex = 0;

    /**
     * Called when a keep-state rebuild (a season change, which sets hasMore) has finished. When
     * the rebuilt rows differ from what the adapter shows, they are handed to it in place, so the
     * list keeps its position, and true is returned. Otherwise nothing changes and false is
     * returned.
     */
    public final boolean checkNewItems(RowAdapter adapter) {
        if (adapter == null || !hasMore) {
            return false;
        }
        hasMore = false;
        synchronized (items) {
            if (items.equals(adapter.items)) {
                return false;
            }
            adapter.setItems(items, null);
        }
        return true;
    }

    /**
     * The first episode of the season picked in the season selector, or null when the rows have
     * no episodes.
     */
    public final Content getSelectedVideo() {
        synchronized (items) {
            if (continueIndex < 0 || continueIndex >= items.size()) {
                return null;
            }
            final PresenterFactory item = items.get(continueIndex);
            return item instanceof EpisodeCardPresenter ? ((EpisodeCardPresenter) item).item : null;
        }
    }

    /**
     * The episode to continue watching: for a seasoned series the most important video, as the
     * page's play button uses it; null otherwise.
     */
    public final Content getContinueWatchingVideo() {
        return content == null || content.contentType != ContentType.SeriesSeasoned ? null : ContentUtils.getMostImportantVideo(content, true);
    }

    /**
     * Scrolls the rows to the section of a tab ("episodes", "moreLike", "extras",
     * "series_info"), smoothly unless jump is set. pageIndex follows, so the scroll listener
     * does not report the section again. An unknown tag, or a section that is absent, does
     * nothing.
     */
    public final void scrollToTab(RecyclerView rowList, String tab, boolean jump) {
        final int index;
        if ("episodes".equals(tab)) index = continueIndex < 0 ? -1 : 0;
        else if ("moreLike".equals(tab)) index = selectedRowIndex;
        else if ("extras".equals(tab)) index = firstRowIndex;
        else if ("series_info".equals(tab)) index = promoIndex;
        else index = -1;
        if (index < 0 || rowList == null) {
            return;
        }
        pageIndex = index;
        if (jump && rowList.getLayoutManager() instanceof LinearLayoutManager) {
            ((LinearLayoutManager) rowList.getLayoutManager()).scrollToPositionWithOffset(index, 0);
        } else if (jump) {
            rowList.scrollToPosition(index);
        } else {
            rowList.smoothScrollToPosition(index);
        }
    }
}
