/*
 * Sends a GET to a URL read from the partner properties, with {locale} replaced by the current
 * region's primary tag. It uses UTF-8, sends an empty header map, and ignores the response body:
 * parseResponse returns a new DontSellResult every time. If the property is absent the URL stays
 * null and is passed to the super constructor unchanged.
 */
package app.content2;

import android.content.Context;

import com.android.volley.AuthFailureError;
import com.android.volley.Request.Method;

import com.alroto.android.starzcommon.thread.ApiRequest;

import app.activation.CallbackAdapter;
import app.activation.ContentTask;
import app.activation.LoaderRegistry;
import app.imageloading.LocaleManager;
import app.legal.DontSellResult;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

@Deprecated
public final class DoNotSellRequest extends ContentTask
{
    public DoNotSellRequest(Context context, CallbackAdapter callback)
    {
        super(context,  Method.GET, buildUrl(), new IdentityParser(), callback);
    }

    @Override
    public int getAuthType()
    {
        return 4;
    }

    @Override
    public String getEncoding()
    {
        return "UTF-8";
    }

    @Override
    public Object getRequestInfo()
    {
        return null;
    }

    @Override
    public String getDescription() {
        return "DontSellMyInfo";
    }

    public static final class IdentityParser implements ApiRequest.UrlTransform
    {
        /**
         * The language is resolved at construction and its result discarded; transform returns the
         * URL unchanged.
         */
        public IdentityParser()
        {
            LocaleManager.instance.resolveLanguage(false);
        }

        @Override
        public String transform(String url)
        {
            return url;
        }
    }
    private static String buildUrl()
    {
        LoaderRegistry registry = LoaderRegistry.getInstance();
        String url = registry.partnerPropertiesLoader.getData().getStringExtra("StarzDoNotSellUrl");
        if(url != null)
            url = url.replace("{locale}", registry.getCurrentRegion().primaryTag());
        return url;
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError
    {
        return new HashMap<>();
    }

    @Override
    public Object parseResponse(String response) throws IOException
    {
        return new DontSellResult();
    }
}
