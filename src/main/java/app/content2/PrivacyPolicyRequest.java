/*
 * Downloads the privacy policy as raw text from a URL kept in the already loaded partner
 * properties, adding no request headers of its own and declaring UTF-8 encoding. The body is
 * returned unparsed inside a ValueHolder.
 */
package app.content2;

import android.content.Context;

import com.android.volley.AuthFailureError;

import app.activation.CallbackAdapter;
import app.activation.ContentTask;
import app.activation.LoaderRegistry;
import app.content.NameValuePair;
import app.content.ValueHolder;
import app.imageloading.LocaleManager;

import com.alroto.android.starzcommon.thread.ApiRequest;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Fetches the privacy policy from the StarzPrivacyPolicyUrl URL
 * resolved from partner properties.
 */
public final class PrivacyPolicyRequest 
	extends ContentTask
{
	private static String privacyPolicyUrl()
	{
		// The partner properties loader must already hold data here, because its result is read
		// without a null check.
		LoaderRegistry lr = LoaderRegistry.getInstance();
		NameValuePair nvp = lr.partnerPropertiesLoader.getData();
		String url = nvp.getStringExtra("StarzPrivacyPolicyUrl");
		// A missing key leaves the URL null. Otherwise every {locale} placeholder is replaced by
		// the current region's primary tag, so /{locale}/policy with tag en becomes /en/policy.
		if (url != null)
			url = url.replace("{locale}", lr.getCurrentRegion().canonical().primaryTag());
		return url;
	}


	public PrivacyPolicyRequest(
		Context context, CallbackAdapter cb)
	{
		super(context,
			0,
			privacyPolicyUrl(),
			new PrivacyIdentityTransform(),
			cb);
	}

	@Override
	public final int getAuthType() { return 4; }

	@Override
	public final Object getRequestInfo() { return null; }

	@Override
	public final Object parseResponse(String content) throws IOException
	{
		ValueHolder vh = new ValueHolder();
		vh.value = content;
		return vh;
	}
	
	@Override
	public final String getDescription() { return "PrivacyPolicy"; }

	@Override
	public final Map<String, String> getHeaders() throws AuthFailureError
	{
		// A new empty map is returned on each call, so this request adds no headers of its own.
		Map<String, String> headers = new HashMap<String, String>();
		return headers;
	}

	@Override
	public final String getEncoding() { return "UTF-8"; }

	
	/**
	 * Passes URLs through unchanged; its constructor only calls resolveLanguage and does not keep
	 * the result.
	 */
	public final static class PrivacyIdentityTransform
		implements ApiRequest.UrlTransform
	{	
		public PrivacyIdentityTransform()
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
