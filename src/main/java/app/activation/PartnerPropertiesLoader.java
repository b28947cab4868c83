/*
 * Non-cacheable loader keyed "PartnerProperties" for the partner settings held as a NameValuePair,
 * which getData reads from ContentCache or creates. After a fresh, error-free load, onPrepared
 * parses the "download" extra into the static DownloadItem.downloadTiers list. Both createRequest
 * overloads build a PartnerPropertiesRequest, one for a callback adapter and one for a
 * FutureResult.
 */
package app.activation;

import android.text.TextUtils;

import app.content.BaseModel;
import app.content.DownloadItem;
import app.content.NameValuePair;
import app.content.ContentCache;
import app.content2.PartnerPropertiesRequest;
import app.future.FutureResult;
import app.request.ActivationCodeRequest;
import com.alroto.android.starzcommon.util.AppUtil;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONObject;

public final class PartnerPropertiesLoader
		extends ActivationRequest<NameValuePair, PartnerPropertiesRequest>
{
	@Override
	public boolean isCacheable()
	{
		return false;
	}
	
	@Override
	public NameValuePair getData()
	{
		// Uses the cached instance first and calls BaseModel.getOrCreate only when ContentCache
		// holds none.
		NameValuePair pair = ContentCache.getInstance()
				.get(NameValuePair.class, null);
		if (pair == null)
		{
			pair = BaseModel.getOrCreate(null, NameValuePair.class,
					null,
					false);
		}
		return pair;
	}
	
	@Override
	public void onPrepared(
			NameValuePair previous,
			NameValuePair u,
			boolean pLoadedFromCache)
	{
		// this recreates the downloadTiers array
		boolean refreshDownloadCache = !pLoadedFromCache
				&& !hasError();
		// Tiers are rebuilt only for data just fetched without error; a load served from cache
		// leaves the current downloadTiers as they are.
		if (refreshDownloadCache)
		{
			NameValuePair pp = getData();
			if (pp != null)
			{
				String download = pp.getStringExtra("download");
				// A missing or empty "download" extra also leaves the existing tiers untouched.
				if (!TextUtils.isEmpty(download))
				{
					ArrayList<DownloadItem.DownloadTier> downloadTiers =
							new ArrayList<>();
					
					try
					{
						// Expects a JSON array of objects with a string "tier" and an int
						// "maxBitrate"; for example, [{"tier":"HD","maxBitrate":5000}] yields one
						// DownloadTier.
						JSONArray jsonArray = new JSONArray(download);
						for (int i = 0; i < jsonArray.length(); i++)
						{
							JSONObject jsonObject = jsonArray.getJSONObject(i);
							
							downloadTiers.add(new DownloadItem.DownloadTier(
									jsonObject.getString("tier"),
									jsonObject.getInt("maxBitrate")));
						}
					}
					catch (Exception e)
					{
						// tiers parsed before the failure are kept
					}
					
					// we make the downloadsTier immutable so that it isn't modifiable
					DownloadItem.downloadTiers =
							Collections.unmodifiableList(
									downloadTiers);
				}
			}
		}
		
	}
	
	@Override
	public LoadResult createRequest(
			CallbackAdapter s,
			ActivationCodeRequest.ActivationCodeParams params,
			PartnerPropertiesRequest initialRequest)
	{
		
		PartnerPropertiesRequest req = new PartnerPropertiesRequest(
				AppUtil.appContext, s);
		return req;
	}
	
	@Override
	public LoadResult createRequest(
			FutureResult future)
	{
		PartnerPropertiesRequest req = new PartnerPropertiesRequest(
				AppUtil.appContext, future);
		return req;
	}
	
	public NameValuePair getSettings()
	{
		return getData();
	}
	
	public PartnerPropertiesLoader()
	{
		super("PartnerProperties");
	}
	
}
