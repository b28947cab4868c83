/*
 * Keeps the user's queue as OrderedContent entries loaded through a WishListRequest. When the
 * value changes, entries that dropped out of the queue are removed from the shared ContentCache.
 * This happens only if the selected profile from UserDataManager is the same object as at the
 * previous change. lastProfile carries that profile from one change to the next. Error 20003
 * leaves an empty list.
 */
package app.activation;

import com.android.volley.VolleyError;

import app.content.ContentCache;
import app.content.OrderedContent;
import app.content.UserProfile;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import com.alroto.android.starzcommon.util.AppUtil;

import app.future.FutureResult;
import app.network.ErrorUtils;
import app.request.ActivationCodeRequest;
import app.request.WishListRequest;

public final class QueueCache extends ActivationRequest<List<OrderedContent>, WishListRequest> {
	private final UserDataManager manager;
	/**
	 * Compared with == in onChanged, so a different object for the same profile counts as a
	 * switch.
	 */
	public UserProfile lastProfile = null;

	public QueueCache(UserDataManager manager) {
		super("User Queue");
		this.manager = manager;
	}

	@Override
	public boolean isCacheable() {
		return true;
	}

	@Override
	public void onChanged(List<OrderedContent> newVal, List<OrderedContent> oldVal, boolean pendingValue) {
		UserProfile up = manager.getSelectedProfile();

		//only diff against the last value while the selected profile is unchanged
		List<OrderedContent> removed = null;
		// Example: old [A, B, C] and new [A, C] with the same profile give removed = [B], and B is
		// dropped from ContentCache. If either list is null or the profile object differs, nothing
		// is removed.
		if(newVal!=null && oldVal!=null && up==lastProfile) {
			removed = new ArrayList<>(oldVal);
			// removeAll relies on OrderedContent.equals and removes every matching occurrence, so
			// only entries absent from the new list remain.
			removed.removeAll(newVal);
			//drop entries removed from the queue out of the content cache
			for(OrderedContent oc : removed) {
				ContentCache.getInstance().remove(oc);
			}
		}

		// Updated on every call, even when the diff was skipped, so the next change compares
		// against this profile.
		lastProfile = up;
	}

	@Override
	public boolean handleError(VolleyError error) {
		if(ErrorUtils.isError20003(error)) {
			value = Collections.<OrderedContent> emptyList();
			return false;
		}

		return true;
	}

	@Override
	public LoadResult createRequest(CallbackAdapter settings, ActivationCodeRequest.ActivationCodeParams params, WishListRequest trackingReq) {
		return new WishListRequest(AppUtil.appContext, settings, new WishListRequest.WishListParams());
	}

	@Override
	public LoadResult createRequest(FutureResult params) {
		// The FutureResult comes after the params here, while settings come first in the other
		// overload.
		return new WishListRequest(AppUtil.appContext, new WishListRequest.WishListParams(), params);
	}

	@Override
	public long getCacheDuration() {
		return Long.MAX_VALUE;
	}

	@Override
	public List<OrderedContent> getData() {
		return super.getData();
	}
}
