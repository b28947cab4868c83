/*
 * Builds the rows of a title's detail page, with the layout chosen by content type. Series get a
 * season selector, the selected season's episodes, then more-like, extras and series info rows.
 * Movies get more-like, cast, extras and one swimlane per credit. Episodes get a swimlane for
 * their counterpart season, then cast. For series, buildItems also records where each kind of row
 * sits through the index fields, which hold only after the latest build.
 */
package app.browse;

import android.app.Activity;
import android.content.res.Resources;

import com.alroto.handheld.ui.view.RowView;
import com.alroto.handheld.util.ImageUtil;
import com.alroto.starzplay.android.R;

import com.alroto.android.starzcommon.util.AppUtil;
import com.alroto.android.starzcommon.util.ui.DetailPresenter;
import com.alroto.android.starzcommon.util.ui.PresenterFactory;

import app.cards.CardPresenter;
import app.cards.CardRowPresenter;
import app.cards2.CarouselRows;
import app.cards2.CastCrewRow;
import app.cards2.EpisodeCardPresenter;
import app.cards2.SeasonSelectRow;
import app.cards2.SeriesInfoRow;

import app.content.Content;
import app.content.RecommendedCarousel;

import app.media.Track2;

import types.ContentType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

public abstract class DetailRowsBase extends DetailPresenter {
    public CardRowPresenter moreLikeRow;
    /**
     * Positions in the last series build, -1 when absent: continueIndex is just after the season
     * selector, endIndex the last episode, selectedRowIndex the more-like row, firstRowIndex and
     * lastRowIndex the first and last other card rows, promoIndex the series info row.
     */
    public int continueIndex = -1, endIndex = -1, promoIndex = -1, firstRowIndex = -1, lastRowIndex = -1, selectedRowIndex = -1;

    /**
     * Text providers shared by the rows this instance builds: extras rows use the first, episode
     * swimlanes the second.
     */
    public final DetailCardTextCallbacks extrasCallbacks = new DetailCardTextCallbacks();
    public final EpisodeCardTextCallbacks episodeCallbacks = new EpisodeCardTextCallbacks();

    @Override
    public final boolean shouldShowLoading() {
        // The loading indicator is suppressed only for the two series types.
        return content.contentType != ContentType.SeriesSeasoned && content.contentType != ContentType.Series;
    }

    public final void addExtrasRows(Activity activity, Resources resources, ArrayList<PresenterFactory> items) {
        // A seasoned series yields one extras row per child season; any other content is treated
        // as its own single season.
        final List<Content> seasons = content.contentType == ContentType.SeriesSeasoned ? content.getChildren() : Arrays.asList(content);
        Collections.sort(seasons, Content.DEFAULT_ORDER);
        for (final Content season : seasons) {
            final ArrayList<Content> list = season.getRelatedItems();
            Collections.sort(list, Content.DEFAULT_ORDER);
            final String title = season.title + " " + resources.getString(R.string.extras);
            final String categoryName = "Detail-Extras-" + season.getName();
            final int cardHeight = resources.getDimensionPixelSize(R.dimen.card_height_details_extra);

            final CardRowPresenter row = CarouselRows.buildRow(
                    list,
                    null,
                    null,
                    title,
                    categoryName,
                    ImageUtil.ImageSpec.Extra,
                    null,
                    RowView.class,
                    false, false, false, false, false, false,
                    cardHeight,
                    extrasCallbacks,
                    activity,
                    resources, -1, null, true, false, null);
            // When buildRow returns null, that season adds no row.
            if (null != row) items.add(row);
        }
    }

    @Override
    public final List<PresenterFactory> buildItems(Activity activity, Resources resources, boolean forceRefresh) {
        final ArrayList<PresenterFactory> items = new ArrayList<>();

        // more like this
        {
            // Built once per call and kept in moreLikeRow so later steps can add it and recognise
            // it by identity; it stays null when there are no recommendations.
            final RecommendedCarousel moreLike = RecommendedCarousel.RecommendationType.MoreLike.getOrCreate(content, null);
            final List<Content> moreLikeList = moreLike == null ? Collections.<Content>emptyList() : moreLike.copyItems();
            moreLikeRow = moreLikeList.isEmpty() ? null : CarouselRows.buildRow(
                    moreLikeList,
                    null,
                    null,
                    resources.getString(R.string.others_watched),
                    "Detail_MoreLikeThis",
                    ImageUtil.ImageSpec.Swimlane,
                    null,
                    RowView.class,
                    false, false, false, false, false, false,
                    resources.getDimensionPixelSize(R.dimen.card_height_details_swimlane),
                    detailTextProvider,
                    activity,
                    resources, -1, null, true, false, null);
        }
        {
            // Series pages show no cast row, so cast is created only for other types.
            final CastCrewRow cast = content.contentType == ContentType.SeriesSeasoned || content.contentType == ContentType.Series ? null : new CastCrewRow(content);
            if (content.contentType == ContentType.SeriesSeasoned || content.contentType == ContentType.Series) {
                SeasonSelectRow seasonRow = null;
                // Locks the previous list and reuses its first entry when it is a season selector,
                // so the selected season carries over into a rebuild; otherwise a fresh selector
                // is made.
                synchronized (this.items) {
                    if (!this.items.isEmpty() && !forceRefresh || forceRefresh && !this.items.isEmpty()) {
                        final PresenterFactory temp = this.items.get(0);
                        if (temp instanceof SeasonSelectRow) seasonRow = (SeasonSelectRow) temp;
                    }
                    if (null == seasonRow) seasonRow = new SeasonSelectRow(content);
                }

                final Content series = seasonRow.series;
                final Content season = null == series ? null : series.findSeasonByIndex(seasonRow.selectedSeason, true);
                List<Content> seasonChildren = null != season ? season.getChildren() : null;
                // Falls back to an episode copy when the season's children are empty. If no season
                // is found or both lists are empty, neither the selector nor any episode card is
                // added. A season with no children but 8 episodes in the copy gives the selector
                // plus 8 cards.
                final boolean seasonValid = null != seasonChildren && (!seasonChildren.isEmpty() || !(seasonChildren = season.getChildrenCopy(ContentType.Episode)).isEmpty());
                if (seasonValid) {
                    items.add(seasonRow);
                    for (final Iterator<Content> it = seasonChildren.iterator(); it.hasNext(); ) {
                        final Content episode = it.next();
                        final CardPresenter card = new EpisodeCardPresenter(episode, resources, activity);
                        // Only the last episode card gets a 39 dp trailing gap.
                        if (!it.hasNext()) card.trailingGap = AppUtil.dpToPx(39.0F, resources);
                        items.add(card);
                    }
                } else {
                    Objects.toString(season);
                    if (seasonChildren != null) seasonChildren.size();
                }

                // After the episodes come more-like, extras per season, then series info; the
                // index scan below reads positions from this order.
                if (moreLikeRow != null && !moreLikeRow.isEmpty()) items.add(moreLikeRow);
                addExtrasRows(activity, resources, items);
                items.add(new SeriesInfoRow(content, activity, resources, detailTextProvider));

                promoIndex = selectedRowIndex = lastRowIndex = firstRowIndex = endIndex = continueIndex = -1;
                // Trace for [selector, ep, ep, ep, more-like, extras, info]: i=0 sets
                // continueIndex=1; i=4 sets endIndex=3 and selectedRowIndex=4; i=5 sets
                // firstRowIndex=5; i=6 sets lastRowIndex=5 and promoIndex=6. With no extras rows,
                // the item before info is more-like, so lastRowIndex stays -1.
                for (int i = 0; i < items.size(); i++) {
                    final PresenterFactory item = items.get(i);
                    final PresenterFactory lastItem = i > 0 ? items.get(i - 1) : null;

                    if (!(item instanceof EpisodeCardPresenter) && (lastItem instanceof EpisodeCardPresenter)) endIndex = i - 1;
                    // A run of card rows ending in the more-like row leaves lastRowIndex unset;
                    // the bound covers only other card rows.
                    if (!(item instanceof CardRowPresenter) && (lastItem instanceof CardRowPresenter) && lastItem != moreLikeRow) lastRowIndex = i - 1;
                    if (item instanceof SeasonSelectRow) continueIndex = i + 1;
                    else if (item instanceof CardRowPresenter) {
                        if (item == moreLikeRow) selectedRowIndex = i;
                        else if (firstRowIndex == -1) firstRowIndex = i;
                    } else if (item instanceof SeriesInfoRow) promoIndex = i;
                }
            } else if (content.contentType == ContentType.Movie) {
                if (moreLikeRow != null && !moreLikeRow.isEmpty()) items.add(moreLikeRow);
                if (null != cast) items.add(cast);
                addExtrasRows(activity, resources, items);
                for (Track2 track : (ArrayList<Track2>) content.getCredits()) {
                    // Each credit lists its movies: the current title is removed, the rest are
                    // sorted newest first, and a null row from buildSwimlaneRow is skipped.
                    final ArrayList<Content> like = track.getItemsFor(ContentType.Movie);
                    like.remove(content);
                    Collections.sort(like, Content.LATEST_FIRST);
                    final String title = track.name;
                    final String categoryName = "Detail-Swimlane-" + track.name;
                    final int cardHeight = resources.getDimensionPixelSize(R.dimen.card_height_details_swimlane);
                    final CardRowPresenter row = CarouselRows.buildSwimlaneRow(cardHeight, -1, activity, resources, null, null, null, title, categoryName, like, false);
                    if (null != row) items.add(row);
                }
            } else if (content.contentType == ContentType.Episode) {
                // For an episode the loop runs over a one-element list holding its counterpart,
                // which is used only if it is a Season.
                final List<Content> children = content.contentType == ContentType.Episode ? Arrays.asList(content.getCounterpart()) : content.getChildren();
                Collections.sort(children, Content.DEFAULT_ORDER);
                for (final Content season : children) {
                    if (null == season || season.contentType != ContentType.Season) continue;
                    List<Content> likeAdditional = season.getChildren();
                    // As with series, empty children fall back to an episode copy, and a season
                    // with neither is skipped.
                    if (likeAdditional.isEmpty() && (likeAdditional = season.getChildrenCopy(ContentType.Episode)).isEmpty()) continue;
                    Collections.sort(likeAdditional, Content.DEFAULT_ORDER);
                    final String title = season.title;
                    final String categoryName = "Detail-Swimlane-" + season.getName();
                    final int cardHeight = resources.getDimensionPixelSize(R.dimen.card_height_details_swimlane);
                    final CardRowPresenter similarRow = CarouselRows.buildRow(
                            likeAdditional,
                            null,
                            null,
                            title,
                            categoryName,
                            ImageUtil.ImageSpec.Swimlane,
                            null,
                            RowView.class,
                            false, false, true, false, false, false,
                            cardHeight,
                            episodeCallbacks,
                            activity,
                            resources, -1, null, true, false, null);
                    // The row uses the episode text callbacks and is added only when it holds
                    // cards.
                    if (null != similarRow && !similarRow.isEmpty()) items.add(similarRow);

                }
                // Cast follows the season swimlanes. Any type other than series, movie or episode
                // gets an empty list, though moreLikeRow is still assigned.
                if (null != cast) items.add(cast);
            }
        }

        items.size();

        return items;
    }
}
