/*
 * Drives loading of a content detail page. The first call to tryLoadData starts loads of user and
 * home-feed data sources, all with updateListener. Later calls check whether any of those sources
 * still needs a refresh, and if none does, start up to four network requests: detail, episodes,
 * more-like recommendations and history. Each request is held in a field while in flight, and its
 * callback clears the field, then calls reloadData or moves the state machine. Failure flags stop
 * a failed request from being reissued until a pass finds nothing loading and resets them.
 * onCleared sets cleared, removes updateListener and cancels the detail, history and more-like
 * requests.
 */
package com.alroto.android.starzcommon.util.ui;

import android.text.format.DateUtils;

import com.android.volley.VolleyError;

import com.alroto.android.starzcommon.thread.ApiRequest;
import com.alroto.android.starzcommon.thread.ResponseCallback;
import com.alroto.android.starzcommon.util.AppUtil;

import app.activation.ActivationRequest;
import app.activation.AuthManager;
import app.activation.HomeFeeds;
import app.activation.UserDataManager;
import app.content.BaseModel;
import app.content.Content;
import app.content.RecommendedCarousel;
import app.content2.ContentRequest;
import app.content2.RecommenderRequest;
import app.media.Track2;
import app.network.ErrorUtils;
import app.network2.RequestQueueManager;
import app.request.HistoryRequest;

import types.ContentType;


import androidx.lifecycle.Observer;

import java.util.ArrayList;
import java.util.List;

public abstract class DetailPresenter extends LoadStateViewModel {
    /**
     * Must be set before tryLoadData, getForcedRefresh or loadEpisodes run, since they read it
     * without a null check.
     */
    public Content content;

    /**
     * tryLoadData removes this from the queue on its first call. While it is null, later passes
     * subscribe updateListener to the queue directly; when it is non-null, it is swapped for
     * updateListener only if a reload is needed.
     */
    public Observer<ActivationRequest.ActivationResult> observer = null;

    // true for non-playable content, otherwise only when the local record is at most ten minutes old
    public static boolean isStale(Content cnt) {
        // Content with no type skips this shortcut and is judged by its local record alone.
        if ((cnt != null) && (cnt.contentType != null) && !cnt.contentType.playable)
            return true;

        // With no local record the result is false.
        return (cnt.getLocalRecord() != null) && cnt.getLocalRecord().isFreshWithin(10 * DateUtils.MINUTE_IN_MILLIS);
    }

    /**
     * Each request field is non-null only while that request is in flight, and its callback sets
     * it back to null. tryLoadData counts a non-null field as still loading instead of starting a
     * duplicate.
     */
    public ContentRequest detailRequest = null;
    public ContentRequest episodeRequest = null;
    public HistoryRequest detailInfoRequest = null;
    public RecommenderRequest moreLikeRequest = null;

    /**
     * A set flag stops the matching request from being reissued; tryLoadData clears all four
     * together once a pass has nothing loading.
     */
    public boolean detailInfoFailed = false;
    public boolean moreLikeFailed = false;
    public boolean detailFailed = false;
    public boolean episodesFailed = false;

    /**
     * Sources in this list count as observed, so tryLoadData skips their needsRefresh check; the
     * list is cleared when a pass needs no reload.
     */
    public final ArrayList<ActivationRequest> pendingItems = new ArrayList<>();

    // An R8 merged observer (UpdateListener, selector 1) whose body was lost; every other
    // callback here ends in reloadData, so feed results do the same.
    public final Observer<ActivationRequest.ActivationResult> updateListener = result -> reloadData();

    /**
     * Like the other callbacks here, it reports itself invalid once onCleared has set cleared.
     */
    public final ResponseCallback detailCallback = new ResponseCallback() {

        @Override
        public boolean isValid(boolean stale) {
            return !cleared;
        }

        @Override
        public void onParsed(Object response, boolean cached, ApiRequest.RequestParams params) {
            List<Content> items = (List<Content>)response;

            // Cleared before loadEpisodes and reloadData so the next pass no longer counts the
            // detail request as loading.
            detailRequest = null;

            // With preRefresh true the episodes go through ContentRequest.loadContent and an
            // EpisodeListCallback, not episodeRequest, so this call does not mark episodes as in
            // flight.
            loadEpisodes(true);

            reloadData();
        }

        @Override
        public void onSuccess(Object response, ApiRequest.RequestParams params) {
            List<Content> items = (List<Content>)response;
        }

        @Override
        public void onError(VolleyError error, ApiRequest.RequestParams params) {

            // The failure is recorded only when content.isStale() is false. Otherwise detailFailed
            // stays false, so a later pass may issue the request again, and the state machine
            // moves straight to populatePresentersState.
            detailFailed = !content.isStale();

            detailRequest = null;

            if (detailFailed) {
                reloadData();
            } else {
                stateMachine.transitionTo(null, stateMachine.populatePresentersState, false);
            }
        }

    };

    public final ResponseCallback seasonCallback = new ResponseCallback() {

        @Override
        public boolean isValid(boolean stale) {
            return !cleared;
        }

        @Override
        public void onParsed(Object response, boolean cached, ApiRequest.RequestParams params) {
            List<Content> items = (List<Content>)response;

            // Merges the fetched episodes into the content's season list, the same list
            // loadEpisodes took its categories from, before dropping the request.
            Track2.refreshLists(items, content.getCredits());

            episodeRequest = null;

            reloadData();
        }

        @Override
        public void onSuccess(Object response, ApiRequest.RequestParams params) {
            List<Content> items = (List<Content>)response;
        }

        @Override
        public void onError(VolleyError error, ApiRequest.RequestParams params) {

            // Set before reloadData so the following pass neither reissues the episode request nor
            // counts it as loading.
            episodesFailed = true;

            episodeRequest = null;

            reloadData();
        }

    };

    /**
     * Returns true when it enqueues or starts a request. With a request already pending or a
     * failure recorded, it returns true only for a call with preRefresh false and no failure.
     * Example: episodeRequest set, episodesFailed false and preRefresh false gives true; the same
     * with preRefresh true gives false.
     */
    public final boolean loadEpisodes(boolean preRefresh) {
        if (episodesFailed || episodeRequest != null) {
            return !preRefresh && !episodesFailed;
        }

        ArrayList<Track2> items = content.getCredits();
        // No seasons means nothing to fetch, and false tells the caller nothing is loading.
        if (items.isEmpty()) {
            return false;
        }

        ContentRequest.QueryParams seasonParams = new ContentRequest.QueryParams();

        ContentType ct = content.contentType;
        for (Track2 season : items) {

            // Seasons without items for this content type are left out; if none remain, the check
            // below returns false.
            if (!season.hasItems(ct))
                continue;

            seasonParams.addParam(ContentRequest.QueryKey.categoryKey, season, false);
        }

        if (!seasonParams.hasValues(ContentRequest.QueryKey.categoryKey)) {
            return false;
        }

        seasonParams.addParam(ContentRequest.QueryKey.includesKey, Content.ContentField.Category, false);
        seasonParams.addParam(ContentRequest.QueryKey.includesKey, Content.ContentField.StuntCategory, false);
        seasonParams.addParam(ContentRequest.QueryKey.includesKey, Content.ContentField.ID, false);

        seasonParams.setLanguage();

        // The preRefresh path runs an untracked load whose EpisodeListCallback merges into the
        // same season list. The other path stores episodeRequest so that seasonCallback and later
        // passes see it.
        if (preRefresh) {
            ContentRequest.loadContent(seasonParams, AppUtil.appContext, new EpisodeListCallback(items));
        } else {
            episodeRequest = new ContentRequest(AppUtil.appContext, seasonCallback, seasonParams);
            RequestQueueManager.instance.enqueue(episodeRequest);
        }

        return true;
    }

    public final ResponseCallback moreLikeCallback = new ResponseCallback() {

        @Override
        public boolean isValid(boolean stale) {
            return !cleared;
        }

        @Override
        public void onParsed(Object response, boolean cached, ApiRequest.RequestParams params) {
            List<Content> items = (List<Content>)response;

            // The response itself is not read; the next tryLoadData pass decides from the
            // more-like model's isWithinDuration whether to fetch again.
            moreLikeRequest = null;

            reloadData();
        }

        @Override
        public void onSuccess(Object response, ApiRequest.RequestParams params) {
            List<Content> items = (List<Content>)response;
        }

        @Override
        public void onError(VolleyError error, ApiRequest.RequestParams params) {

            moreLikeRequest = null;

            // Blocks the more-like request until a pass with nothing loading resets the flag.
            moreLikeFailed = true;
            reloadData();
        }

    };

    public final ResponseCallback detailInfoCallback = new ResponseCallback() {

        @Override
        public boolean isValid(boolean stale) {
            return !cleared;
        }

        @Override
        public void onParsed(Object response, boolean cached, ApiRequest.RequestParams params) {
            List<Content> items = (List<Content>)response;

            // The type comes from the request's params, not from content, so the check follows the
            // item the request was made for.
            ContentType ct = ((HistoryRequest.HistoryRequestParams)params).content.contentType;
            // For either series type, historyMiv on the user data manager is disabled.
            if ((ct == ContentType.SeriesSeasoned) || (ct == ContentType.Series)) {
                UserDataManager.getInstance().historyMiv.setEnabled(false);
            }

            detailInfoRequest = null;

            // In loadingState, entered from tryLoadData when this was the only pending request
            // while items are shown, the state moves to specialRefreshNeededState instead of
            // reloading; a page not built yet reloads.
            if (stateMachine.getState() == stateMachine.loadingState && !isItemsEmpty()) {
                stateMachine.transitionTo(null, stateMachine.specialRefreshNeededState, false);
            } else {
                reloadData();
            }
        }

        @Override
        public void onSuccess(Object response, ApiRequest.RequestParams params) {
            List<Content> items = (List<Content>)response;
        }

        @Override
        public void onError(VolleyError error, ApiRequest.RequestParams params) {

            detailInfoRequest = null;

            // Set before branching so the history request is not reissued, whether or not the
            // error is fatal.
            detailInfoFailed = true;
            // A server rejection goes to onFatalError; any other error follows the same state
            // handling as a successful response.
            if (ErrorUtils.isServerRejected(error)) {
                onFatalError(error);
            } else {

                if (stateMachine.getState() == stateMachine.loadingState && !isItemsEmpty()) {
                    stateMachine.transitionTo(null, stateMachine.specialRefreshNeededState, false);
                } else {
                    reloadData();
                }
            }
        }

    };

    /**
     * Membership uses the list's equals-based contains, so duplicates in pendingItems change
     * nothing here.
     */
    public final boolean isObserved(ActivationRequest pendingRequest) {
        return pendingItems.contains(pendingRequest);
    }

    @Override
    public final void onCleared() {
        // Set first so that every callback's isValid turns false.
        cleared = true;

        // updateListener is the listener tryLoadData passed to the data-source loads, so both
        // managers drop it here.
        UserDataManager.getInstance().removeObserver(updateListener);

        HomeFeeds.instance.removeObserver(updateListener);

        // A null field means that request is not in flight and there is nothing to cancel.
        if (detailRequest != null) {
            detailRequest.cancel();
        }

        if (detailInfoRequest != null) {
            detailInfoRequest.cancel();
        }

        if (moreLikeRequest != null) {
            moreLikeRequest.cancel();
        }

    }

    @Override
    public final Boolean getForcedRefresh() {
        boolean refreshViaNetwork = false;
        // Decides only while neither the detail nor the history request is pending; otherwise it
        // returns false. It returns true when the content or its parent has outlived its duration,
        // when the parent record is missing, or when a signed-in user has content or parent that
        // isStale rejects. These are the conditions tryLoadData uses to start the detail and
        // history requests.
        if ((detailRequest == null) && (detailInfoRequest == null)) {
            refreshViaNetwork = !content.isWithinDuration()
                    || ((content.parentId != null) && ((content.getParent() == null) || !content.getParent().isWithinDuration()))
                    || (AuthManager.getInstance().isAuthenticated() && (!isStale(content) || ((content.getParent() != null) && !isStale(content.getParent()))));
        }

        return refreshViaNetwork;
    }

    @Override
    public final boolean tryLoadData(boolean first, boolean force) {
        boolean needsReload = false;

        // The first call only starts data-source loads and returns true, so the network requests
        // below begin on a later call.
        if (first) {
            if (observer != null) {
                UserDataManager.getInstance().queue.removeObserver(observer);
                observer = null;
            }

            // Account info, screensaver recommender and account details load for every type; the
            // queue, movies block and user recommendation loads depend on the content type.
            UserDataManager.getInstance().info.load(updateListener, null, false, null);
            HomeFeeds.instance.screenSaverRecommender.load(updateListener, null, false, null);
            UserDataManager.getInstance().accountDetails.load(updateListener, null, false, null);

            if ((content.contentType == ContentType.Movie)
                    || (content.contentType == ContentType.SeriesSeasoned)
                    || (content.contentType == ContentType.Series)) {
                UserDataManager.getInstance().queue.load(updateListener, null, false, null);
            }

            if (content.contentType == ContentType.Movie) {
                HomeFeeds.instance.moviesBlock.load(updateListener, null, false, null);
            }

            // User recommendation is skipped on TV devices, both here and in the refresh check
            // below.
            if (((content.contentType == ContentType.SeriesSeasoned) || (content.contentType == ContentType.Series)) && !AppUtil.isTvDevice) {
                HomeFeeds.instance.userRecommendation.load(updateListener, null, false, null);
            }

            return true;
        } else {
            // Later calls flag a reload for any unobserved source that reports needsRefresh; the
            // trailing || needsReload on the following lines only keeps an earlier true.
            needsReload |= !isObserved(UserDataManager.getInstance().info) && UserDataManager.getInstance().info.needsRefresh();
            needsReload |= !isObserved(HomeFeeds.instance.screenSaverRecommender) && HomeFeeds.instance.screenSaverRecommender.needsRefresh() || needsReload;
            needsReload |= !isObserved(UserDataManager.getInstance().accountDetails) && UserDataManager.getInstance().accountDetails.needsRefresh() || needsReload;
            if (content.contentType == ContentType.Movie) {
                needsReload |= !isObserved(HomeFeeds.instance.moviesBlock) && HomeFeeds.instance.moviesBlock.needsRefresh() || needsReload;
            }

            if (((content.contentType == ContentType.SeriesSeasoned) || (content.contentType == ContentType.Series)) && !AppUtil.isTvDevice) {
                needsReload |= !isObserved(HomeFeeds.instance.userRecommendation) && HomeFeeds.instance.userRecommendation.needsRefresh() || needsReload;
            }

        }

        if ((content.contentType == ContentType.Movie)
                || (content.contentType == ContentType.SeriesSeasoned)
                || (content.contentType == ContentType.Series)) {

            if (observer == null) {
                UserDataManager.getInstance().queue.observe(updateListener);
            } else if (needsReload) {
                UserDataManager.getInstance().queue.removeObserver(observer);
                UserDataManager.getInstance().queue.observe(updateListener);
            }

            needsReload |= !isObserved(UserDataManager.getInstance().queue) && UserDataManager.getInstance().queue.needsRefresh();
        }

        // Network requests start only when no data source needs a refresh. Each branch sets
        // loading when its request is already pending or has just been started.
        if (!needsReload) {
            boolean loading = false;

            if (detailRequest == null) {
                // A recorded failure stops the detail request from being reissued.
                if (detailFailed) {
                    loading = false;
                } else if (!content.isWithinDuration() || (content.parentId != null) && ((content.getParent() == null) || !content.getParent().isWithinDuration())) {
                    if (detailRequest != null) {
                        loading = true;
                    } else {
                        // The parent's id is used when present, otherwise the content's own; the
                        // id string is parsed as a long.
                        ContentRequest.QueryParams params = ContentRequest.withDefaults(new ContentRequest.QueryParams());
                        params.addParam(ContentRequest.QueryKey.idKey, Long.parseLong(content.parentId != null ? content.parentId : content.id), false);
                        params.addParam(ContentRequest.QueryKey.includesKey, Content.ContentField.StuntCategory, false);

                        detailRequest = new ContentRequest(AppUtil.appContext, detailCallback, params);
                        RequestQueueManager.instance.enqueue(detailRequest);
                        loading = true;
                    }
                } else {
                    loading = false;
                }
            } else {
                loading = true;
            }

            if (episodeRequest == null) {

                if (!episodesFailed) {
                    // loadEpisodes(false) returns true when it enqueues episodeRequest.
                    loading |= loadEpisodes(false) || loading;
                }
            } else {
                loading = true;
            }

            if (moreLikeRequest == null) {
                // The more-like model is fetched again only when it has outlived its duration and
                // no failure was recorded.
                BaseModel bm = RecommendedCarousel.RecommendationType.MoreLike.getOrCreate(content, null);
                if (!moreLikeFailed && !bm.isWithinDuration()) {
                    if (moreLikeRequest != null) {
                        loading = true;
                    } else {
                        RecommenderRequest.RecommenderParams params = new RecommenderRequest.RecommenderParams(RecommendedCarousel.RecommendationType.MoreLike, content, null);

                        moreLikeRequest = new RecommenderRequest(AppUtil.appContext, moreLikeCallback, params);
                        RequestQueueManager.instance.enqueue(moreLikeRequest);

                        loading = true;
                    }
                }

            } else {
                loading = true;
            }

            if (detailInfoRequest == null) {
                // History loads only for a signed-in user, and only when isStale rejects the
                // content or its parent.
                if (!detailInfoFailed && AuthManager.getInstance().isAuthenticated() && (!isStale(content) || ((content.getParent() != null) && !isStale(content.getParent())))) {
                    detailInfoRequest = new HistoryRequest(AppUtil.appContext, detailInfoCallback, new HistoryRequest.HistoryRequestParams(null, content, false, 2));
                    RequestQueueManager.instance.enqueue(detailInfoRequest);

                    // only this request is pending while items are shown: move to the loading state instead
                    if ((stateMachine.getState() == stateMachine.checkStaleDataState) && !loading && !isItemsEmpty()) {
                        stateMachine.goTo(stateMachine.loadingState);
                        // loading stays false, so this pass reports nothing to reload.
                        // detailInfoCallback later moves loadingState on to
                        // specialRefreshNeededState.
                        loading = false;
                    } else {
                        loading = true;
                    }
                }
            } else {
                loading = true;
            }

            // The pass reports a reload exactly when some request is pending or was just started.
            needsReload = loading;
        }

        // With nothing pending, every failure flag and pendingItems are reset, so the next pass
        // may retry requests that failed earlier.
        if (!needsReload) {
            moreLikeFailed = false;
            detailInfoFailed = false;
            detailFailed = false;
            episodesFailed = false;
            pendingItems.clear();
        }

        return needsReload;
    }

}
