package app.activation;

import app.content.BaseModel;
import app.content.DeviceIdentity;
import app.future.FutureResult;
import app.request.ActivationCodeRequest;
import app.request.DeviceIdRequest;
import com.alroto.android.starzcommon.util.AppUtil;

/**
 * The device identity is loaded from local storage; no cache is kept between launches.
 */
public final class DeviceIdLoader
		extends ActivationRequest<DeviceIdentity, DeviceIdRequest>
{
	
	@Override
	public DeviceIdentity getData()
	{
		// Marks the loader loaded only once a non-empty device id is stored. This method never
		// sets loaded back to false.
		DeviceIdentity c = BaseModel.getOrCreate(null, DeviceIdentity.class,
				null,
				false);
		
		// check if there is a device id
		String deviceId = c.loadDeviceId(AppUtil.appContext);
		// if device Id is not null or empty, then we are done loading
		if (deviceId != null && !deviceId.isEmpty())
		{
			loaded = true;
		}
		return c;
	}
	
	@Override
	public LoadResult createRequest(
			CallbackAdapter s,
			ActivationCodeRequest.ActivationCodeParams params,
			DeviceIdRequest initialRequest)
	{
		DeviceIdentity c = getData();
		DeviceIdRequest req = new DeviceIdRequest(AppUtil.appContext, s);
		
		return req;
	}
	
	@Override
	public boolean isCacheable()
	{
		return false;
	}
	
	@Override
	public LoadResult createRequest(
			FutureResult future)
	{
		DeviceIdRequest req = new DeviceIdRequest(AppUtil.appContext, future);
		
		return req;
	}
	
	/**
	 * The stored device identity (the loader's data).
	 */
	public DeviceIdentity getDeviceId()
	{
		return getData();
	}
	
	public DeviceIdentity getDeviceInfo()
	{
		return getData();
	}
	
	/**
	 * Loads the device id again, for example after an app upgrade dropped the stored one.
	 */
	public boolean retryGetNewDeviceIdAfterApkUpgrade(androidx.lifecycle.Observer observer, androidx.lifecycle.LifecycleOwner owner,
			boolean force, ActivationCodeRequest.ActivationCodeParams params)
	{
		return reload(observer, owner, force, params);
	}
	
	public DeviceIdLoader()
	{
		super("DeviceId");
	}
	
}
