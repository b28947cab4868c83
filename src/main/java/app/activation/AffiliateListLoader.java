/*
 * Cacheable loader keyed "AffiliateList" for a list of Affiliate. Each load creates a new
 * UserInfoRequest on the app context with the callback adapter and ignores the activation params
 * and the initial request.
 */
package app.activation;

import app.content.Affiliate;
import app.request.ActivationCodeRequest;
import app.request.UserInfoRequest;
import com.alroto.android.starzcommon.util.AppUtil;

import java.util.List;

public final class AffiliateListLoader
		extends ActivationRequest<List<Affiliate>, UserInfoRequest>
{
	@Override
	public boolean isCacheable()
	{
		return true;
	}
	
	@Override
	public LoadResult createRequest(
			CallbackAdapter s,
			ActivationCodeRequest.ActivationCodeParams params,
			UserInfoRequest initialRequest)
	{
		UserInfoRequest req = new UserInfoRequest(AppUtil.appContext, s);
		return req;
	}
	
	public AffiliateListLoader()
	{
		super("AffiliateList");
	}
	
}
