/*
 * Drives a page's loading from shared request objects in HomeFeeds and UserDataManager.
 * tryLoadData starts or observes only the requests needed by the content blocks found on the
 * current page, and every result arrives at responseObserver. That observer ends the page on
 * server rejection and reports other failures. It can also mark a failed request as pending and
 * ask for a reload, so later tryLoadData passes ignore that request's loading state. A separate
 * taskCallback fills resultItems from a content query, and onCleared detaches the observer and
 * cancels the query.
 */
package com.alroto.android.starzcommon.util.ui;

import android.widget.Toast;

import androidx.lifecycle.Observer;

import com.android.volley.VolleyError;
import com.alroto.android.starzcommon.thread.ApiRequest;
import com.alroto.android.starzcommon.thread.ResponseCallback;
import com.alroto.android.starzcommon.util.AppUtil;

import app.activation.ActivationRequest;
import app.activation.HomeFeeds;
import app.activation.UserDataManager;
import app.content.Content;
import app.content.ContentBlock;
import types.ContentType;
import app.network.ErrorUtils;
import app.imageloading.PreferencesHelper;
import app.content2.ContentRequest;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Loads the content blocks of a page together with the user data those blocks depend on.
 */
public abstract class ContentPageFragment extends LoadStateViewModel {

    /**
     * When non-null, a reset unobserves them from continueWatching and queue; a non-reset pass
     * treats a non-null value as an existing subscription to swap while loading.
     */
    public Observer<ActivationRequest.ActivationResult> primaryLiveData = null, secondaryLiveData = null;
    public ContentRequest query = null;

    /**
     * Cleared and refilled inside onParsed while holding this list's own monitor.
     */
    public final ArrayList resultItems = new ArrayList();
    /**
     * Requests whose failure responseObserver set aside. isPending makes tryLoadData skip their
     * loading state, and the list is emptied once nothing is loading. Being a list, it can hold
     * the same request more than once.
     */
    public final ArrayList pendingItems = new ArrayList();

    /**
     * Becomes true after the first successful result that is neither in progress nor cached, and
     * stays true until onBeforeLoad resets it.
     */
    public boolean loadComplete = false;

    public abstract String getPageKey();

    public ContentBlock getCurrentPage() {
        // Looked up by page key on every call; a null result means no blocks are found.
        return ContentBlock.BlockType.Page.findByKey(getPageKey());
    }

    public final boolean isPending(ActivationRequest request) {
        return pendingItems.contains(request);
    }

    @Override
    public final boolean canLoadMore() {
        // More can load only while the state machine is idle and no final result has arrived.
        return stateMachine.getState() == stateMachine.idleState && !loadComplete;
    }

    @Override
    public final void onBeforeLoad() {
        loadComplete = false;
    }

    public final boolean isSearchScreen() {
        String pageKey = getPageKey();
        // Exact, case-sensitive match against three fixed keys.
        return "search".equals(pageKey) ||
                "browse".equals(pageKey) ||
                "search results".equals(pageKey);
    }

    @Override
    public boolean tryLoadData(boolean reset, boolean reload) {
        // Every request reports to this same observer, which onCleared later removes from both
        // managers.
        final Observer dataObserver = responseObserver;
        final HomeFeeds homeFeeds = HomeFeeds.instance;
        // A reset drops the continueWatching and queue subscriptions and starts only the two base
        // requests, thinTop and info. It always reports loading, and the block-specific requests
        // are added on a later non-reset pass.
        if (reset) {
            if (primaryLiveData != null) {
                UserDataManager.getInstance().continueWatching.unobserve(primaryLiveData);
                primaryLiveData = null;
            }
            if (secondaryLiveData != null) {
                UserDataManager.getInstance().queue.unobserve(secondaryLiveData);
                secondaryLiveData = null;
            }
            homeFeeds.thinTop.load(dataObserver, null, false, null);
            UserDataManager.getInstance().info.load(dataObserver, null, false, null);

            return true;
        }

        // true while a request this page depends on is still loading
        boolean loading = (!isPending(homeFeeds.thinTop) && homeFeeds.thinTop.isLoading()) || reload;
        // A request marked pending is skipped, so a request that failed and was set aside does not
        // keep the page loading.
        loading = (!isPending(UserDataManager.getInstance().info) && UserDataManager.getInstance().info.isLoading()) || loading;

        // Block-specific requests are considered only when neither base request is loading and no
        // reload is forced.
        if (!loading) {

            // findItemOfType gives null unless exactly one block of that type exists, so a page
            // with two Playlist blocks observes no queue.
            final ContentBlock rowCW = findItemOfType(ContentBlock.BlockType.ContinueWatching);
            final ContentBlock rowPL = findItemOfType(ContentBlock.BlockType.Playlist);
            final ContentBlock rowRC = findItemOfType(ContentBlock.BlockType.Recommended);
            final ContentBlock rowGD = findItemOfType(ContentBlock.BlockType.RecommendedGrid);
            final List<ContentBlock> rowsPV = collectItemsOfType(ContentBlock.BlockType.Preview);
            final ContentBlock rowPZ = findItemOfType(ContentBlock.BlockType.Personalized);

            ContentBlock rowRR = null;

            // The recommender row is the first Preview block whose populator equals "recommender",
            // ignoring case.
            for (ContentBlock row : rowsPV) {
                if ("recommender".equalsIgnoreCase(row.populator)) {
                    rowRR = row;
                    break;
                }
            }
            boolean useRecommender = rowPZ != null || rowRR != null;

            // Union of the content types of the personalized and recommender rows, used to decide
            // whether season data is needed.
            Set<ContentType> cts = new HashSet<>();
            if (rowPZ != null) {
                cts.addAll(rowPZ.contentTypes);
            }
            if (rowRR != null) {
                cts.addAll(rowRR.contentTypes);
            }

            // A request that is already running is not observed again. Each observed request folds
            // its loading state into loading unless it is pending.
            if ((rowRC != null || rowGD != null) && !homeFeeds.userRecommendation.isRunning()) {
                homeFeeds.userRecommendation.observe(dataObserver);
                loading = (!isPending(homeFeeds.userRecommendation) && homeFeeds.userRecommendation.isLoading()) || loading;
            }

            if (useRecommender && !homeFeeds.homeRecommender.isRunning()) {
                // Season data is loaded too when the recommended content includes episodes or
                // seasoned series.
                if (cts.contains(ContentType.Episode) ||
                        cts.contains(ContentType.SeriesSeasoned)) {
                    homeFeeds.thinSeason.observe(dataObserver);
                    loading = (!isPending(homeFeeds.thinSeason) && homeFeeds.thinSeason.isLoading()) || loading;
                }
                homeFeeds.homeRecommender.observe(dataObserver);
                loading = (!isPending(homeFeeds.homeRecommender) && homeFeeds.homeRecommender.isLoading()) || loading;
            }

            if (rowCW != null || rowPL != null) {
                if ((rowCW != null && rowCW.contentTypes.contains(ContentType.Episode)) ||
                        (rowCW != null && rowCW.contentTypes.contains(ContentType.SeriesSeasoned))) {
                    homeFeeds.thinSeason.observe(dataObserver);
                    loading = (!isPending(homeFeeds.thinSeason) && homeFeeds.thinSeason.isLoading()) || loading;
                }

                if (rowPL != null) {
                    // With no stored subscription the queue is observed directly. An existing one
                    // is swapped for responseObserver only while the loading value built up so far
                    // is true.
                    if (secondaryLiveData == null) {
                        UserDataManager.getInstance().queue.observe(dataObserver);
                    } else if (loading) {
                        UserDataManager.getInstance().queue.unobserve(secondaryLiveData);
                        UserDataManager.getInstance().queue.observe(dataObserver);
                    }
                    loading = (!isPending(UserDataManager.getInstance().queue) && UserDataManager.getInstance().queue.isLoading()) || loading;
                }
                if (rowCW != null) {
                    if (primaryLiveData == null) {
                        UserDataManager.getInstance().continueWatching.observe(dataObserver);
                    } else if (loading) {
                        UserDataManager.getInstance().continueWatching.unobserve(primaryLiveData);
                        UserDataManager.getInstance().continueWatching.observe(dataObserver);
                    }
                    loading = (!isPending(UserDataManager.getInstance().continueWatching) && UserDataManager.getInstance().continueWatching.isLoading()) || loading;
                }
            }
        }

        // Once nothing is loading, pending requests are forgotten, so the next pass waits for them
        // again.
        if (!loading) {
            UserDataManager.getInstance().historyMiv.isLoading();
            pendingItems.clear();
        }

        return loading;
    }

    public final List<ContentBlock> collectItemsOfType(ContentBlock.BlockType blockType) {
        // Blocks are gathered from contents, then leadingContents, then trailingContents, all
        // under the lock of page.contents; a missing page gives an immutable empty list.
        ContentBlock page = getCurrentPage();
        if (page != null) {
            ArrayList<ContentBlock> cbs = new ArrayList<>();
            synchronized (page.contents) {
                for (ContentBlock b : page.contents) {
                    if (b.type == blockType) {
                        cbs.add(b);
                    }
                }
                for (ContentBlock b : page.leadingContents) {
                    if (b.type == blockType) {
                        cbs.add(b);
                    }
                }
                for (ContentBlock b : page.trailingContents) {
                    if (b.type == blockType) {
                        cbs.add(b);
                    }
                }
            }
            return cbs;
        }
        return Collections.emptyList();
    }

    public final ContentBlock findItemOfType(ContentBlock.BlockType blockType) {
        List<ContentBlock> results = collectItemsOfType(blockType);
        // Zero matches and several matches both give null.
        return results.size() == 1 ? results.get(0) : null;
    }

    public static String firstQueryValue(ContentRequest.QueryParams qp) {
        // Returns the first search string value, or null when there is none.
        List<String> values = qp.getValues(ContentRequest.QueryKey.searchStringKey);
        if (values != null && values.size() > 0) {
            return values.get(0);
        }
        return null;
    }

    public final Observer responseObserver = new Observer<ActivationRequest.ActivationResult>() {
            @Override
            public void onChanged(ActivationRequest.ActivationResult result) {
                VolleyError error = result.error;
                ActivationRequest request = result.request;
                // Failures are handled in order. A server rejection is fatal. A request needing
                // auth, or already pending, fails the page unless it is one of the two
                // recommendation requests. Any other failure is recorded as pending and followed
                // by reloadData.
                if (result.isError()) {
                    if (ErrorUtils.isServerRejected(error)) {
                        onFatalError(error);
                    } else if (request.requiresAuth() || request.pending) {
                        HomeFeeds homeFeeds = HomeFeeds.instance;
                        if (request == homeFeeds.userRecommendation || request == homeFeeds.homeRecommender) {
                            pendingItems.add(request);
                            reloadData();
                        } else {
                            onLoadError(error);
                        }
                    } else {
                        pendingItems.add(request);
                        reloadData();
                    }
                } else if (result.isSuccess()) {
                    // Example: a cached result leaves loadComplete false, and a later network
                    // result that is not in progress sets it to true.
                    loadComplete = loadComplete || (!result.inProgress && !result.cached);

                    reloadData();
                }
            }
        };

    @Override
    public final void onCleared() {
        // Setting cleared makes taskCallback.isValid return false from now on.
        cleared = true;

        UserDataManager.getInstance().removeObserver(responseObserver);
        HomeFeeds.instance.removeObserver(responseObserver);

        // query may never have been set, hence the null check.
        if (query != null) query.cancel();
    }

    public final ResponseCallback taskCallback = new ResponseCallback() {

        @Override
        public void onSuccess(Object response, ApiRequest.RequestParams params) {
            firstQueryValue((ContentRequest.QueryParams) params);
        }

        @Override
        public void onParsed(Object response, boolean fromCache, ApiRequest.RequestParams params) {
            List<Content> results = (List<Content>) response;
            firstQueryValue((ContentRequest.QueryParams) params);

            // resultItems is emptied and refilled under its own monitor, so a reader holding the
            // same lock never sees a partial list.
            synchronized (resultItems) {
                resultItems.clear();
                ArrayList items = new ArrayList<>();
                //Checking filter for Free Metadata
                if (PreferencesHelper.getBoolean2(AppUtil.appContext, "com.alroto.mobile.debug.restrict.free.only", false)) {
                    items = AppUtil.collectAvailableTitles(results);
                } else {
                    // Each result is replaced by its parent when it has one, and duplicates are
                    // dropped by equals, keeping first-seen order. For example, two episodes of
                    // one series plus a movie give the series and the movie.
                    for (int i = 0; i < results.size(); i++) {
                        Content content = results.get(i);
                        Content parent = content.getParent();
                        if (parent != null) {
                            if (!items.contains(parent)) {
                                items.add(parent);
                            }
                        } else if (!items.contains(content)) {
                            items.add(content);
                        }
                    }
                }
                resultItems.addAll(items);
            }

            onResult(true);
        }

        @Override
        public void onError(VolleyError error, ApiRequest.RequestParams params) {
            firstQueryValue((ContentRequest.QueryParams) params);
            // After a short toast, an error still calls onResult(true), just as a parsed response
            // does.
            Toast.makeText(AppUtil.appContext, "Error Search", Toast.LENGTH_SHORT).show();
            onResult(true);
        }

        @Override
        public boolean isValid(boolean isParsed) {
            // Responses stop being valid once onCleared has run.
            return !cleared;
        }
    };

}
