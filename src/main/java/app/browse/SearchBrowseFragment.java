/*
 * Drives one grid page that shows the browse, search or search results feed, chosen by mode, on
 * top of HomeRowBuilder's loading and row building. applySearchState sets mode and query and can
 * request a refresh. tryLoadData subscribes to or attaches the three HomeFeeds blocks and keeps
 * the page loading while any of them is still loading. buildItems copies mode into spanType, so
 * getColumnCount picks the span for the current mode. addRecommendedRow turns a content block into
 * a label row, at most 15 cards and a filler that completes the last grid row.
 */
package app.browse;

import android.app.Activity;
import android.content.res.Resources;

import androidx.lifecycle.LifecycleOwner;

import com.alroto.starzplay.android.R;

import app.activation.HomeFeeds;
import app.cards.SpacedCardPresenter;
import app.cards2.LabelItem;
import app.cards2.LabelPresenter;
import app.cards2.TitledCardPresenter;
import app.content.CarouselItem;
import app.content.Content;
import app.content.ContentBlock;
import app.content.ContentUtils;
import com.alroto.android.starzcommon.util.AppUtil;
import com.alroto.android.starzcommon.util.ui.PresenterFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public final class SearchBrowseFragment extends HomeRowBuilder {

    /**
     * mode selects the page: -1 is browse, 0 is search, and 1 or 2 are search results; getPageKey
     * throws for any other value.
     */
    public int mode = 0;
    /**
     * spanType lags behind mode until buildItems or a non-cached applySearchState copies it over,
     * so a cached state keeps the previous column count.
     */
    public int spanType = 0;
    public String queryText;

    @Override
    public boolean shouldShowLoading() {
        return false;
    }

    @Override
    public boolean shouldSkipLoad(LifecycleOwner parentFragment) {
        return false;
    }

    @Override
    public boolean tryLoadData(boolean clear, boolean force) {
        if (clear) {
            // Clearing subscribes the shared responseObserver to all three blocks whatever the
            // mode, then lets the base class reset.
            HomeFeeds.instance.browseBlock.observe(responseObserver, null, false, null);
            HomeFeeds.instance.searchBlock.observe(responseObserver, null, false, null);
            HomeFeeds.instance.searchResultsBlock.observe(responseObserver, null, false, null);
            return super.tryLoadData(true, false);
        } else {
            HomeFeeds.instance.browseBlock.attach(responseObserver);
            // A block that is not pending and still loading keeps the page loading, as the base
            // class does for its own feeds.
            boolean browseVisible = !isPending(HomeFeeds.instance.browseBlock) &&
                    HomeFeeds.instance.browseBlock.isLoading();

            HomeFeeds.instance.searchBlock.attach(responseObserver);
            boolean canContinueSearch = !isPending(HomeFeeds.instance.searchBlock) &&
                    HomeFeeds.instance.searchBlock.isLoading();

            HomeFeeds.instance.searchResultsBlock.attach(responseObserver);
            boolean canContinueResults = !isPending(HomeFeeds.instance.searchResultsBlock) &&
                    HomeFeeds.instance.searchResultsBlock.isLoading();

            // force is true while any block is still loading; for example, search finished but
            // results still loading gives true.
            return super.tryLoadData(false, canContinueResults || canContinueSearch || browseVisible);
        }
    }

    @Override
    public String getPageKey() {
        switch (mode) {
            case -1:
                return "browse";
            case 0:
                return "search";
            case 1:
            case 2:
                return "search results";
            default:
                throw new RuntimeException("DEV ERROR");
        }
    }

    @Override
    public boolean isTabletLayout() {
        return true;
    }


    /**
     * An unknown spanType yields -1, and addRecommendedRow passes this value on unchanged as the
     * column count.
     */
    @Override
    public int getColumnCount(Resources res) {
        switch (spanType) {
            case -1:
            case 0:
            case 2:
                return res.getInteger(R.integer.grid_category_col_span);
            case 1:
                return res.getInteger(R.integer.grid_search_col_span);
            default:
                return -1;
        }
    }

    @Override
    public String getQueryText() {
        return queryText;
    }

    @Override
    public List<PresenterFactory> buildItems(Activity activity, Resources res, boolean includeEmpty) {
        // Copying mode here makes getColumnCount, which is called during row building, use the
        // current mode's span.
        spanType = mode;
        return super.buildItems(activity, res, includeEmpty);
    }

    @Override
    public int getEndPadding(Resources res) {
        return res.getDimensionPixelSize(R.dimen.default_margin);
    }

    @Override
    public int getStartPadding(Resources res) {
        return res.getDimensionPixelSize(R.dimen.default_margin);
    }

    @Override
    public void addRecommendedRow(Resources res, Activity context, ContentBlock block, ArrayList rows, ArrayList items) {
        Content resolve = null;
        // drop items that do not resolve to content
        for (int i = items.size() - 1; i >= 0; i--) {
            CarouselItem item = (CarouselItem) items.get(i);
            if (item == null || ((resolve = item.resolve(Content.class)) == null)) {
                Objects.toString(item);
                Objects.toString(resolve);
                items.remove(i);
            }
        }

        ArrayList cards = new ArrayList<>();
        int cardMargin = res.getDimensionPixelSize(R.dimen.default_margin);
        // Each card gets half the default margin as its own space, and the label's padding below
        // subtracts it again.
        int cardSpace = cardMargin / 2;
        int cols = getColumnCount(res);
        int cardWidth = calculateCardWidth(cardMargin, context, res);
        int spacing = SpacedCardPresenter.computeSpacing(cardMargin, context, res.getDimensionPixelSize(R.dimen.default_margin), res.getDimensionPixelSize(R.dimen.default_margin), cols);
        int itemCount = 0;

        // Only the first 15 items are turned into cards; the rest stay in items but get no card.
        int itemsToAdd1 = 15;

        for (int i = 0; i < items.size(); i++) {
            if (i >= itemsToAdd1) break;

            CarouselItem item = (CarouselItem) items.get(i);
            if (item == null) {
                continue;
            }
            Content content = ContentUtils.toContent(item);

            // This check does not depend on the item, so when it is true, no card is created for
            // any item.
            if (ContentUtils.isMoviePlexBlocked(context)) {
                continue;
            }

            // The running count, starting at 1 for the first card, is passed to each card with the
            // column count.
            itemCount++;
            cards.add(new TitledCardPresenter(
                    item, block, res,
                    cardWidth, !AppUtil.isTabletResources(res), itemCount, cols,
                    spacing,
                    cardSpace, detailTextProvider));
        }

        // Grid construction: Add row label
        int pad = res.getDimensionPixelSize(R.dimen.label_margin_grid_searchbrowse);
        if (!items.isEmpty()) {
            rows.add(new LabelItem(
                    block.getName(),
                    (pad - cardSpace), AppUtil.dpToPx(25.0F, res)));
            // Grid construction: Add all card items
            rows.addAll(cards);
            // Grid construction: Add stub cards to maintain proper span
            int stubCards = itemCount % cols;
            // With 4 columns and 10 cards, 10 % 4 = 2, so a LabelPresenter spanning 4 - 2 = 2
            // columns fills the last row. A full last row adds nothing.
            if (stubCards > 0) {
                rows.add(new LabelPresenter(cols - stubCards));
            }
        }

        items.size();
        cards.size();
    }

    /**
     * Stores mode and, unless the sentinel is passed, the query. With clear set, it returns
     * whatever requestRefresh returns. Otherwise it returns false, and a state that is not from
     * the cache also moves spanType to mode at once.
     */
    public boolean applySearchState(boolean clear, int mode, String query, boolean fromCache) {
        this.mode = mode;
        // the sentinel instance leaves the stored query untouched
        if (query != "TesterTrap") {
            this.queryText = query;
        }

        if (clear) {
            return requestRefresh(false, false);
        }
        else if (!fromCache) {
            spanType = mode;
        }
        return false;
    }

}
