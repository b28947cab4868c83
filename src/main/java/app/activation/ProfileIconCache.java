/*
 * Loads the list of profile icons with a CategoryListRequest. Errors 20003 and 10010 both leave an
 * immutable empty icon list and return false, and any other error returns true. Only the
 * settings-based createRequest is overridden here, unlike the favourites and queue loaders.
 */
package app.activation;

import com.android.volley.VolleyError;

import app.content.UserProfile;

import com.alroto.android.starzcommon.thread.CategoryListRequest;
import com.alroto.android.starzcommon.util.AppUtil;

import app.network.ErrorUtils;
import app.request.ActivationCodeRequest;

import java.util.Collections;
import java.util.List;

public final class ProfileIconCache extends ActivationRequest<List<UserProfile.ProfileIcon>, CategoryListRequest> {

	public ProfileIconCache() {
		super("UserProfile-IconList");
	}

	@Override
	public boolean isCacheable() {
		return true;
	}

	@Override
	public boolean handleError(VolleyError error) {
		if(ErrorUtils.isError20003(error)) {
			// An immutable list, so code that wants to add icons must copy it first.
			value = Collections.<UserProfile.ProfileIcon> emptyList();
			return false;
		}

		int errorCode = ErrorUtils.getErrorCode(error);
		// This is checked only after 20003, so an error matching 20003 never reaches getErrorCode.
		if( errorCode == 10010 ) {
			// Set icon list to empty
			value = Collections.<UserProfile.ProfileIcon> emptyList();
			return false;
		}

		return true;
	}

	@Override
	public LoadResult createRequest(CallbackAdapter settings, ActivationCodeRequest.ActivationCodeParams params, CategoryListRequest trackingReq) {
		return new CategoryListRequest(AppUtil.appContext, settings);
	}

	@Override
	public long getCacheDuration() {
		return Long.MAX_VALUE;
	}
}
