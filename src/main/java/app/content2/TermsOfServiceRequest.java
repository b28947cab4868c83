/*
 * Downloads the terms of service text from the StarzTermsOfUseUrl entry of the loaded partner
 * properties and returns the body as the text of a Label. Each {locale} placeholder in that URL is
 * replaced with the current region's primary tag. The request adds no headers of its own and
 * declares UTF-8 encoding.
 */
package app.content2;

import android.content.Context;

import com.android.volley.AuthFailureError;

import app.activation.CallbackAdapter;
import app.activation.ContentTask;
import app.activation.LoaderRegistry;
import app.content.Label;
import app.content.NameValuePair;
import app.imageloading.LocaleManager;

import com.alroto.android.starzcommon.thread.ApiRequest;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Fetches the terms of service from the StarzTermsOfUseUrl URL
 * resolved from partner properties.
 */
public final class TermsOfServiceRequest
	extends ContentTask
{
	private static String termsOfServiceUrl()
	{
		LoaderRegistry lr = LoaderRegistry.getInstance();
		
		// getData must already return loaded properties, because its result is used without a null
		// check; a missing key makes the URL null.
		NameValuePair nvp = lr.partnerPropertiesLoader.getData();
		String url = nvp.getStringExtra("StarzTermsOfUseUrl");
		if (url != null)
			url = url.replace("{locale}", lr.getCurrentRegion().canonical().primaryTag());
		return url;
	}


	public TermsOfServiceRequest(
		Context context, CallbackAdapter cb)
	{
		super(context,
			0,
			termsOfServiceUrl(),
			new TermsIdentityTransform(),
			cb);
	}

	@Override
	public final int getAuthType() { return 4; }

	@Override
	public final Object getRequestInfo() { return null; }

	@Override
	public final Object parseResponse(String content) throws IOException
	{
		Label label = new Label();
		label.text = content;
		return label;
	}
	
	@Override
	public final String getDescription() { return "TermsOfService"; }

	@Override
	public final Map<String, String> getHeaders() throws AuthFailureError
	{
		// Each call returns a fresh empty map, so this request adds no headers of its own.
		Map<String, String> headers = new HashMap<String, String>();
		return headers;
	}

	@Override
	public final String getEncoding() { return "UTF-8"; }

	
	/**
	 * Leaves URLs unchanged; building one only calls resolveLanguage, and its result is not kept.
	 */
	public final static class TermsIdentityTransform
		implements ApiRequest.UrlTransform
	{	
		public TermsIdentityTransform()
		{
			LocaleManager lm = LocaleManager.instance;
			lm.resolveLanguage(false);
		}
		
		@Override
		public final String transform(String url)
		{
			return url;
		}
	}	
}
