/*
 * Keeps the continue-watching list of PlaybackProgress entries. It is fetched with the same
 * HistoryRequest type as HistoryCache, but with the flag false and 1 where HistoryCache passes
 * true and 2, so the two lists stay separate. Each change to the value starts a background sync
 * task, and error 20003 is turned into an empty list.
 */
package app.activation;

import android.content.Context;

import com.android.volley.VolleyError;

import app.content.PlaybackProgress;

import java.util.Collections;
import java.util.List;

import app.request.ActivationCodeRequest;
import app.request.HistoryRequest;
import app.dispatch.TaskRunnable2;
import com.alroto.android.starzcommon.util.AppUtil;

import app.future.FutureResult;
import app.network.ErrorUtils;
import com.alroto.handheld.integration.TvChannelSync;

public final class ContinueWatchingCache extends ActivationRequest<List<PlaybackProgress>, HistoryRequest> {

	public ContinueWatchingCache() {
		super("User ContinueWatching");
	}

	@Override
	public boolean isCacheable() {
		return true;
	}

	@Override
	public void onChanged(List<PlaybackProgress> newVal, List<PlaybackProgress> oldVal, boolean pendingValue) {
		// Neither value nor the pending flag is inspected, so any change, even to an equal list,
		// schedules one sync task.
		Context context = AppUtil.appContext;
		//run the change handler in a background task
		new TvChannelSync.SyncTask(context, "runSimple.onUserContinueWatchingChanged",
				new TaskRunnable2(context, 23, "onUserContinueWatchingChanged")).execute();
	}

	@Override
	public boolean handleError(VolleyError error) {
		if(ErrorUtils.isError20003(error)) {
			// Assigns an immutable empty list directly, so readers see no titles. It returns false
			// here, where every other error returns true.
			value = Collections.<PlaybackProgress> emptyList();
			return false;
		}

		return true;
	}

	@Override
	public LoadResult createRequest(CallbackAdapter settings, ActivationCodeRequest.ActivationCodeParams params, HistoryRequest trackingReq) {
		// The activation params and tracking request are unused, and a fresh HistoryRequest is
		// built on every call.
		return new HistoryRequest(AppUtil.appContext, settings, new HistoryRequest.HistoryRequestParams(null, null, false, 1));
	}

	@Override
	public LoadResult createRequest(FutureResult params) {
		return new HistoryRequest(AppUtil.appContext, params, new HistoryRequest.HistoryRequestParams(null, null, false, 1));
	}

	@Override
	public long getCacheDuration() {
		return Long.MAX_VALUE;
	}

	/**
	 * No titles while nothing is loaded (signed out, or cleared for a new session), as the other
	 * list loaders; the home row builder reads the list as it is.
	 */
	@Override
	public List<PlaybackProgress> getDefaultValue() {
		// Collections.emptyList is immutable, so callers must copy it before adding or removing
		// entries.
		return Collections.emptyList();
	}
}
