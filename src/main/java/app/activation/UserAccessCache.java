/*
 * Loads the user's access data with a UserAccessRequest, and is marked not cacheable. getData
 * returns the UserAccess held by BaseModel.getOrCreate. It overrides neither handleError nor
 * getCacheDuration, so both come from the base loader.
 */
package app.activation;

import app.content.BaseModel;
import app.content.UserAccess;

import com.alroto.android.starzcommon.util.AppUtil;

import app.request.ActivationCodeRequest;
import app.request.UserAccessRequest;

public final class UserAccessCache extends ActivationRequest<UserAccess, UserAccessRequest> {
	public UserAccessCache() {
		super("User-Access");
	}

	@Override
	public boolean isCacheable() {
		return false;
	}

	@Override
	public LoadResult createRequest(CallbackAdapter settings, ActivationCodeRequest.ActivationCodeParams params, UserAccessRequest trackingReq) {
		return new UserAccessRequest(AppUtil.appContext, settings);
	}

	@Override
	public UserAccess getData() {
		// getOrCreate is looked up by class with no id, and its result is cast to UserAccess.
		return (UserAccess) BaseModel.getOrCreate(null, UserAccess.class, null, false);
	}
}
