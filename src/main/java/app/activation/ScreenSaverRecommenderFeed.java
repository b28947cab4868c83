/*
 * Defines a non-cacheable, prefetchable feed of Carousel recommendations, requested with a pick
 * count of DEFAULT_PICK_COUNT (20). Once the feed has failed, it answers no to both retry and
 * refresh, and otherwise defers to the base class. Its default value comes from the Carousel entry
 * fetched with the same count, or is an empty list with a logged report when that entry is null.
 */
package app.activation;

import app.content.Content;
import app.content.RecommendedCarousel;
import app.content2.RecommenderRequest;
import app.request.ActivationCodeRequest;

import com.alroto.android.starzcommon.util.AppUtil;
import com.alroto.android.starzcommon.util.L;

import reporting.ErrorReporter;

import java.util.Collections;
import java.util.List;

import app.future.FutureResult;

public final class ScreenSaverRecommenderFeed extends ActivationRequest<List<Content> , RecommenderRequest> {
    /**
     * Used both in the request parameters and in getOrCreate for the default value, so changing it
     * here changes both together.
     */
    private static final int DEFAULT_PICK_COUNT = 20;

    public ScreenSaverRecommenderFeed() {
        super("ScreenSaver-Recommender");
    }

    @Override
    public boolean isCacheable() {
        return false;
    }

    @Override
    public boolean isPrefetchable() {
        return true;
    }

    @Override
    public void postProcess(List<Content> data, List<Content> requestData, boolean isCached) {
        if (data != null){
            data.size();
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
        // Differs from the home carousel request only in the third parameter, which carries
        // DEFAULT_PICK_COUNT instead of null.
        return new RecommenderRequest(AppUtil.appContext , settings, new RecommenderRequest.RecommenderParams(RecommendedCarousel.RecommendationType.Carousel, null, DEFAULT_PICK_COUNT));
    }

    @Override
    public List<Content> getDefaultValue() {
        // falls back to an empty list when no carousel is available
        List<Content> defaultValue;
        // With getOrCreate(null, 20) returning null, the default becomes an empty list after a
        // report is logged; otherwise it is the copyItems result of that entry.
        if (RecommendedCarousel.RecommendationType.Carousel.getOrCreate(null, DEFAULT_PICK_COUNT) == null){
            ErrorReporter.getInstance().logException(new L.UnExpectedBehavior("homeListRecommender.getData DEFAULT EMPTY LIST isFailed:"+isFailed()+" , data : "+ RecommendedCarousel.RecommendationType.Carousel.getOrCreate(null, DEFAULT_PICK_COUNT)));
            defaultValue = Collections.emptyList();
        } else {
            defaultValue = RecommendedCarousel.RecommendationType.Carousel.getOrCreate(null, DEFAULT_PICK_COUNT).copyItems();
        }
        return defaultValue;
    }

    @Override
    public boolean shouldRefresh() {
        // A failed feed asks for no refresh; otherwise the base class decides.
        if (isFailed()){
            return false ;
        }
        return super.shouldRefresh();
    }

    @Override
    public RecommenderRequest createRequest(FutureResult<List<Content>> future) {
        // Uses the same parameters as the callback factory, pick count included, so both paths
        // request the same data.
        return new RecommenderRequest(AppUtil.appContext, future , new RecommenderRequest.RecommenderParams(RecommendedCarousel.RecommendationType.Carousel, null, DEFAULT_PICK_COUNT));
    }
}
