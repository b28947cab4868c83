/*
 * Defines a non-cacheable, prefetchable feed of Recommendation-type results, built as a
 * RecommenderRequest with both other parameters null. It overrides neither shouldRetry,
 * shouldRefresh nor postProcess, so the base class handles failures and delivered data. Its
 * default value comes from the Recommendation entry's items, or is an empty list with a logged
 * report when that entry is null.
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

public final class UserRecommendationFeed extends ActivationRequest<List<Content> , RecommenderRequest> {
    public UserRecommendationFeed(){
        super("User-Recommendation");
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
    public RecommenderRequest createRequest(CallbackAdapter settings, ActivationCodeRequest.ActivationCodeParams params, RecommenderRequest previousRequest) {
        // Uses the Recommendation type where the carousel feeds use Carousel; params and
        // previousRequest are ignored.
        return new RecommenderRequest(AppUtil.appContext , settings, new RecommenderRequest.RecommenderParams(RecommendedCarousel.RecommendationType.Recommendation,null,null));
    }

    @Override
    public List<Content> getDefaultValue() {
        // falls back to an empty list when no recommendations are available
        List<Content> defaultValue;
        // When getOrCreate(null, null) returns null, a report naming userRecommendation is logged
        // and the default is an empty list; otherwise copyItems of that entry is returned.
        if (RecommendedCarousel.RecommendationType.Recommendation.getOrCreate(null, null) == null){
            ErrorReporter.getInstance().logException(new L.UnExpectedBehavior("userRecommendation.getData DEFAULT EMPTY LIST isFailed:"+isFailed()+" , data : "+ RecommendedCarousel.RecommendationType.Recommendation.getOrCreate(null, null)));
            defaultValue = Collections.emptyList();
        } else {
            defaultValue = RecommendedCarousel.RecommendationType.Recommendation.getOrCreate(null, null).copyItems();
        }
        return defaultValue;
    }

    @Override
    public RecommenderRequest createRequest(FutureResult<List<Content>> future) {
        // Uses the same parameters as the callback factory, so both paths request the same
        // recommendations.
        return new RecommenderRequest(AppUtil.appContext, future , new RecommenderRequest.RecommenderParams(RecommendedCarousel.RecommendationType.Recommendation,null,null));
    }
}
