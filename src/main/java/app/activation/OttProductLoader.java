/*
 * Cacheable loader keyed "OTTProduct" for the subscription plans of one billing store. The store
 * is chosen at request time from whichever one the device supports.
 */
package app.activation;

import app.billing.BillingProvider;
import app.content.SubscriptionPlan;
import app.request.ActivationCodeRequest;
import app.request.OttProviderRequest;
import billing.BillingAvailability;
import com.alroto.android.starzcommon.util.AppUtil;

import java.util.List;

public final class OttProductLoader
		extends ActivationRequest<List<SubscriptionPlan>, OttProviderRequest>
{
	
	@Override
	public boolean isCacheable()
	{
		return true;
	}
	
	@Override
	public long getCacheDuration()
	{
		// once per app launch
		return Long.MAX_VALUE;
	}
	
	@Override
	public LoadResult createRequest(
			CallbackAdapter s,
			ActivationCodeRequest.ActivationCodeParams params,
			OttProviderRequest initialRequest)
	{
		
		// Google is preferred, Amazon is the fallback
		BillingProvider provider = null;
		// Google is checked first, so Amazon is used only when Google billing is unavailable. For
		// example, Google unavailable and Amazon available gives an OttProviderKey for Amazon.
		if (BillingAvailability.isBillingAvailable(BillingProvider.Google,
				AppUtil.appContext))
		{
			provider = BillingProvider.Google;
		}
		else if (BillingAvailability.isBillingAvailable(BillingProvider.Amazon,
				AppUtil.appContext))
		{
			provider = BillingProvider.Amazon;
		}
		
		if (provider != null)
		{
			OttProviderRequest req = new OttProviderRequest(AppUtil.appContext,
					s,
					new OttProviderRequest.OttProviderKey(provider));
			return req;
		}
		else
		{
			// With no billing store available, no request is built and null is returned as the
			// LoadResult.
			return null;
		}
	}
	
	public OttProductLoader()
	{
		super("OTTProduct");
	}
	
}
