/*
 * Loader keyed "Configuration" for the AppConfig, which getData reads through
 * BaseModel.getOrCreate. Both createRequest overloads build a ConfigurationRequest: one for the
 * callback-adapter path, and one for a FutureResult that passes false as an extra flag. After
 * preparation, onPrepared tells the AppsFlyer tracker that preparing has finished.
 */
package app.activation;

import app.content.AppConfig;
import app.content.BaseModel;
import app.future.FutureResult;
import app.request.ActivationCodeRequest;
import app.request.ConfigurationRequest;
import com.alroto.android.starzcommon.reporting.appsflyer.AppsFlyerTracker;
import com.alroto.android.starzcommon.util.AppUtil;

public final class ConfigurationLoader
		extends ActivationRequest<AppConfig, ConfigurationRequest>
{
	
	@Override
	public AppConfig getData()
	{
		AppConfig c = BaseModel.getOrCreate(null, AppConfig.class,
				null,
				false);
		return c;
	}
	
	@Override
	public boolean isCacheable()
	{
		return false;
	}
	
	@Override
	public long getCacheDuration()
	{
		// once per app launch
		return Long.MAX_VALUE;
	}
	
	/**
	 * The configuration loads once per process, so without it the app state was lost and
	 * AppUtil.resetApplicationState may start over.
	 */
	public boolean allowsReset()
	{
		// Reset is allowed only until the configuration has loaded, so after a successful load
		// this always returns false.
		return !isLoaded();
	}
	
	@Override
	public LoadResult createRequest(
			CallbackAdapter s,
			ActivationCodeRequest.ActivationCodeParams params,
			ConfigurationRequest initialRequest)
	{
		ConfigurationRequest req = new ConfigurationRequest(AppUtil.appContext,
				s);
		return req;
	}
	
	@Override
	public LoadResult createRequest(
			FutureResult future)
	{
		ConfigurationRequest req = new ConfigurationRequest(AppUtil.appContext,
				future, false);
		return req;
	}
	
	@Override
	public void onPrepared(
			AppConfig previous,
			AppConfig oConfiguration,
			boolean pLoadedFromCache)
	{
		// Runs after every prepared configuration, whether it came from cache or network, because
		// pLoadedFromCache is not consulted.
		AppsFlyerTracker.getInstance().finishPrepare();
	}
	
	public ConfigurationLoader()
	{
		super("Configuration");
	}
	
}
