/*
 * Loads account details into a UserAccount for the ActivationRequest base. Both createRequest
 * overloads build an AccountDetailsRequest on the application context, one from the callback
 * settings and one from a FutureResult, and ignore the activation params and tracking request. The
 * data handed out comes from the shared BaseModel store, not from the base loader's value.
 */
package app.activation;

import com.android.volley.VolleyError;

import app.types.SubscriptionType;
import app.content.BaseModel;
import app.content.UserAccount;

import com.alroto.android.starzcommon.util.AppUtil;

import app.future.FutureResult;
import app.request.AccountDetailsRequest;
import app.request.ActivationCodeRequest;

/**
 * Cache for user account details.
 */
public final class AccountDetailsCache extends ActivationRequest<UserAccount, AccountDetailsRequest> {
	private final UserDataManager manager;

	public AccountDetailsCache(UserDataManager manager) {
		super("User-Account-Details");
		this.manager = manager;
	}


	@Override
	public boolean isCacheable() {
		// Reported as not cacheable even though getCacheDuration below returns an unlimited
		// duration.
		return false;
	}

	@Override
	public boolean handleError(VolleyError error) {
		SubscriptionType subType = manager.info.getCached().subscriptionType;
		return false;
	}

	@Override
	public LoadResult createRequest(CallbackAdapter settings, ActivationCodeRequest.ActivationCodeParams params, AccountDetailsRequest trackingReq) {
		return new AccountDetailsRequest(AppUtil.appContext, settings);
	}

	@Override
	public LoadResult createRequest(FutureResult params) {
		return new AccountDetailsRequest(AppUtil.appContext, params);
	}

	@Override
	public long getCacheDuration() {
		return Long.MAX_VALUE;
	}

	@Override
	public UserAccount getData() {
		// Looked up by class alone through BaseModel.getOrCreate, with no id and a false flag,
		// instead of returning the base loader's value.
		return BaseModel.getOrCreate(null, UserAccount.class, null, false);
	}
}
