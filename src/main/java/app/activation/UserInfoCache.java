/*
 * Loads UserInfo with a UserInfoRequest2 and decides how request errors affect the rest of the
 * user data. setPending marks the account details loader pending instead of this one. In
 * handleError, error 20003 resets all user data through UserDataManager.reset and touches the
 * cached model. Codes 10002 to 10004 only touch the model, and error 2001 re-selects the primary
 * profile.
 */
package app.activation;

import com.android.volley.VolleyError;

import app.content.BaseModel;
import app.content.UserInfo;
import app.content.UserProfile;

import com.alroto.android.starzcommon.thread.ApiRequest;
import com.alroto.android.starzcommon.thread.UserProfileRequest;
import com.alroto.android.starzcommon.util.AppUtil;

import app.future.FutureResult;
import app.network.ErrorUtils;
import app.network2.RequestQueueManager;
import app.request.ActivationCodeRequest;
import app.request.UserInfoRequest2;

public final class UserInfoCache extends ActivationRequest<UserInfo, UserInfoRequest2> {
	private final UserDataManager manager;

	public UserInfoCache(UserDataManager manager) {
		super("User-Info");
		this.manager = manager;
	}

	@Override
	public boolean isCacheable() {
		return false;
	}

	@Override
	public void setPending() {
		// Does not call super, and passes pending to accountDetails.
		manager.accountDetails.setPending(true);
	}

	@Override
	public void onChanged(UserInfo newVal, UserInfo oldVal, boolean pendingValue) {
		// nothing to do on change
	}

	@Override
	public boolean handleError(VolleyError error) {
		boolean reset = false;
		// getOrCreate is called before the error is inspected, and its return value is discarded.
		BaseModel.getOrCreate(null, UserInfo.class, null, false);

		if(ErrorUtils.isError20003(error)) {
			reset = true;
		} else {
			int errorCode = ErrorUtils.getErrorCode(error);
			if( errorCode == 10002
				|| errorCode == 10003
				|| errorCode == 10004 )
				reset = true;
		}

		if(reset) {
			// Only 20003 triggers the manager reset. Example: error 10003 sets reset, skips
			// UserDataManager.reset, touches the cached model and returns false.
			if(ErrorUtils.isError20003(error))
				UserDataManager.reset(false);
			((BaseModel) getCached()).touch();
			return false;
		}

		// Reached only when no reset code matched.
		if(ErrorUtils.isError2001(error)) {
			// re-select the primary profile
			UserProfile up = manager.getActiveProfile();
			if(up != null) {
				// Selects the primary profile from getActiveProfile with null settings. The
				// request is enqueued on RequestQueueManager outside this loader.
				UserProfileRequest req = new UserProfileRequest(AppUtil.appContext, null, new UserProfileRequest.UserProfileParams(up, UserProfileRequest.UserProfileAction.SELECT, null, null, null, null));
				RequestQueueManager.instance.enqueue(req);
			}
		}
		// True for any non-null error other than the reset codes, including 2001 after its
		// re-select request is queued.
		return error != null;
	}

	@Override
	public void onRequestPrepared(ApiRequest.RequestParams requestParams) {
		// nothing to prepare
	}

	@Override
	public LoadResult createRequest(CallbackAdapter settings, ActivationCodeRequest.ActivationCodeParams params, UserInfoRequest2 trackingReq) {
		return new UserInfoRequest2(AppUtil.appContext, settings);
	}

	@Override
	public LoadResult createRequest(FutureResult params) {
		return new UserInfoRequest2(AppUtil.appContext, params);
	}

	@Override
	public UserInfo getData() {
		return BaseModel.getOrCreate(null, UserInfo.class, null, false);
	}

	@Override
	public long getCacheDuration() {
		return Long.MAX_VALUE;
	}
}
