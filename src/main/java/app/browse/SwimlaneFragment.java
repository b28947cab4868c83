/*
 * Loads one Artist, the one held in pendingPlaylist, and shows its contents. A tryLoadData call
 * with reload set enqueues an ArtistRequest on RequestQueueManager. loadCallback stores the first
 * result in playlist and calls reloadData. buildItems then reads playlist: on phones it produces a
 * label followed by grid cards, and on tablets it produces a single swimlane row whose card text
 * comes from labelFormatter. Until playlist is set, buildItems returns an empty list and
 * tryLoadData reports that loading is still going on.
 */
package app.browse;

import android.app.Activity;
import android.content.res.Resources;

import com.android.volley.VolleyError;
import com.alroto.android.starzcommon.thread.ApiRequest;
import com.alroto.android.starzcommon.thread.ResponseCallback;
import com.alroto.android.starzcommon.util.AppUtil;
import com.alroto.android.starzcommon.util.ui.LoadStateViewModel;
import com.alroto.android.starzcommon.util.ui.PresenterFactory;
import com.alroto.handheld.ui.view.CardView_Land;
import com.alroto.handheld.ui.view.CardView_Port;
import com.alroto.starzplay.android.R;

import app.cards.CardRowPresenter;
import app.cards.SpacedCardPresenter;
import app.cards2.CarouselRows;
import app.cards2.GridPresenter;
import app.cards2.LabelItem;
import app.content.Artist;
import app.content.ArtistCredit;
import app.content.Content;
import app.content.ContentUtils;
import app.content2.ArtistRequest;
import app.network2.RequestQueueManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public final class SwimlaneFragment extends LoadStateViewModel {
    /**
     * Passed to buildSwimlaneRow, so it only shapes the card text of the tablet row.
     */
    public final TitleFormatter labelFormatter = new TitleFormatter();
    /**
     * The Artist whose key is requested. It must be non-null before tryLoadData(true, …) will
     * start a load.
     */
    public Artist pendingPlaylist;
    /**
     * Holds the loaded result. It stays null until a success delivers a non-empty list.
     */
    public Artist playlist;

    public final ResponseCallback loadCallback = new ResponseCallback() {
        @Override
        public final void onError(VolleyError volleyError, ApiRequest.RequestParams requestParams) {
            String logTag = SwimlaneFragment.this.logTag;
            Objects.toString(volleyError);
            SwimlaneFragment.this.onLoadError(volleyError);
        }

        @Override
        public final boolean isValid(boolean mayContainStaleValues) {
            // Once the view model has been cleared, the callback reports itself as no longer
            // valid.
            return !SwimlaneFragment.this.cleared;
        }

        @Override
        public final void onSuccess(Object result, ApiRequest.RequestParams requestParams) {
            List list = (List) result;
            // A null or empty result leaves playlist as it was and skips the reload. If nothing
            // had loaded before, tryLoadData keeps returning true.
            if (list == null || list.size() <= 0) {
                return;
            }
            // Only the first Artist in the result is used.
            SwimlaneFragment.this.playlist = (Artist) list.get(0);
            SwimlaneFragment.this.reloadData();
        }

        @Override
        public final void onParsed(Object result, boolean fromCache, ApiRequest.RequestParams requestParams) {
            List list = (List) result;
        }
    };

    @Override
    public final Boolean getForcedRefresh() {
        return false;
    }

    @Override
    public final boolean tryLoadData(boolean reload, boolean forced) {
        // Each call with reload set and a pending Artist enqueues a new request and reports
        // loading. Any other call reports loading only while playlist is still null.
        if (this.pendingPlaylist != null && reload) {
            ArtistRequest.ArtistKey artistKey = new ArtistRequest.ArtistKey(this.pendingPlaylist);
            ArtistRequest artistRequest = new ArtistRequest(AppUtil.appContext, this.loadCallback, artistKey);
            RequestQueueManager.instance.enqueue(artistRequest);
            return true;
        }
        return this.playlist == null;
    }

    @Override
    public final List<PresenterFactory> buildItems(Activity activity, Resources resources, boolean keepState) {
        ArrayList items = new ArrayList();
        Artist artist = this.playlist;
        if (artist == null) {
            return items;
        }
        ArrayList<ArtistCredit> contentList;
        // Copies the contents while holding the list's monitor, so the loop below works on a fixed
        // list.
        synchronized (artist.contents) {
            contentList = new ArrayList<>(artist.contents);
        }
        ArrayList contents = new ArrayList();
        for (ArtistCredit credit : contentList) {
            // Each credit's second part is cast to Content. A null part passes through here and is
            // skipped later, in the phone loop.
            contents.add((Content) credit.parts[1]);
        }
        if (!AppUtil.isTabletResources(resources)) {
            items.add(new LabelItem(activity.getString(R.string.available_on_brand, activity.getString(com.leanplum.fcm.R.string.app_name)), resources.getDimensionPixelSize(R.dimen.label_margin), null));
            int gridMargin = resources.getDimensionPixelSize(R.dimen.playlist_grid_margin);
            int halfMargin = gridMargin / 2;
            // Inside this branch isTabletResources is false, so columnCount is 2 and cardHeight
            // comes from the screen-width formula. Example: width 720, default margin 32, grid
            // margin 16 gives 720-64-16 = 640, then 320 per column, then a height of 426.
            int columnCount = AppUtil.isTabletResources(resources) ? 3 : 2;
            int cardHeight = AppUtil.isTabletResources(resources) ? SpacedCardPresenter.computeCardHeight(gridMargin, activity, resources.getDimensionPixelSize(R.dimen.default_margin), resources.getDimensionPixelSize(R.dimen.default_margin), columnCount) : (int) ((((AppUtil.getScreenSize(activity).x - resources.getDimensionPixelSize(R.dimen.default_margin)) - resources.getDimensionPixelSize(R.dimen.default_margin)) - ((columnCount - 1) * gridMargin)) / columnCount / 0.75f);
            int spacing = SpacedCardPresenter.computeSpacing(gridMargin, activity, resources.getDimensionPixelSize(R.dimen.default_margin), resources.getDimensionPixelSize(R.dimen.default_margin), columnCount);
            int position = 0;
            // Unlike the playlist grid, this loop has no limit on the number of cards. position
            // still counts only the cards that were added.
            for (int i = 0; i < contents.size(); i++) {
                Content content = (Content) contents.get(i);
                if (content != null) {
                    ContentUtils.toContent(content);
                    if (!ContentUtils.isMoviePlexBlocked(activity)) {
                        position++;
                        items.add(new GridPresenter(content, null, resources, AppUtil.isTabletResources(resources) ? CardView_Land.class : CardView_Port.class, cardHeight, !AppUtil.isTabletResources(resources), position, columnCount, spacing, halfMargin, false));
                    }
                }
            }
        } else {
            // On tablets all contents go into one row of height browse_swimlane_height, under the
            // same "available on" label. If buildSwimlaneRow returns null, nothing is added and
            // the list stays empty.
            int rowHeight = resources.getDimensionPixelSize(R.dimen.browse_swimlane_height);
            CardRowPresenter row = CarouselRows.buildSwimlaneRow(rowHeight, -1, activity, resources, null, this.labelFormatter, null, activity.getString(R.string.available_on_brand, activity.getString(com.leanplum.fcm.R.string.app_name)), "hintRow", contents, false);
            if (row != null) {
                items.add(row);
            }
        }
        return items;
    }

    /**
     * Grid columns as buildItems lays the cards out: 3 on tablets, 2 on phones.
     */
    public final int getDesiredColumns(Resources resources) {
        return AppUtil.isTabletResources(resources) ? 3 : 2;
    }
}
