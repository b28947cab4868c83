/*
 * Builds a GET request for partner properties, adding a lang query parameter from the primary tag
 * of the resolved language, and turns the JSON reply into one NameValuePair. The parser follows
 * the fixed path partnerPropertyArray, then partnerProperties, and reads each element of that
 * array into the same result object rather than into separate objects.
 */
package app.content2;

import android.content.Context;
import android.util.JsonReader;

import app.activation.CallbackAdapter;
import app.activation.ContentTask;
import app.future.FutureResult;
import app.content.BaseModel;
import app.content.NameValuePair;
import app.imageloading.LocaleManager;

import com.alroto.android.starzcommon.thread.ApiRequest;
import com.alroto.starzplay.android.R;

import java.io.IOException;
import java.io.StringReader;

/**
 * Loads the partner properties from the backend.
 */
public final class PartnerPropertiesRequest extends ContentTask
{
	@Override
	public final int getAuthType() { return 4; }
	
	/**
	 * Both constructors build the same URL; they differ only in whether the outcome goes to a
	 * CallbackAdapter or to a FutureResult.
	 */
	public PartnerPropertiesRequest(Context context, CallbackAdapter callback)
	{
		super(context, Method.GET,
			ApiRequest.getPartnerUrl(context.getResources(), R.string.url2Properties) + "?lang=" +
			LocaleManager.instance.resolveLanguage(false).primaryTag(), null, callback);
	}

	public PartnerPropertiesRequest(Context context, FutureResult<NameValuePair> callback)
	{
		super(context, Method.GET,
			ApiRequest.getPartnerUrl(context.getResources(), R.string.url2Properties) + "?lang=" +
			LocaleManager.instance.resolveLanguage(false).primaryTag(), null, callback);
	}
	
	@Override
	public final Object parseResponse(String content) throws IOException
	{
		JsonReader jr = new JsonReader(new StringReader(content));
		
		NameValuePair result = BaseModel.getOrCreate(null, NameValuePair.class, null, false);
	
		jr.beginObject();
		// The nested levels are entered only when the first key matches, compared ignoring case;
		// any other first key leaves the rest of the object to the final skipObject call.
		if (jr.hasNext() &&
			jr.nextName().equalsIgnoreCase("partnerPropertyArray") &&
			jr.hasNext())
		{
			jr.beginObject();
			if (jr.hasNext() &&
				jr.nextName().equalsIgnoreCase("partnerProperties") &&
				jr.hasNext())
			{
				jr.beginArray();
				while (jr.hasNext())
				{
					BaseModel.readModel(jr, result);
				}
				BaseModel.skipArray(jr);
			}
			BaseModel.skipObject(jr);
		}
		BaseModel.skipObject(jr);

		jr.close();
		
		return result;
	}

	@Override
	public final Object getRequestInfo() { return null; }

	@Override
	public final String getDescription() { return "PartnerProperties"; }
}
