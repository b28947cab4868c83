/*
 * Defines the non-cacheable, prefetchable feed for the home carousel, built as a
 * RecommenderRequest of type Carousel with both other parameters null. Once the feed has failed,
 * it answers no to both retry and refresh, and otherwise defers to the base class. Its default
 * value comes from the Carousel entry's items, or is an empty list with a logged report when that
 * entry is null. Fresh, uncached results also start a background sync task.
 */
package app.activation;

import android.content.Context;

import app.content.Content;
import app.content.RecommendedCarousel;
import app.content2.RecommenderRequest;
import app.request.ActivationCodeRequest;

import com.alroto.android.starzcommon.util.AppUtil;
import com.alroto.android.starzcommon.util.L;
import com.alroto.handheld.integration.TvChannelSync;

import actions.ContextAction;
import reporting.ErrorReporter;

import java.util.Collections;
import java.util.List;

import app.future.FutureResult;

public final class HomeRecommenderFeed extends ActivationRequest<List<Content> , RecommenderRequest> {
    /**
     * The HomeFeeds that created this feed; it is passed in from a field initializer, before later
     * fields of that object are set.
     */
    public final HomeFeeds owner ;
    public HomeRecommenderFeed(HomeFeeds owner) {
        super("Home-Recommender");
        this.owner = owner;
    }

    @Override
    public boolean isCacheable() { return false; }

    @Override
    public boolean isPrefetchable() {
        return true;
    }

    @Override
    public void postProcess(List<Content> data, List<Content> requestData, boolean isCached) {
        if (data != null){
            data.size();
        }
        if (!isCached){
            // fresh carousel data triggers a background channel update
            Context context = AppUtil.appContext;
            // The task gets the app context and a ContextAction and is started with execute();
            // cached results skip this step.
            new TvChannelSync.SyncTask(context, "runSimple.onHomeCarouselRetrieved",
                    new ContextAction(context, 1, "onHomeCarouselRetrieved")).execute();
        }
    }

    @Override
    public boolean shouldRetry() {
        // After a failure no retry is requested; otherwise the base class decides.
        if(isFailed()){
            return false ;
        }
        return super.shouldRetry();
    }

    @Override
    public RecommenderRequest createRequest(CallbackAdapter settings, ActivationCodeRequest.ActivationCodeParams params, RecommenderRequest previousRequest) {
        return new RecommenderRequest(AppUtil.appContext , settings, new RecommenderRequest.RecommenderParams(RecommendedCarousel.RecommendationType.Carousel,null,null));
    }

    @Override
    public List<Content> getDefaultValue() {
        // falls back to an empty list when no carousel is available
        List<Content> defaultValue;
        // getOrCreate(null, null) is called again on each branch, once for the log message or once
        // for copyItems, besides this check.
        if (RecommendedCarousel.RecommendationType.Carousel.getOrCreate(null, null) == null){
            ErrorReporter.getInstance().logException(new L.UnExpectedBehavior("homeListRecommender.getData DEFAULT EMPTY LIST isFailed:"+isFailed()+" , data : "+ RecommendedCarousel.RecommendationType.Carousel.getOrCreate(null, null)));
            defaultValue = Collections.emptyList();
        } else {
            defaultValue = RecommendedCarousel.RecommendationType.Carousel.getOrCreate(null, null).copyItems();
        }
        return defaultValue;
    }

    @Override
    public boolean shouldRefresh() {
        // This follows the same rule as shouldRetry: a failed feed asks for no refresh.
        if (isFailed()){
            return false ;
        }
        return super.shouldRefresh();
    }

    @Override
    public RecommenderRequest createRequest(FutureResult<List<Content>> future) {
        // Uses the same Carousel parameters as the callback factory, so both paths request the
        // same data.
        return new RecommenderRequest(AppUtil.appContext, future , new RecommenderRequest.RecommenderParams(RecommendedCarousel.RecommendationType.Carousel,null,null));
    }
}
