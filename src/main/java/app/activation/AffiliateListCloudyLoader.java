/*
 * Loader keyed "AffiliateListCloudy" whose results may be cached. Each load builds a new
 * CloudPassAffiliatesRequest with params made from null and ignores both the activation params and
 * the initial request. That request is returned directly as the LoadResult.
 */
package app.activation;

import app.content.Affiliate2;
import app.request.ActivationCodeRequest;
import app.request.CloudPassAffiliatesRequest;
import com.alroto.android.starzcommon.util.AppUtil;

import java.util.List;

public final class AffiliateListCloudyLoader
		extends ActivationRequest<List<Affiliate2>, CloudPassAffiliatesRequest>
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
			CloudPassAffiliatesRequest initialRequest)
	{
		CloudPassAffiliatesRequest req = new CloudPassAffiliatesRequest(
				AppUtil.appContext,
				s,
				new CloudPassAffiliatesRequest.CloudPassAffiliatesParams(null)
		);
		return req;
	}
	
	public AffiliateListCloudyLoader()
	{
		super("AffiliateListCloudy");
	}
	
}
