/*
 * Builds the card grid for the shared HomeFeeds.instance.thinTop feed. tryLoadData asks that feed
 * to load with playlistObserver attached. The observer then reloads the data, reports an error, or
 * records the failed request in items3. Later non-reload calls to tryLoadData check items3 and the
 * feed's pending state to decide whether loading is over. buildItems copies the feed's items and
 * turns up to 45 of them into GridPresenter cards, using getColumnCount columns. onCleared sets
 * cleared and removes the observer from HomeFeeds.instance.
 */
package app.browse;

import android.app.Activity;
import android.content.res.Resources;

import androidx.lifecycle.Observer;

import app.activation.ActivationRequest;
import app.activation.HomeFeeds;
import app.cards.CardPresenter;
import app.cards.SpacedCardPresenter;
import app.content.Content;
import app.content.ContentUtils;
import app.network.ErrorUtils;
import app.cards2.GridPresenter;

import com.android.volley.VolleyError;
import com.alroto.android.starzcommon.util.AppUtil;
import com.alroto.android.starzcommon.util.ui.LoadStateViewModel;
import com.alroto.android.starzcommon.util.ui.PresenterFactory;
import com.alroto.handheld.ui.view.CardViewEditMode_Land;
import com.alroto.handheld.ui.view.CardViewEditMode_Port;
import com.alroto.starzplay.android.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

public final class PlaylistGridFragment extends LoadStateViewModel {
    // Requests that ended in an error; tryLoadData stops waiting on these
    public final ArrayList<ActivationRequest> items3 = new ArrayList<>();

    /**
     * Receives load results for thinTop requests. A success only reloads the data; errors go down
     * one of three paths, checked in order.
     */
    public final Observer<ActivationRequest.ActivationResult> playlistObserver = new Observer<ActivationRequest.ActivationResult>() {
        @Override
        public final void onChanged(ActivationRequest.ActivationResult activationResult) {
            String tag = PlaylistGridFragment.this.logTag;
            Objects.toString(activationResult);
            VolleyError volleyError = activationResult.error;
            if (activationResult.isError()) {
                VolleyError error = activationResult.error;
                // A server rejection goes straight to onFatalError, before the request's data or
                // cache state is looked at.
                if (ErrorUtils.isServerRejected(error)) {
                    PlaylistGridFragment.this.onFatalError(error);
                    return;
                }
                ActivationRequest item = activationResult.request;
                // If the request already has data or was served from cache, the error is reported
                // through onLoadError. Otherwise the request goes into items3 and the data is
                // reloaded, so the next tryLoadData call can see the failure. Nothing checks for
                // duplicates, but contains only tests presence.
                if (item.hasData() || item.fromCache) {
                    PlaylistGridFragment.this.onLoadError(error);
                    return;
                } else {
                    PlaylistGridFragment.this.items3.add(item);
                    PlaylistGridFragment.this.reloadData();
                    return;
                }
            }
            if (activationResult.isSuccess()) {
                PlaylistGridFragment.this.reloadData();
            }
        }
    };

    /**
     * Every element must be a PresenterFactory and the list must not be empty, because the last
     * element is read with list.get(size - 1). Every CardPresenter gets cachedFlag set to FALSE
     * and pending set to true. Only the last one has its cardIndex raised, by 80 on tablets and
     * 320 otherwise.
     */
    @Override
    public final List filterItems(Resources resources, List list) {
        Iterator iterator = list.iterator();
        while (iterator.hasNext()) {
            PresenterFactory presenterFactory = (PresenterFactory) iterator.next();
            if (presenterFactory instanceof CardPresenter) {
                CardPresenter cardPresenter = (CardPresenter) presenterFactory;
                cardPresenter.cachedFlag = Boolean.FALSE;
                cardPresenter.pending = true;
            }
        }
        PresenterFactory lastItem = (PresenterFactory) list.get(list.size() - 1);
        if (lastItem instanceof CardPresenter) {
            ((CardPresenter) lastItem).cardIndex += AppUtil.isTabletResources(resources) ? 80 : 320;
        }
        return list;
    }

    /**
     * Uses 3 columns on tablets and 2 elsewhere. buildItems uses this count for the card height,
     * the spacing and each GridPresenter.
     */
    public final int getColumnCount(Resources resources) {
        return AppUtil.isTabletResources(resources) ? 3 : 2;
    }

    @Override
    public final void onCleared() {
        this.cleared = true;
        HomeFeeds.instance.removeObserver(this.playlistObserver);
    }

    // Returns true while the feed is still loading
    @Override
    public final boolean tryLoadData(boolean reload, boolean forced) {
        // With reload set, a load is requested and the method reports loading. Otherwise it
        // returns false once thinTop has failed without data or is no longer pending, and true
        // while it is still pending.
        if (reload) {
            HomeFeeds.instance.thinTop.requestLoad(this.playlistObserver, null, false, null);
        } else if (this.items3.contains(HomeFeeds.instance.thinTop) || !HomeFeeds.instance.thinTop.isPending()) {
            return false;
        }
        return true;
    }

    @Override
    public final List<PresenterFactory> buildItems(Activity activity, Resources resources, boolean keepState) {
        ArrayList cards = new ArrayList();
        // Works on a copy of the feed's items, so the loop reads a fixed list.
        ArrayList feedItems = new ArrayList((Collection) HomeFeeds.instance.thinTop.getItems());
        int gridMargin = resources.getDimensionPixelSize(R.dimen.playlist_grid_margin);
        int halfMargin = gridMargin / 2;
        // On phones the height comes from the screen width minus two default margins and the gaps
        // between columns. That width is divided by the column count, using integer division, and
        // then by 0.75. Example: width 1080, default margin 48, grid margin 24, 2 columns gives
        // 1080-96-24 = 960, then 480 per column, then a height of 640.
        int cardHeight = AppUtil.isTabletResources(resources) ? SpacedCardPresenter.computeCardHeight(gridMargin, activity, resources.getDimensionPixelSize(R.dimen.default_margin), resources.getDimensionPixelSize(R.dimen.default_margin), getColumnCount(resources)) : (int) ((((AppUtil.getScreenSize(activity).x - resources.getDimensionPixelSize(R.dimen.default_margin)) - resources.getDimensionPixelSize(R.dimen.default_margin)) - ((getColumnCount(resources) - 1) * gridMargin)) / getColumnCount(resources) / 0.75f);
        int spacing = SpacedCardPresenter.computeSpacing(gridMargin, activity, resources.getDimensionPixelSize(R.dimen.default_margin), resources.getDimensionPixelSize(R.dimen.default_margin), getColumnCount(resources));
        int position = 0;
        // Stops once 45 cards have been added. position counts only the cards that were added, so
        // the numbers run 1, 2, 3… with no gaps where items were skipped.
        for (int i = 0; i < feedItems.size() && position < 45; i++) {
            Content content = (Content) feedItems.get(i);
            if (content != null) {
                ContentUtils.toContent(content);
                if (!ContentUtils.isMoviePlexBlocked(activity)) {
                    position++;
                    // Tablet contexts get the landscape edit-mode card view and other contexts get
                    // the portrait one. The sixth argument is true only when the context is not a
                    // tablet.
                    cards.add(new GridPresenter(content, null, resources, AppUtil.isTabletContext(activity) ? CardViewEditMode_Land.class : CardViewEditMode_Port.class, cardHeight, !AppUtil.isTabletContext(activity), position, getColumnCount(resources), spacing, halfMargin, false));
                }
            }
        }
        return cards;
    }
}
