/*
 * Keeps the MIV watch history as PlaybackProgress entries, loaded through a HistoryRequest. It
 * shares the request and entry type with ContinueWatchingCache, and only the request parameters
 * tell the two apart. Error 20003 is turned into an empty list, and other errors return true from
 * handleError.
 */
package app.activation;

import com.android.volley.VolleyError;

import app.content.PlaybackProgress;

import java.util.Collections;
import java.util.List;

import com.alroto.android.starzcommon.util.AppUtil;

import app.future.FutureResult;
import app.network.ErrorUtils;
import app.request.ActivationCodeRequest;
import app.request.HistoryRequest;

/**
 * MIV Content history cache.
 */
public final class HistoryCache extends ActivationRequest<List<PlaybackProgress>, HistoryRequest> {

	public HistoryCache() {
		super("User History MIV");
	}

	@Override
	public boolean isCacheable() {
		return true;
	}

	@Override
	public boolean handleError(VolleyError error) {
		if(ErrorUtils.isError20003(error)) {
			value = Collections.<PlaybackProgress> emptyList();
			return false;
		}

		return true;
	}

	@Override
	public LoadResult createRequest(CallbackAdapter settings, ActivationCodeRequest.ActivationCodeParams params, HistoryRequest trackingReq) {
		// Passes true and 2, where ContinueWatchingCache passes false and 1. Editing these values
		// changes only this list, not the continue-watching one.
		return new HistoryRequest(AppUtil.appContext, settings, new HistoryRequest.HistoryRequestParams(null, null, true, 2));
	}

	@Override
	public LoadResult createRequest(FutureResult params) {
		// Must stay in step with the settings-based overload above, or the two load paths would
		// fetch different histories.
		return new HistoryRequest(AppUtil.appContext, params, new HistoryRequest.HistoryRequestParams(null, null, true, 2));
	}

	@Override
	public long getCacheDuration() {
		return Long.MAX_VALUE;
	}
}
