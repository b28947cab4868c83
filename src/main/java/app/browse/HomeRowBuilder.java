/*
 * Turns the current page's ContentBlock tree into an ordered list of row, grid and label
 * presenters for a browse screen. buildItems walks the page's ordered children and dispatches on
 * each block's type to builder methods. Those builders read shared feeds (home recommender,
 * popular, user recommendations, continue watching, watchlist queue) and the search results, then
 * append presenters to a fresh list. Later, refreshRows rebuilds the personalized, preview and
 * banner rows and swaps them in place inside the inherited items list, under a lock on that list.
 * Subclasses decide the tablet layout, and may replace the type filter, column count, paddings and
 * query text; the defaults give one column and zero padding.
 */
package app.browse;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Point;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;

import androidx.lifecycle.LifecycleOwner;
import androidx.recyclerview.widget.RecyclerView;

import com.alroto.android.starzcommon.util.AppUtil;
import com.alroto.android.starzcommon.util.ImageUrlHelper;
import com.alroto.android.starzcommon.util.ui.ContentPageFragment;
import com.alroto.android.starzcommon.util.ui.LoadStateViewModel.DetailTextProvider;
import com.alroto.android.starzcommon.util.ui.LoadStateViewModel.EpisodeTextProvider;
import com.alroto.android.starzcommon.util.ui.PresenterFactory;
import com.alroto.android.starzcommon.util.ui.RowAdapter;
import com.alroto.handheld.ui.view.CardViewEditMode_Land;
import com.alroto.handheld.ui.view.CardViewEditMode_Port;
import com.alroto.handheld.ui.view.CardView_Land;
import com.alroto.handheld.ui.view.CardView_Port;
import com.alroto.handheld.ui.view.CategoryCardView;
import com.alroto.handheld.ui.view.HomeCardView;
import com.alroto.handheld.ui.view.PreviewCardView;
import com.alroto.handheld.ui.view.RowView;
import com.alroto.handheld.ui.view.RowViewHome;
import com.alroto.handheld.ui.view.RowViewPreview;
import com.alroto.handheld.ui.BrowseFragment;
import com.alroto.handheld.util.FirebaseABTest;
import com.alroto.handheld.util.ImageUtil.ImageSpec;
import com.alroto.starzplay.android.R;

import app.cards.CardPresenter;
import app.cards.CardRowPresenter;
import app.cards.ShowAllPresenter;
import app.cards.SpacedCardPresenter;
import app.cards2.BannerRow;
import app.cards2.CarouselRows;
import app.cards2.CategoryGridRow;
import app.cards2.CategoryRow;
import app.cards2.CategoryRowFactory;
import app.cards2.EditorialPresenter;
import app.cards2.EmptySearchRow;
import app.cards2.EpisodeRowFactory;
import app.cards2.GridPresenter;
import app.cards2.HomeNavPresenter;
import app.cards2.LabelItem;
import app.cards2.LabelPresenter;
import app.cards2.RecentSearchItem;
import app.cards2.ShowRowFactory;
import app.cards2.SwimlaneRowFactory;


import app.content.CarouselItem;
import app.content.Content;
import app.content.ContentBlock;
import app.content.ContentUtils;
import app.content.OrderedContent;
import app.content.PlaybackProgress;
import app.media.Track2;

import app.activation.AuthManager;
import app.activation.HomeFeeds;
import app.activation.LoaderRegistry;
import app.activation.UserDataManager;
import app.imageloading.PreferencesHelper;

import app.types.ItemType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * Abstract: subclasses must say whether the tablet row layout applies. The filter, paddings,
 * column count and query text read by buildItems and the sizing helpers are overridable hooks.
 */
public abstract class HomeRowBuilder extends ContentPageFragment {

    /**
     * Shared by the category row and category grid branches, so their cards show the block title
     * for swimlane categories and the description otherwise.
     */
    public final CardTitleProvider titleProvider = new CardTitleProvider();

    /**
     * Picks tablet or phone row layouts passed to the row builders. The card sizing code instead
     * asks AppUtil.isTabletResources, so the two can differ.
     */
    public abstract boolean isTabletLayout();

    /**
     * buildItems treats a non-empty list as the only types to build; blocks of any other type are
     * skipped. The empty default keeps every type.
     */
    public List<ContentBlock.BlockType> getExcludedTypes() {
        return Collections.emptyList();
    }

    /**
     * The non-short-circuit |= makes all three refreshes run even after an earlier one reports a
     * change. The result is true when at least one row was replaced.
     */
    @Override
    public boolean shouldSkipLoad(LifecycleOwner owner) {
        boolean bl = refreshRows(ContentBlock.BlockType.Personalized, owner);
        bl |= refreshRows(ContentBlock.BlockType.Preview, owner);
        bl |= refreshRows(ContentBlock.BlockType.Banner, owner);
        return bl;
    }

    /**
     * Final pass-through to the inherited page lookup, so subclasses cannot change which page this
     * class reports.
     */
    @Override
    public final ContentBlock getCurrentPage() {
        return super.getCurrentPage();
    }

    /**
     * For each block of the given type, rebuilds its presenter and puts it back at the index its
     * current row holds in items. Blocks with no row in the list (index below zero) are skipped.
     * Only Personalized, Preview and Banner produce a new factory, so any other type leaves every
     * row untouched and returns false.
     */
    public final boolean refreshRows(ContentBlock.BlockType type, LifecycleOwner owner) {
        boolean bl = false;
        int index;
        for (ContentBlock block : collectItemsOfType(type)) {
            // The lookup is locked on items, the same lock as the replacement below. The lock is
            // released while the new presenter is built, and the index found here is reused
            // afterwards.
            synchronized (items) {
                index = CarouselRows.findRowIndex(block, items);
                if (index < 0) continue;
            }
            PresenterFactory presenterFactory = null;
            if (type == ContentBlock.BlockType.Personalized) {
                // The populator is compared case-insensitively. A personalized block with any
                // other populator gets no factory and keeps its existing row.
                if ("recommender".equalsIgnoreCase(block.populator)) {
                    Resources resources = AppUtil.getResourcesOf(owner);
                    presenterFactory = createRecommenderRow(AppUtil.getActivityOf(owner), resources, block);
                }
            } else if (type == ContentBlock.BlockType.Preview) {
                // Preview blocks always get a new factory attempt: recommender-populated ones from
                // the recommender feed, all others from their own children.
                if ("recommender".equalsIgnoreCase(block.populator)) {
                    Resources resources = AppUtil.getResourcesOf(owner);
                    presenterFactory = createPreviewRecommenderRow(AppUtil.getActivityOf(owner), resources, block);
                } else {
                    Resources resources = AppUtil.getResourcesOf(owner);
                    presenterFactory = createPreviewRow(AppUtil.getActivityOf(owner), resources, block);
                }
            } else if (type == ContentBlock.BlockType.Banner) {
                Resources resources = AppUtil.getResourcesOf(owner);
                Activity activity = AppUtil.getActivityOf(owner);
                // A banner is rebuilt without checking that its content resolves, unlike the check
                // buildItems makes before adding one.
                presenterFactory = new BannerRow(activity, resources, block);
            }
            Objects.toString(type);
            Objects.toString(presenterFactory);
            // A null factory leaves the old row in place. This happens for a non-recommender
            // personalized block, or when a builder returns null because its feed has no value or
            // the row would be hidden.
            if (presenterFactory != null) {
                synchronized (items) {
                    // Removing and then adding at the same index keeps the row's position while
                    // swapping its presenter.
                    items.remove(index);
                    items.add(index, presenterFactory);
                    bl = true;
                }
            }
        }
        return bl;
    }

    @Override
    public boolean shouldShowLoading() {
        // Loading shows only while collectItemsOfType finds no personalized, preview or banner
        // block. A single block of any of the three suppresses it.
        return collectItemsOfType(ContentBlock.BlockType.Personalized).isEmpty()
                && collectItemsOfType(ContentBlock.BlockType.Preview).isEmpty()
                && collectItemsOfType(ContentBlock.BlockType.Banner).isEmpty()
               ;
    }

    @Override
    public List<PresenterFactory> buildItems(final Activity thisPageNeedsActivity, final Resources resources, boolean refreshBlocks) {
        final ArrayList<PresenterFactory> items = new ArrayList<>();
        ContentBlock contentBlock = super.getCurrentPage();
        if (contentBlock == null) {
            Objects.toString(contentBlock);
            return Collections.emptyList();
        }
        for (final ContentBlock block : contentBlock.getOrderedChildren()) {
            // Example: an exclusion list of [Search_Results] builds only search-result blocks, and
            // an empty list builds all of them.
            if (!getExcludedTypes().isEmpty() && !getExcludedTypes().contains(block.type))
                continue;

            // Checked before every block, so a cleared or interrupted build stops at the next
            // block instead of finishing.
            if (cleared || Thread.currentThread().isInterrupted()) {
                Objects.toString(block);
                Thread.currentThread().isInterrupted();
                return Collections.emptyList();
            }

            ContentBlock.BlockType blockType = block.type;
            // Both swimlane kinds use the block's own children as cards; addTallRow then picks the
            // tall or the standard layout.
            if (blockType == ContentBlock.BlockType.Swimlane || blockType == ContentBlock.BlockType.Category_Driven_Swimlane) {
                addTallRow(resources, thisPageNeedsActivity, block, items, block.getOrderedChildren());
            } else if (blockType == ContentBlock.BlockType.Editorial) {
                boolean isEmpty;
                // The three content lists are read under the contents lock so the emptiness check
                // sees one consistent state. An editorial block with nothing in any list adds no
                // row.
                synchronized (block.contents) {
                    isEmpty = block.contents.isEmpty() && block.leadingContents.isEmpty() && block.trailingContents.isEmpty();
                }
                if (!isEmpty) {
                    // The home swimlane card height resource is what the editorial presenter
                    // receives as its margin value.
                    int margin = resources.getDimensionPixelSize(R.dimen.card_height_home_swimlane);
                    EditorialPresenter presenter = new EditorialPresenter(block, resources, thisPageNeedsActivity, margin, detailTextProvider);
                    items.add(presenter);
                }
            } else if (blockType == ContentBlock.BlockType.ContinueWatching) {
                CardRowPresenter row = createContinueWatchingRow(thisPageNeedsActivity, resources, block);
                if (row != null) items.add(row);
            } else if (blockType == ContentBlock.BlockType.Playlist) {
                CardRowPresenter row = createPlaylistRow(thisPageNeedsActivity, resources, block);
                if (row != null) {
                    items.add(row);
                }
            } else if (blockType == ContentBlock.BlockType.Popular) {
                // A null thinTop value yields an empty input rather than a failure; the copy lets
                // filtering leave the feed's own collection unchanged.
                Collection thinTopValue = (Collection) HomeFeeds.instance.thinTop.getValue();
                ArrayList<Content> thinTop = new ArrayList<>();
                if (thinTopValue != null) thinTop.addAll(thinTopValue);
                //Filter down contents by supported Block Types
                for (int i = thinTop.size(); --i >= 0; ) {
                    Content content = thinTop.get(i);
                    if (content == null || !block.contentTypes.contains(content.contentType)) {
                        thinTop.remove(i);
                    }
                }
                String title = block.getName();
                // The show-all card label counts the kept items: for example, 12 items left after
                // filtering give the label "12 Titles".
                CardRowPresenter presenter = CarouselRows.buildSwimlaneRow(resources.getDimensionPixelSize(R.dimen.card_height_home_swimlane), LoaderRegistry.getInstance().getSwimlaneLength(), thisPageNeedsActivity, resources, block, detailTextProvider, new ShowAllPresenter(block, resources.getDimensionPixelSize(R.dimen.card_height_home_swimlane), ImageUrlHelper.AspectRatio.Portrait_3_4, thinTop.size() + " Titles"), title, ContentBlock.BlockType.Popular.name(), thinTop, isTabletLayout());
                if (presenter != null && !presenter.isHidden()) items.add(presenter);
            } else if (blockType == ContentBlock.BlockType.Recommended || blockType == ContentBlock.BlockType.RecommendedGrid) {
                // The feed value is copied with the ArrayList copy constructor, so it must be
                // non-null here. addRecommendedRow then filters that copy in place.
                addRecommendedRow(resources, thisPageNeedsActivity, block, items, new ArrayList<>((Collection) HomeFeeds.instance.userRecommendation.getValue()));
            } else if (blockType == ContentBlock.BlockType.Banner && block.resolveContent(Content.class) != null) {
                Activity activity = thisPageNeedsActivity;
                items.add(new BannerRow(activity, resources, block));
            } else if (blockType == ContentBlock.BlockType.Personalized) {
                // Only the recommender populator builds a personalized row; other populators add
                // nothing here.
                if ("recommender".equalsIgnoreCase(block.populator)) {
                    CardRowPresenter row = createRecommenderRow(thisPageNeedsActivity, resources, block);
                    if (row != null) {
                        items.add(row);
                    }
                }
            } else if (blockType == ContentBlock.BlockType.Preview) {
                if ("recommender".equalsIgnoreCase(block.populator)) {
                    // For the first preview block (order 1) under the swimlane-only carousel test,
                    // the carousel is replaced by a plain recommended swimlane and no preview row
                    // is built.
                    if (block.order == 1 && FirebaseABTest.getInstance().isCarouselSwimlaneOnly()) {
                        addRecommendedRow(resources, thisPageNeedsActivity, block, items, new ArrayList<>((Collection) HomeFeeds.instance.homeRecommender.getValue()));
                    } else {
                        CardRowPresenter row = createPreviewRecommenderRow(thisPageNeedsActivity, resources, block);
                        if (row != null) {
                            items.add(row);
                        }

                        // For the first preview block, the tail-swimlane test appends a swimlane
                        // below the carousel. The carousel keeps only the first recommender item,
                        // so the swimlane starts from the second. Example: five items give a
                        // one-card carousel and a four-card swimlane.
                        if (block.order == 1) {
                            // Copied so removing the first item leaves the recommender feed's own
                            // list unchanged; the feed value must be non-null for the copy.
                            ArrayList<CarouselItem> recommendedRow = new ArrayList<>((Collection) HomeFeeds.instance.homeRecommender.getValue());
                            if (recommendedRow.size() > 0 && (FirebaseABTest.getInstance().isCarouselTailSwimlane() || FirebaseABTest.getInstance().isCarouselSwimlaneOnly())) {
                                // the tail-swimlane carousel already shows the first item
                                if (FirebaseABTest.getInstance().isCarouselTailSwimlane()) {
                                    recommendedRow.remove(0);
                                }
                                addRecommendedRow(resources, thisPageNeedsActivity, block, items, recommendedRow);
                            }
                        }
                    }
                } else {
                    // Non-recommender preview blocks follow the same order-1 test logic, using the
                    // block's own children in place of the recommender feed.
                    if (block.order == 1 && FirebaseABTest.getInstance().isCarouselSwimlaneOnly()) {
                        addTallRow(resources, thisPageNeedsActivity, block, items, block.getOrderedChildren());
                    } else {
                        CardRowPresenter row = createPreviewRow(thisPageNeedsActivity, resources, block);
                        if (row != null) items.add(row);

                        if (block.order == 1) {
                            ArrayList recommendedRow = block.getOrderedChildren();
                            if (recommendedRow.size() > 0 && (FirebaseABTest.getInstance().isCarouselTailSwimlane() || FirebaseABTest.getInstance().isCarouselSwimlaneOnly())) {
                                // the tail-swimlane carousel already shows the first item
                                if (FirebaseABTest.getInstance().isCarouselTailSwimlane()) {
                                    recommendedRow.remove(0);
                                }
                                // The tall-row path is used here, so a preview block flagged tall
                                // gets the tall layout and any other gets the standard swimlane.
                                addTallRow(resources, thisPageNeedsActivity, block, items, recommendedRow);
                            }
                        }
                    }
                }
            } else if (blockType == ContentBlock.BlockType.OnboardingConfig) {
                // The onboarding config block contributes a navigation presenter that takes no
                // block data.
                items.add(new HomeNavPresenter());
            } else if (blockType == ContentBlock.BlockType.PlaylistGrid) {
                // Signed-out users get no grid at all. For signed-in users, each queue entry with
                // resolvable content becomes one cell, numbered from 1. Entries without content
                // are skipped and take no number.
                final boolean isMobile = !AppUtil.isTabletResources(resources);
                if (AuthManager.getInstance().isAuthenticated()) {
                    //Add watchlist queue
                    List<OrderedContent> queue = UserDataManager.getInstance().queue.getValue();
                    int count = 1;
                    int added = 0;
                    final int numColumns = getColumnCount(resources);
                    if (queue != null) for (OrderedContent oc : queue) {
                        Content content = oc.getContent();
                        if (content == null) {
                            Objects.toString(oc);
                            continue;
                        }

                        // Spacing and size are recomputed for every entry from the same inputs, so
                        // all cells get identical values.
                        int playlistGridSpacing = resources.getDimensionPixelSize(R.dimen.playlist_grid_margin);
                        int spacing = SpacedCardPresenter.computeSpacing(playlistGridSpacing, thisPageNeedsActivity, getStartPadding(resources), getEndPadding(resources), numColumns);
                        // The value calculateCardWidth returns is passed to the cell as its card
                        // height.
                        int cardHeight = calculateCardWidth(playlistGridSpacing, thisPageNeedsActivity, resources);

                        GridPresenter presenter = new GridPresenter(
                                content, block, resources
                                , AppUtil.isTabletResources(resources) ? CardViewEditMode_Land.class : CardViewEditMode_Port.class
                                , cardHeight, isMobile, count++, numColumns, spacing, spacing, false);
                        items.add(presenter);
                        added++;
                    }

                    // Pads the last grid line. Example: 7 cells in 3 columns leave 7 % 3 = 1, so a
                    // label spanning 3 - 1 = 2 cells fills the line. A full last line adds
                    // nothing.
                    int emptySpots = added % numColumns;
                    if (emptySpots > 0) {
                        LabelPresenter presenter = new LabelPresenter(numColumns - emptySpots);
                        items.add(presenter);
                    }
                }

            } else if (blockType == ContentBlock.BlockType.Category_Row) {
                // Builds one horizontal row of category cards from the block's children,
                // optionally led by a view-all card.
                int cardHeight = resources.getDimensionPixelSize(R.dimen.card_height_category_swimlane);
                CardTitleProvider titleProvider = this.titleProvider;
                int minCardWidth = -1; // CardViews do not have minimum width
                ArrayList subBlocks = block.getOrderedChildren();
                // View-all appears only when the block enables it and its description is
                // non-empty.
                final boolean showViewAll = block.isShowViewAll() && !TextUtils.isEmpty(block.description);
                // Half of the configured horizontal spacing goes to each card, so a 16 px resource
                // gives 8 px; the same value feeds the row padding.
                final int cardSpacing = (int) (resources.getDimensionPixelSize(R.dimen.card_spacing_horizontal_category_swimlane) / 2f);
                CategoryRowFactory rowFactory = new CategoryRowFactory(showViewAll);
                final ArrayList<PresenterFactory> row = new ArrayList<>();
                final ImageSpec imageSpec = ImageSpec.Category;

                final CarouselRows.RowBatch batch = CarouselRows.buildCards(subBlocks, block, resources, thisPageNeedsActivity, rowFactory, imageSpec, CategoryCardView.class, cardHeight, cardSpacing, minCardWidth, titleProvider, false, false, false, false, false, false);

                // Added before the category cards so the view-all card leads the row.
                if (showViewAll) {
                    row.add(new CategoryGridRow(block, imageSpec, resources, cardHeight, cardSpacing, true, true, titleProvider));
                }
                row.addAll(batch.rows);
                final CardRowPresenter presenter = new CardRowPresenter(false, RowView.class, block, block.title, block.type.name(), resources.getDimensionPixelSize(R.dimen.default_carousel_row_bottom_margin), resources.getDimensionPixelSize(R.dimen.default_carousel_row_title_bottom_margin), CarouselRows.createPadding(isTabletLayout(), 0, cardSpacing, resources, thisPageNeedsActivity));
                presenter.setItems(row);
                // A presenter that reports itself hidden after setItems is left out of the page.
                if (!presenter.isHidden()) {
                    items.add(presenter);
                }
            } else if (blockType == ContentBlock.BlockType.Category_Grid) {
                // Lays the block's children out as grid cells numbered one after another. Whether
                // the title label comes before or after the view-all cell depends on tablet versus
                // phone.
                int numColumns = getColumnCount(resources);
                int cardSpacing = resources.getDimensionPixelSize(R.dimen.default_margin);
                int cardSpacingH = (int) (cardSpacing / 2f);
                int numRows = 1;
                int itemCount = 0;
                int separatorH = resources.getDimensionPixelSize(R.dimen.view_all_bottom_margin);
                // Falls back to half the card spacing when the view-all bottom margin resource is
                // zero.
                if(separatorH == 0) separatorH = cardSpacingH;
                int cardHeight = SpacedCardPresenter.computeCardHeight(cardSpacing, thisPageNeedsActivity, getStartPadding(resources), getEndPadding(resources), numColumns);
                int spacing = SpacedCardPresenter.computeSpacing(cardSpacing, thisPageNeedsActivity, getStartPadding(resources), getEndPadding(resources), numColumns);
                int sidePadding = resources.getDimensionPixelSize(R.dimen.label_margin_grid_searchbrowse);
                // Tablets put the upper-cased title before the view-all cell; phones add the plain
                // title after it, below.
                if (AppUtil.isTabletResources(resources)) {
                    // The label offset subtracts the half spacing the cards already carry: side
                    // padding 24 and half spacing 8 give 16.
                    LabelItem labelItem = new LabelItem(block.title.toUpperCase(), sidePadding - cardSpacingH, null);
                    items.add(labelItem);
                }
                int separatorW = sidePadding - cardSpacingH;
                CardTitleProvider titleProvider = this.titleProvider;

                final boolean showViewAll = block.isShowViewAll() && !TextUtils.isEmpty(block.description);
                // The view-all cell takes number 1 and counts toward the grid fill.
                if (showViewAll) {
                    items.add(new CategoryRow(block, resources, cardHeight, separatorH, numRows++, numColumns, spacing, titleProvider));
                    itemCount++;
                }
                if (!AppUtil.isTabletResources(resources)) {
                    LabelItem labelItem = new LabelItem(block.title, separatorW, null);
                    items.add(labelItem);
                    // On phones the view-all cell's count and number are taken back. numRows drops
                    // from 2 to 1 and itemCount from 1 to 0, so the category cells restart at 1
                    // and the view-all cell is left out of the filler arithmetic.
                    if (block.isShowViewAll() && !TextUtils.isEmpty(block.description)) {
                        itemCount--;
                        numRows--;
                    }
                }

                ArrayList subBlocks = block.getOrderedChildren();
                for (ContentBlock sub : (ArrayList<ContentBlock>) subBlocks) {
                    // Child cells use half the spacing as their separator, where the view-all cell
                    // used separatorH.
                    CategoryRow presenter = new CategoryRow(sub, resources, cardHeight, cardSpacingH, numRows++, numColumns, spacing, titleProvider);
                    items.add(presenter);
                    itemCount++;
                }
                // Same filler rule as the playlist grid: for example, 5 counted cells in 2 columns
                // add a one-cell label.
                int emptySpots = itemCount % numColumns;
                if (emptySpots > 0) {
                    LabelPresenter labelPresenter = new LabelPresenter(numColumns - emptySpots);
                    items.add(labelPresenter);
                }
                subBlocks.size();
                block.isShowViewAll();
            } else if (blockType == ContentBlock.BlockType.Search_Results) {
                addSearchResults(thisPageNeedsActivity, resources, block, items);

            } else if (blockType == ContentBlock.BlockType.RecentSearch_list) {
                // Each saved query becomes one item. The block title label comes first only when
                // the list is non-empty. The returned list must be non-null, since isEmpty is
                // called on it directly.
                List<String> recentSearch = PreferencesHelper.getStringList(thisPageNeedsActivity, PreferencesHelper.getRecentSearchKey(), null);
                if (!recentSearch.isEmpty()) {
                    LabelItem labelItem = new LabelItem(block.title, 0, null);
                    items.add(labelItem);
                }
                for (String query : recentSearch) {
                    RecentSearchItem recentItem = new RecentSearchItem(query);
                    items.add(recentItem);
                }
            }
        }


        return items;
    }

    /**
     * Right inset of the grid, subtracted from the screen width in card spacing and sizing; zero
     * unless a subclass overrides it.
     */
    public int getEndPadding(Resources resources) {
        return 0;
    }

    /**
     * Left inset, used alongside getEndPadding in the same spacing and size calculations; zero by
     * default.
     */
    public int getStartPadding(Resources resources) {
        return 0;
    }

    // Looks the category up among the grid block's children first, then among the row block's.
    public final ContentBlock findCategoryBlock(Track2 category) {
        // A child matches when its category key resolves through Track2.findByKey to the very same
        // instance (compared with ==). A child with an empty category resolves to null, so a null
        // argument matches the first such child.
        ContentBlock gridBlock = findItemOfType(ContentBlock.BlockType.Category_Grid);
        ContentBlock rowBlock = findItemOfType(ContentBlock.BlockType.Category_Row);
        ContentBlock found = null;
        if (gridBlock != null) {
            for (ContentBlock child : gridBlock.getOrderedChildren()) {
                if ((!TextUtils.isEmpty(child.category) ? Track2.findByKey(child.category) : null) == category) {
                    found = child;
                    break;
                }
            }
        }
        if (found == null && rowBlock != null) {
            for (ContentBlock child : rowBlock.getOrderedChildren()) {
                if ((!TextUtils.isEmpty(child.category) ? Track2.findByKey(child.category) : null) == category) {
                    found = child;
                    break;
                }
            }
        }
        Objects.toString(category);
        getPageKey();
        Objects.toString(super.getCurrentPage());
        Objects.toString(gridBlock);
        Objects.toString(rowBlock);
        Objects.toString(found);
        return found;
    }

    /**
     * The category swimlane of this page that stands for block: a child of the category grid
     * block, then of the category row block, with the same id or the same category key. Null when
     * block is null or the page has no such child.
     */
    public final ContentBlock findCategorySwimlane(ContentBlock block) {
        if (block == null) {
            return null;
        }
        for (ContentBlock.BlockType type : new ContentBlock.BlockType[]{ContentBlock.BlockType.Category_Grid, ContentBlock.BlockType.Category_Row}) {
            ContentBlock parent = findItemOfType(type);
            if (parent == null) {
                continue;
            }
            for (ContentBlock child : parent.getOrderedChildren()) {
                // An empty category on the argument can only match by id. TextUtils.equals also
                // treats two null ids as equal, so a block with no id matches the first child with
                // no id.
                if (TextUtils.equals(child.getId(), block.getId())
                        || (!TextUtils.isEmpty(block.category) && block.category.equals(child.category))) {
                    return child;
                }
            }
        }
        return null;
    }

    /**
     * Height of a preview card, derived from a 16:9 ratio. On tablets the card is three quarters
     * of the screen width: 1600 px gives 1200, and 1200 / 1.7777778 gives 675. In landscape that
     * is capped by a fraction of the height left after the toolbar, row top padding, bottom nav
     * and navigation bar. On phones a resource fraction of the screen width is divided by the same
     * ratio.
     */
    public final int getCardHeight(final Activity activity, final Resources resources) {
        final Point screenSize = AppUtil.getScreenSize(activity);

        if (AppUtil.isTabletResources(resources)) {
            final ImageUrlHelper.AspectRatio aspectRatio = ImageUrlHelper.AspectRatio.Portrait_3_4;
            final float cardWidth = (int) (screenSize.x * 3 / 4.0F);
            final int cardHeight = (int) (cardWidth / 1.7777778F);

            if (AppUtil.isActivityLandscape(activity)) {
                final int availableHeight = screenSize.y - (resources.getDimensionPixelSize(R.dimen.height_top_toolbar) + resources.getDimensionPixelSize(R.dimen.row_list_top_padding)) - resources.getDimensionPixelSize(R.dimen.height_bottom_nav) - getNavigationBarHeight(activity);
                // With base availableHeight and pbase 1, getFraction scales the resource fraction
                // by the remaining height, and the result is truncated to whole pixels.
                final int fractionCardSize = (int) resources.getFraction(R.fraction.card_height_perc_tablet_home_top_preview, availableHeight, 1);

                return Math.min(fractionCardSize, cardHeight);
            }
            return cardHeight;
        }
        final ImageUrlHelper.AspectRatio aspectRatio = ImageUrlHelper.AspectRatio.Portrait_3_4;
        final float cardWidth = (int) resources.getFraction(R.fraction.card_width_perc_tablet_home_top_preview, screenSize.x, 1);
        return (int) (cardWidth / 1.7777778F);
    }

    /**
     * Real display height minus the height the app window reports, taken as the navigation bar
     * size. Zero when the two metrics agree.
     */
    public final int getNavigationBarHeight(final Activity activity) {
        final Display display = activity.getWindowManager().getDefaultDisplay();
        final DisplayMetrics realMetrics = new DisplayMetrics();
        display.getRealMetrics(realMetrics);

        final int realHeight = realMetrics.heightPixels;
        final DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        final int displayHeight = metrics.heightPixels;

        return realHeight - displayHeight;
    }

    /**
     * Returns the height of one grid card. On tablets it delegates to
     * SpacedCardPresenter.computeCardHeight. On phones it splits the padded screen width among
     * columns less the gaps, then scales by 4:3. Example: width 1080, no padding, 2 columns and
     * spacing 24 give (1080 - 24) / 2 = 528 in integer division, then 528 / 0.75 = 704.
     */
    public final int calculateCardWidth(int cardSpacing, final Activity thisPageNeedsActivity, final Resources resources) {
        int cardHeight;

        if (AppUtil.isTabletResources(resources)) {
            final int startPadding = getStartPadding(resources);
            final int endPadding = getEndPadding(resources);
            int columnCount = getColumnCount(resources);
            cardHeight = SpacedCardPresenter.computeCardHeight(cardSpacing, thisPageNeedsActivity, startPadding, endPadding, columnCount);
        } else {
            final int startPadding = getStartPadding(resources);
            final int endPadding = getEndPadding(resources);
            int columnCount = getColumnCount(resources);
            // (a read of SpacedCardPresenter's default spacing stood here; the value was never used)
            final ImageUrlHelper.AspectRatio aspectRatio = ImageUrlHelper.AspectRatio.Portrait_3_4;
            final float cardWidth = (AppUtil.getScreenSize(thisPageNeedsActivity).x - startPadding - endPadding - (columnCount - 1) * cardSpacing) / columnCount;
            cardHeight = (int) (cardWidth / 0.75F);
        }

        return cardHeight;
    }

    /**
     * One column by default. It is used as a divisor in the filler arithmetic of the grids and
     * search results, so an override must not return zero.
     */
    public int getColumnCount(Resources resources) {
        return 1;
    }

    /**
     * Query text placed in the search results label; null by default.
     */
    public String getQueryText() {
        return null;
    }

    /**
     * A page with a playlist grid just requests a refresh. A page with a playlist row rebuilds
     * that row and swaps it into the adapter at block.order - 1 (order 1 maps to index 0). That
     * happens only when the activity, the fragment lifecycle and the resources are ready.
     */
    public void populatePlaylist(final BrowseFragment fragment, final RecyclerView recyclerView) {
        ContentBlock blockQueue = findItemOfType(ContentBlock.BlockType.PlaylistGrid);
        ContentBlock blockQueue_ = findItemOfType(ContentBlock.BlockType.Playlist);

        Objects.toString(blockQueue);
        Objects.toString(blockQueue_);
        if (blockQueue != null) {
            requestRefresh(false, false);
        } else if (blockQueue_ != null) {
            final Resources resources = fragment.getResources();
            final Activity activity = fragment.getActivity();
            ContentBlock block = findItemOfType(ContentBlock.BlockType.Playlist);
            if (block != null && AppUtil.isContextReady(activity) && AppUtil.isLifecycleReady(fragment, false) && resources != null) {
                CardRowPresenter row = createPlaylistRow(activity, resources, block);
                // Edited under the items lock, the same one refreshRows uses, since both change
                // the same list.
                synchronized (items) {
                    CarouselRows.updateRowList(items, recyclerView, block, (RowAdapter) recyclerView.getAdapter(), block.order - 1, row);
                }
            }
        }
    }

    /**
     * Returns null for signed-out users or when the row would be hidden. Otherwise the
     * continue-watching entries are reduced to distinct content in feed order, limited to the
     * block's content types when it lists any; an empty list means every type.
     */
    public final CardRowPresenter createContinueWatchingRow(Activity activity, Resources resources, final ContentBlock block) {
        final AuthManager authManager = AuthManager.getInstance();
        final boolean isAuthenticated = authManager.isAuthenticated();

        if (!isAuthenticated) {
            return null;
        } else {
            final ArrayList<Content> filteredContent = new ArrayList<>();
            final UserDataManager userDataManager = UserDataManager.getInstance();
            // The feed value is iterated directly, so it must be non-null once the user is
            // authenticated.
            List<PlaybackProgress> entries = (List<PlaybackProgress>) (List) userDataManager.continueWatching.getValue();
            for (PlaybackProgress playbackProgress : entries) {
                Content c = playbackProgress.getContent();
                if (c != null) {
                    boolean add = block.contentTypes.isEmpty() || block.contentTypes.contains(c.contentType);
                    // contains keeps only the first of equal contents, so two progress entries for
                    // the same title give one card.
                    if (add && !filteredContent.contains(c)) {
                        filteredContent.add(c);
                    }
                }
            }
            final String title = block.getName();
            final String name = ContentBlock.BlockType.ContinueWatching.name();
            final boolean isTablet = isTabletLayout();
            final int height = resources.getDimensionPixelSize(R.dimen.card_height_home_swimlane);
            final EpisodeTextProvider textProvider = episodeTextProvider;
            CardRowPresenter presenter = CarouselRows.buildRow(filteredContent, block, null, title, name, ImageSpec.Recent, null, RowView.class,
                    isTablet, false, true, true, LoaderRegistry.getInstance().shouldShowContinueWatchingDelete(), true,
                    height, textProvider, activity, resources, -1, null, true, false, block);
            return presenter != null && !presenter.isHidden() ? presenter : null;
        }
    }

    /**
     * Builds the home top row from the recommender feed; null when the feed has no value or the
     * row would be hidden. Items whose content does not resolve are dropped. On the search screen
     * that applies to every item, elsewhere only to content items, so other item types can stay
     * without resolved content.
     */
    public final CardRowPresenter createRecommenderRow(final Activity activity, final Resources resources, final ContentBlock block) {
        final List<CarouselItem> items = (List<CarouselItem>) (List) HomeFeeds.instance.homeRecommender.getValue();
        final boolean hideVideos = isSearchScreen();
        if (items != null) {
            ArrayList<CarouselItem> recommendedRow = new ArrayList<>(items);
            final List<CarouselItem> excluded = new ArrayList<>();
            for (CarouselItem carouselItem : recommendedRow) {
                final Content content = carouselItem.resolve(Content.class);
                if (content == null && (hideVideos || carouselItem.type == ItemType.ContentItem)) {
                    excluded.add(carouselItem);
                }
            }
            // Exclusions are gathered first and removed after the loop, because removing inside a
            // for-each over the same list would throw ConcurrentModificationException.
            recommendedRow.removeAll(excluded);

            final String name = ContentBlock.BlockType.Personalized.name() + "recommender";
            final boolean isTablet = isTabletLayout();
            final Point screenSize = AppUtil.getScreenSize(activity);
            final float cardHeight;
            // In tablet landscape the height is a fraction of the height left after the toolbar,
            // bottom nav and navigation bar; unlike getCardHeight, the row top padding is not
            // subtracted. Every other case uses a fraction of the screen width divided by 16:9.
            if (AppUtil.isTabletResources(resources) && AppUtil.isActivityLandscape(activity)) {
                final int availableHeight = screenSize.y - resources.getDimensionPixelSize(R.dimen.height_top_toolbar) - resources.getDimensionPixelSize(R.dimen.height_bottom_nav) - getNavigationBarHeight(activity);
                cardHeight = resources.getFraction(R.fraction.card_height_perc_tablet_home_top, availableHeight, 1);
            } else {
                final ImageUrlHelper.AspectRatio aspectRatio = ImageUrlHelper.AspectRatio.Portrait_3_4;
                // The fraction is truncated to an int before dividing: 900 px gives 900 /
                // 1.7777778 = 506.25, later truncated to 506.
                cardHeight = (int) resources.getFraction(R.fraction.card_width_perc_tablet_home_top, screenSize.x, 1) / 1.7777778F;
            }
            final int cardHeightPx = (int) cardHeight;
            final CardRowPresenter row = CarouselRows.buildRow(recommendedRow, block, new ShowRowFactory(), null, name, ImageSpec.Top, HomeCardView.class, RowViewHome.class, isTablet, true, false, false, false, false, cardHeightPx, null, activity, resources, -1, null, false, true, block);
            return row != null && !row.isHidden() ? row : null;
        } else {
            return null;
        }
    }

    /**
     * Works like continue watching but reads the watchlist queue. The row is titled with the
     * playlist string, capped at the swimlane length, and uses detail text on tablets and episode
     * text on phones. Returns null for signed-out users or a hidden row. A null queue passes an
     * empty list to buildRow.
     */
    public final CardRowPresenter createPlaylistRow(Activity activity, Resources resources, final ContentBlock block) {
        final AuthManager authManager = AuthManager.getInstance();
        final boolean isAuthenticated = authManager.isAuthenticated();

        if (!isAuthenticated) {
            return null;
        } else {
            final ArrayList<Content> filteredContent = new ArrayList<>();
            final UserDataManager ud = UserDataManager.getInstance();
            List<OrderedContent> queue = ud.queue.getValue();
            if (queue != null) {
                for (OrderedContent oc : queue) {
                    Content content = oc.getContent();
                    if (content != null && (block.contentTypes.isEmpty() || block.contentTypes.contains(content.contentType))) {
                        if (!filteredContent.contains(content)) {
                            filteredContent.add(content);
                        }
                    } else {
                        oc.toString();
                    }
                }
            }
            final String title = resources.getString(R.string.playlist);
            final String name = ContentBlock.BlockType.Playlist.name();
            final boolean isTablet = isTabletLayout();
            final int height = resources.getDimensionPixelSize(R.dimen.card_height_home_swimlane);
            final int swimlaneLength = LoaderRegistry.getInstance().getSwimlaneLength();
            final CardPresenter.TextProvider textProvider = AppUtil.isTabletResources(resources) ? detailTextProvider : episodeTextProvider;
            final CardRowPresenter row = CarouselRows.buildRow(filteredContent, block, null, title, name, ImageSpec.Grid_Land, null, RowView.class, isTablet, false, false, true, false, false, height, textProvider, activity, resources, swimlaneLength, null, true, false, block);
            return row != null && !row.isHidden() ? row : null;
        }
    }

    /**
     * Top preview carousel built from the block's own children. Under the single-item or
     * tail-swimlane tests only the first child is kept. subList(0, min(1, size)) yields one item,
     * or none for an empty block, without an index error.
     */
    public final CardRowPresenter createPreviewRow(Activity activity, Resources resources, final ContentBlock block) {
        final ArrayList allItems = block.getOrderedChildren();
        boolean isABTestRun = FirebaseABTest.getInstance().isCarouselSingleItem() || FirebaseABTest.getInstance().isCarouselTailSwimlane();
        List items = isABTestRun ? allItems.subList(0, Math.min(1, allItems.size())) : allItems;

        final String name = ContentBlock.BlockType.Preview.name() + "blocks";
        final boolean isTablet = isTabletLayout();
        final int cardHeight = getCardHeight(activity, resources);
        final ArrayList cards = new ArrayList<>();
        cards.addAll(CarouselRows.buildCards(items, block, resources, activity, new EpisodeRowFactory(), ImageSpec.TopPreview, PreviewCardView.class, cardHeight, 0, -1, null, false, false, false, false, false, false).rows);
        final CardRowPresenter row = new CardRowPresenter(true, RowViewPreview.class, block, null, name, resources.getDimensionPixelSize(R.dimen.default_carousel_row_bottom_margin), resources.getDimensionPixelSize(R.dimen.default_carousel_row_title_bottom_margin), CarouselRows.createPadding(isTablet, AppUtil.getScreenSize(activity).x, 0, resources, activity));
        row.setItems(cards);
        // A hidden row gives null, so callers add nothing for it.
        return !row.isHidden() ? row : null;
    }

    /**
     * Preview carousel from the recommender feed, trimmed like createPreviewRow and filtered like
     * createRecommenderRow. Returns null when the feed has no value or the row is hidden.
     */
    public final CardRowPresenter createPreviewRecommenderRow(final Activity activity, final Resources resources, final ContentBlock block) {
        final List<CarouselItem> items = (List<CarouselItem>) (List) HomeFeeds.instance.homeRecommender.getValue();
        final boolean hideVideos = isSearchScreen();
        if (items != null) {
            List<CarouselItem> recommendedRow = new ArrayList<>(items);
            boolean isABTestRun = FirebaseABTest.getInstance().isCarouselSingleItem() || FirebaseABTest.getInstance().isCarouselTailSwimlane();
            // Trimming happens before filtering, so if the single kept item is then excluded, the
            // carousel ends up empty rather than falling back to the next item.
            recommendedRow = isABTestRun ? recommendedRow.subList(0, Math.min(1, recommendedRow.size())) : recommendedRow;
            final List<CarouselItem> excluded = new ArrayList<>();
            for (CarouselItem carouselItem : recommendedRow) {
                final Content content = carouselItem.resolve(Content.class);
                if (content == null && (hideVideos || carouselItem.type == ItemType.ContentItem)) {
                    excluded.add(carouselItem);
                }
            }
            recommendedRow.removeAll(excluded);

            final String name = ContentBlock.BlockType.Preview.name() + "recommender";
            final boolean isTablet = isTabletLayout();
            final int cardHeight = getCardHeight(activity, resources);
            final ArrayList cards = new ArrayList<>();
            cards.addAll(CarouselRows.buildCards(recommendedRow, block, resources, activity, new SwimlaneRowFactory(), ImageSpec.TopPreview, PreviewCardView.class, cardHeight, 0, -1, null, false, false, false, false, false, false).rows);
            final CardRowPresenter row = new CardRowPresenter(true, RowViewPreview.class, block, null, name, resources.getDimensionPixelSize(R.dimen.default_carousel_row_bottom_margin), resources.getDimensionPixelSize(R.dimen.default_carousel_row_title_bottom_margin), CarouselRows.createPadding(isTablet, AppUtil.getScreenSize(activity).x, 0, resources, activity));
            row.setItems(cards);
            return !row.isHidden() ? row : null;
        } else {
            return null;
        }
    }

    /**
     * Filters aRow in place, then appends a swimlane titled with the block name and a show-all
     * card counting the kept items. Only items whose content resolves to a type the block lists
     * are kept. Nothing is added when the row is hidden. The caller's list is changed, so callers
     * pass a copy of any feed.
     */
    public void addRecommendedRow(Resources resources, Activity thisPageNeedsActivity, ContentBlock block, ArrayList<PresenterFactory> items, ArrayList<CarouselItem> aRow) {
        //Filter down contents by supported Block Types
        for (int i = aRow.size(); --i >= 0; ) {
            CarouselItem item = aRow.get(i);
            Content c = item != null ? item.resolve(Content.class) : null;
            if (c == null || !block.contentTypes.contains(c.contentType)) {
                aRow.remove(i);
            }
        }
        String title = block.getName();
        boolean tablet = isTabletLayout();
        DetailTextProvider textProvider = this.detailTextProvider;
        CardRowPresenter presenter = CarouselRows.buildSwimlaneRow(resources.getDimensionPixelSize(R.dimen.card_height_home_swimlane), LoaderRegistry.getInstance().getSwimlaneLength(), thisPageNeedsActivity, resources, block, textProvider, new ShowAllPresenter(block, resources.getDimensionPixelSize(R.dimen.card_height_home_swimlane), ImageUrlHelper.AspectRatio.Portrait_3_4, aRow.size() + " Titles"), title, ContentBlock.BlockType.Recommended.name(), aRow, tablet);
        if (presenter != null && !presenter.isHidden()) items.add(presenter);
    }

    /**
     * Lays out the search results as a results label, one lead card, the remaining results as grid
     * cells, and an optional filler. resultItems is copied under its own lock so both loops below
     * work on a stable snapshot.
     */
    public final void addSearchResults(final Activity thisPageNeedsActivity, final Resources resources, final ContentBlock block, final ArrayList<PresenterFactory> items) {
        final ArrayList<Content> searchResults;
        synchronized (resultItems) {
            searchResults = new ArrayList<>(resultItems);
        }

        ArrayList<GridPresenter> rowBatch = new ArrayList<>();
        int cardSpacing = resources.getDimensionPixelSize(R.dimen.default_margin);
        int cardSpacingH = (int) (cardSpacing / 2f);
        int cardHeight = calculateCardWidth(cardSpacing, thisPageNeedsActivity, resources);
        int spacing = SpacedCardPresenter.computeSpacing(cardSpacing, thisPageNeedsActivity, getStartPadding(resources), getEndPadding(resources), getColumnCount(resources));
        int i = 0;
        if (!searchResults.isEmpty()) {
            // Finds the first non-null result that is not blocked and makes it the lead card, then
            // breaks with i at its index. The second loop resumes right after it; if no result
            // qualifies, i ends past the end and the second loop adds nothing.
            for (; i < searchResults.size(); i++) {
                Content content = searchResults.get(i);    // put first item in separate grid

                if (content == null || ContentUtils.isMoviePlexBlocked(thisPageNeedsActivity)) {
                    continue;
                }
                Class cardViewClass = AppUtil.isTabletResources(resources) ? CardView_Land.class : null;

                int gridRowWidth;
                if (!AppUtil.isTabletResources(resources)) {
                    Point screenSize = AppUtil.getScreenSize(thisPageNeedsActivity);
                    ImageUrlHelper.AspectRatio aspectRatio = ImageUrlHelper.AspectRatio.Portrait_3_4;
                    // On phones the lead card is sized from the padded screen width over 16:9:
                    // 1080 px gives 1080 / 1.7777778 = 607. Tablets reuse the grid card height.
                    gridRowWidth = (int) ((screenSize.x - getStartPadding(resources) - getEndPadding(resources)) / 1.7777778F);
                } else {
                    gridRowWidth = cardHeight;
                }
                int gridRowWidth_ = getColumnCount(resources);

                GridPresenter firstResultPresenter = new GridPresenter(content, block, resources, cardViewClass, gridRowWidth, false, 1, gridRowWidth_, spacing, cardSpacingH, false);
                rowBatch.add(firstResultPresenter);
                break;
            }
        }
        // Numbering starts at 1 on tablets, where the lead card counts as the first cell, and at 0
        // on phones, where it stays outside the grid numbering. The first following result is
        // therefore cell 2 on a tablet and cell 1 on a phone.
        int resultsCount = AppUtil.isTabletResources(resources) ? 1 : 0;
        for (i++; i < searchResults.size(); i++) {
            Content searchResult = searchResults.get(i);
            if (searchResult == null || ContentUtils.isMoviePlexBlocked(thisPageNeedsActivity)) {
                continue;
            }
            ++resultsCount;

            final Class cardView = AppUtil.isTabletResources(resources) ? CardView_Land.class : CardView_Port.class;
            boolean animEnabled = !AppUtil.isTabletResources(resources);
            int columnCount = getColumnCount(resources);

            GridPresenter resultPresenter = new GridPresenter(searchResult, block, resources, cardView, cardHeight, animEnabled, resultsCount, columnCount, spacing, cardSpacingH, false);

            rowBatch.add(resultPresenter);
        }
        getQueryText();
        searchResults.size();
        rowBatch.size();

        // The empty-state row depends on the raw snapshot size. The label count uses the
        // presenters built, so skipped null or blocked results are not counted.
        if (searchResults.isEmpty()) {
            items.add(new EmptySearchRow());
        } else {
            int sidePadding = resources.getDimensionPixelSize(R.dimen.label_margin_grid_searchbrowse);
            String title = resources.getQuantityString(R.plurals.results_for, rowBatch.size(), rowBatch.size(), getQueryText());
            items.add(new LabelItem(title, sidePadding - cardSpacingH, null));
            items.addAll(rowBatch);
            // The filler uses resultsCount, which on tablets includes the lead card: 4 cells in 3
            // columns leave 1, adding a two-cell label.
            if (resultsCount % getColumnCount(resources) > 0) {
               int emptySpots = getColumnCount(resources) - resultsCount % getColumnCount(resources);
               LabelPresenter labelPresenter = new LabelPresenter(emptySpots);
               items.add(labelPresenter);
            }
            searchResults.size();
            searchResults.size();
        }
    }

    /**
     * A block with isTall set to true gets a tall 9:16 row at the original card height, capped at
     * the swimlane length, with no text provider; a null isTall counts as not tall. Any other
     * block gets a standard 3:4 swimlane with detail text on tablets only. Either row is dropped
     * when hidden.
     */
    public final void addTallRow(Resources resources, Activity thisPageNeedsActivity, ContentBlock block, ArrayList<PresenterFactory> items, ArrayList aRow) {
        CardRowPresenter presenter;
        if (block.isTall != null && block.isTall) {
            String title = block.getName();
            String name = block.type.name();
            boolean tablet = isTabletLayout();
            int height = resources.getDimensionPixelSize(R.dimen.card_height_home_original);
            int swimlaneLength = LoaderRegistry.getInstance().getSwimlaneLength();
            ShowAllPresenter showAll = new ShowAllPresenter(block, resources.getDimensionPixelSize(R.dimen.card_height_home_original)
                    , ImageUrlHelper.AspectRatio.Portrait_9_16
                    , aRow.size() + " Titles");
            presenter = CarouselRows.buildRow(aRow, block, null, title, name, ImageSpec.Tall, null, RowView.class, tablet,
                    false, false, false, false, false, height, null, thisPageNeedsActivity, resources, swimlaneLength,
                    showAll, true, false, block);
        } else {
            String title = block.getName();
            String name = block.type.name();
            boolean tablet = isTabletLayout();
            int height = resources.getDimensionPixelSize(R.dimen.card_height_home_swimlane);
            DetailTextProvider textProvider = AppUtil.isTabletResources(resources) ? detailTextProvider : null;
            presenter = CarouselRows.buildSwimlaneRow(height, LoaderRegistry.getInstance().getSwimlaneLength
                    (), thisPageNeedsActivity, resources, block, textProvider, new ShowAllPresenter(block, resources.getDimensionPixelSize(R.dimen
                            .card_height_home_swimlane), ImageUrlHelper.AspectRatio.Portrait_3_4, aRow.size() + " Titles"), title, name, aRow, tablet);
        }
        if (null != presenter && !presenter.isHidden()) {
            items.add(presenter);
        }
    }
}
