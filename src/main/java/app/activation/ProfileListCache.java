/*
 * Loads the account's user profiles with a UserProfileRequest set to GET_LIST. Errors 20003 and
 * 10010 leave an empty list, and other errors return true. clear and getData make sure readers get
 * an empty list instead of null. UserDataManager reads this list to find the primary profile and
 * to invalidate profiles.
 */
package app.activation;

import com.android.volley.VolleyError;

import app.content.UserProfile;

import com.alroto.android.starzcommon.thread.UserProfileRequest;
import com.alroto.android.starzcommon.util.AppUtil;

import app.network.ErrorUtils;
import app.request.ActivationCodeRequest;

import java.util.Collections;
import java.util.List;

public final class ProfileListCache extends ActivationRequest<List<UserProfile>, UserProfileRequest> {

	public ProfileListCache() {
		super("UserProfile-List");
	}

	@Override
	public boolean isCacheable() {
		return true;
	}

	@Override
	public boolean handleError(VolleyError error) {
		if(ErrorUtils.isError20003(error)) {
			value = Collections.<UserProfile> emptyList();
			return false;
		}

		int errorCode = ErrorUtils.getErrorCode(error);
		// 10010 is treated exactly like 20003, and any other code falls through to return true.
		if( errorCode == 10010 ) {
			// Set profile list to empty
			value = Collections.<UserProfile> emptyList();
			return false;
		}

		return true;
	}

	@Override
	public LoadResult createRequest(CallbackAdapter settings, ActivationCodeRequest.ActivationCodeParams params, UserProfileRequest trackingReq) {
		// Only the action is set, and the profile and other four parameters are null because
		// listing needs no target profile.
		return new UserProfileRequest(AppUtil.appContext, settings, new UserProfileRequest.UserProfileParams(null, UserProfileRequest.UserProfileAction.GET_LIST, null, null, null, null));
	}

	@Override
	public long getCacheDuration() {
		return Long.MAX_VALUE;
	}

	@Override
	public boolean clear() {
		// Empties the value before delegating, and the base clear's result is returned unchanged.
		value = Collections.<UserProfile> emptyList();
		return super.clear();
	}

	@Override
	public List<UserProfile> getData() {
		List<UserProfile> val = super.getData();
		// A null from the base becomes an immutable empty list, so callers can iterate without a
		// null check but cannot modify the result.
		return val==null ? Collections.<UserProfile>emptyList() : val;
	}
}
