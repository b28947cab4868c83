/*
 * Loads the subscription plans a billing provider offers. The key's path, often a BillingProvider
 * key, forms the URL suffix together with the app package, the resolved language and, when
 * available, a country value. The response array is parsed into a list of SubscriptionPlan that
 * goes to a callback or a future. Without a path the suffix is empty and a different auth type is
 * reported.
 */
package app.request;

import android.content.Context;
import android.text.TextUtils;
import android.util.JsonReader;

import app.activation.AuthManager;
import app.activation.CallbackAdapter;
import app.activation.ContentTask;
import app.billing.BillingProvider;
import app.content.BaseModel;
import app.content.JsonEntity;
import app.content.SubscriptionPlan;
import app.future.FutureResult;
import app.imageloading.LocaleManager;

import com.alroto.android.starzcommon.thread.ApiRequest;
import com.alroto.android.starzcommon.util.AppUtil;
import com.alroto.starzplay.android.R;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

public final class OttProviderRequest extends ContentTask {

    public static final int VERSION = 0;

    public static final class OttProviderKey implements ApiRequest.SuffixSource{
        public final String path;

        public OttProviderKey(BillingProvider provider) {
            path = provider.key;
        }

        public OttProviderKey(String path) {
            this.path = path;
        }

        @Override
        public boolean equals(Object obj) {
            return ApiRequest.sameParams(this, obj);
        }

        @Override
        public String getSuffix() {
            // E.g. path "p1" in package "com.example.app" gives "/p1/com.example.app?language="
            // followed by the resolved language's string form, and a null path gives "". The
            // suffix is rebuilt on each call, so it reflects the language and token at the time it
            // is asked for.
            String suffix = path != null ? "/" + path + "/" + AppUtil.appContext.getPackageName() + "?language=" + LocaleManager.instance.resolveLanguage(false) : "";
            if (path != null) {
                // The country parameter carries the value of getAccessToken(true), and it is
                // appended only when that value is non-empty.
                String countryInfo = AuthManager.getInstance().getAccessToken(true);
                if(!TextUtils.isEmpty(countryInfo)){
                    suffix += "&country="+countryInfo;
                }

            }
            return suffix;
        }
    }

    public OttProviderRequest(Context ctx, CallbackAdapter callback, OttProviderKey key) {
        super(ctx, 0,
            ApiRequest.buildAuthUrl(ctx.getResources(), R.string.urlStarzOTTProvider, false), key, callback);
    }

    public OttProviderRequest(Context ctx, FutureResult<List<SubscriptionPlan>> result, OttProviderKey key) {
        super(ctx, 0,
            ApiRequest.buildAuthUrl(ctx.getResources(), R.string.urlStarzOTTProvider, false), key, result);
    }

    public boolean isSecure() {
        return false;
    }

    @Override
    public int getAuthType() {
        OttProviderKey params = (OttProviderKey) this.params;
        // Reports 3 when a provider path is set and 4 otherwise, including when params is null.
        return (params != null && params.path != null) ? 3 : 4;
    }

    @Override
    public Object getRequestInfo() {
        return ((OttProviderKey)params).path;
    }

    @Override
    public String getDescription() {
        return "OTTProvider-[" + ((OttProviderKey)params).path + "]";
    }

    @Override
    public Object parseResponse(String response) throws IOException {
        ArrayList<SubscriptionPlan> planInfo = new ArrayList<SubscriptionPlan>();

        JsonReader reader = new JsonReader(new StringReader(response));

        reader.beginArray();
        if (reader.hasNext()) {
            // Entries that parse to null are dropped and entries whose class cannot be
            // instantiated are skipped. An empty array, or one where every entry fails, therefore
            // gives an empty list, never null.
            while (reader.hasNext()) {
                try {
                    SubscriptionPlan info = (SubscriptionPlan) JsonEntity.parseObject(reader, SubscriptionPlan.class, false, true, null);
                    if (info != null) {
                        planInfo.add(info);
                    }
                } catch (IllegalAccessException i) {
                    reader.skipValue();
                } catch (InstantiationException i) {
                    reader.skipValue();
                }
            }

        }
        BaseModel.skipArray(reader);
        reader.close();
        planInfo.toString();
        return planInfo;
    }
}
