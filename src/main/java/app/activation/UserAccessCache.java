package app.activation;

import app.content.BaseModel;
import app.content.UserAccess;

import com.alroto.android.starzcommon.util.AppUtil;

import app.request.ActivationCodeRequest;
import app.request.UserAccessRequest;

/**
 * Not persistent. getCached returns the shared UserAccess model from BaseModel.getOrCreate, not
 * the loader's own value.
 */
public final class UserAccessCache extends Loader<UserAccess, UserAccessRequest> {
	public UserAccessCache() {
		super("User-Access");
	}

	@Override
	public boolean isPersistent() {
		return false;
	}

	@Override
	public LoadResult createRequest(LoaderSettings settings, ActivationCodeRequest.ActivationCodeParams params, LoadResult trackingReq) {
		return new UserAccessRequest(AppUtil.appContext, settings);
	}

	@Override
	public UserAccess getCached() {
		return (UserAccess) BaseModel.getOrCreate(null, UserAccess.class, null, false);
	}
}
