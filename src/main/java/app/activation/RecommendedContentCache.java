/*
 * Loads recommended content for the user as a list of Content through a
 * UserRecommendationsRequest, using the callback settings or a FutureResult. Error 20003 leaves an
 * immutable empty list and makes handleError return false, and any other error returns true. The
 * activation params and tracking request are ignored, and the cache duration is unlimited.
 */
package app.activation;

import com.android.volley.VolleyError;

import java.util.Collections;
import java.util.List;

import app.content.Content;
import com.alroto.android.starzcommon.util.AppUtil;

import app.future.FutureResult;
import app.network.ErrorUtils;
import app.request.ActivationCodeRequest;
import app.request.UserRecommendationsRequest;

public final class RecommendedContentCache extends ActivationRequest<List<Content>, UserRecommendationsRequest> {

	public RecommendedContentCache() {
		super("User Recommended Content");
	}

	@Override
	public boolean isCacheable() {
		return true;
	}

	@Override
	public boolean handleError(VolleyError error) {
		if(ErrorUtils.isError20003(error)) {
			// Immutable, so callers must copy it before changing it.
			value = Collections.<Content> emptyList();
			return false;
		}

		return true;
	}

	@Override
	public LoadResult createRequest(CallbackAdapter settings, ActivationCodeRequest.ActivationCodeParams params, UserRecommendationsRequest trackingReq) {
		return new UserRecommendationsRequest(AppUtil.appContext, settings);
	}

	@Override
	public LoadResult createRequest(FutureResult params) {
		return new UserRecommendationsRequest(AppUtil.appContext, params);
	}

	@Override
	public long getCacheDuration() {
		return Long.MAX_VALUE;
	}

	@Override
	public List<Content> getData() {
		// Only delegates to the base getData.
		return super.getData();
	}
}
