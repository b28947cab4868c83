/*
 * Non-cacheable loader keyed "AppMessage" for the AdConfig. Each load fetches it through a
 * MessageApiRequest built with default MessageParams.
 */
package app.activation;

import app.content.AdConfig;
import app.content.BaseModel;
import app.content.ContentCache;
import app.request.ActivationCodeRequest;
import app.request.MessageApiRequest;
import com.alroto.android.starzcommon.util.AppUtil;

public final class AppMessageLoader
		extends ActivationRequest<AdConfig, MessageApiRequest>
{
	
	@Override
	public AdConfig getData()
	{
		// Prefers the AdConfig already held in the shared ContentCache and falls back to
		// BaseModel.getOrCreate only when the cache has none.
		AdConfig c = ContentCache.getInstance().get(AdConfig.class, null);
		if (c == null)
		{
			c = BaseModel.getOrCreate(null, AdConfig.class,
					null,
					false);
		}
		return c;
	}
	
	@Override
	public boolean isCacheable()
	{
		return false;
	}
	
	@Override
	public LoadResult createRequest(
			CallbackAdapter s,
			ActivationCodeRequest.ActivationCodeParams params,
			MessageApiRequest initialRequest)
	{
		MessageApiRequest req = new MessageApiRequest(
				AppUtil.appContext,
				s,
				new MessageApiRequest.MessageParams());
		return req;
	}
	
	public AppMessageLoader()
	{
		super("AppMessage");
	}
	
}
