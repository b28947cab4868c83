/*
 * Loads the user's favourite artists as a list of Artist through a FavoritesRequest with default
 * FavoriteArtistParams. Error 20003 leaves an empty list and makes handleError return false, and
 * any other error returns true. The two createRequest overloads take their arguments in different
 * orders: settings come before the params, while the FutureResult comes after them.
 */
package app.activation;

import com.android.volley.VolleyError;

import java.util.Collections;
import java.util.List;

import app.content.Artist;
import com.alroto.android.starzcommon.util.AppUtil;

import app.future.FutureResult;
import app.network.ErrorUtils;
import app.request.ActivationCodeRequest;
import app.request.FavoritesRequest;

public final class FavoritesCache extends ActivationRequest<List<Artist>, FavoritesRequest> {

	public FavoritesCache() {
		super("User Favorites");
	}

	@Override
	public boolean isCacheable() {
		return true;
	}

	@Override
	public boolean handleError(VolleyError error) {
		if(ErrorUtils.isError20003(error)) {
			// Immutable empty list, so callers must copy it before changing it.
			value = Collections.<Artist> emptyList();
			return false;
		}

		return true;
	}

	@Override
	public LoadResult createRequest(CallbackAdapter settings, ActivationCodeRequest.ActivationCodeParams params, FavoritesRequest trackingReq) {
		return new FavoritesRequest(AppUtil.appContext, settings, new FavoritesRequest.FavoriteArtistParams());
	}

	@Override
	public LoadResult createRequest(FutureResult params) {
		return new FavoritesRequest(AppUtil.appContext, new FavoritesRequest.FavoriteArtistParams(), params);
	}

	@Override
	public long getCacheDuration() {
		return Long.MAX_VALUE;
	}

	@Override
	public List<Artist> getData() {
		// Only delegates to the base getData, so the behaviour is the base loader's.
		return super.getData();
	}
}
