/*
 * Loads the app configuration, either the general one or, with session set, the session variant,
 * and merges it into the AppConfig model. parseResponse then copies the catalog fields into one of
 * two URL sets and reports the loader's catalog partner to ErrorReporter. When a cookie decision
 * URL is configured, it sends CookieRequests through RequestQueueManager and blocks on each result
 * before returning. It throws unless the model reports this request as finished and parsed.
 */
package app.request;

import android.content.Context;
import android.text.TextUtils;
import android.util.JsonReader;

import app.activation.AuthManager;
import app.activation.CallbackAdapter;
import app.activation.ContentTask;
import app.activation.LoaderRegistry;
import app.content.AppConfig;
import app.content.BaseModel;
import app.future.FutureResult;
import app.network2.RequestQueueManager;
import reporting.ErrorReporter;

import com.alroto.android.starzcommon.thread.ApiRequest;
import com.alroto.android.starzcommon.thread.CookieRequest;
import com.alroto.android.starzcommon.util.SpecialExceptionHandler;
import com.alroto.starzplay.android.R;

import java.io.IOException;
import java.io.StringReader;

public final class ConfigurationRequest extends ContentTask {

    /**
     * True selects the session URL and auth type 2; false selects the general URL, auth type 3 and
     * a true third argument to buildAuthUrl.
     */
    public final boolean session;

    /**
     * This constructor always requests the general configuration.
     */
    public ConfigurationRequest(Context context, CallbackAdapter callback) {
        super(context, Method.GET, ApiRequest.buildAuthUrl(context.getResources(), R.string.urlConfiguration, true), null, callback);
        session = false;
    }

    public ConfigurationRequest(Context context, FutureResult<AppConfig> callback, boolean session) {
        super(context, Method.GET, ApiRequest.buildAuthUrl(context.getResources(), session?R.string.urlSessionConfiguration:R.string.urlConfiguration, !session), null, callback);
        this.session = session;
    }

    @Override
    public final String getDescription() {
        return "Configuration-session?"+session;
    }

    @Override
    public final Object getRequestInfo() {
        return null;
    }

    @Override
    public final int getAuthType() {
        return session ? 2 : 3;
    }

    @Override
    public final Object parseResponse(String data) throws IOException {
        final StringReader s = new StringReader(data);
        final JsonReader reader = new JsonReader(s);
        AppConfig config = BaseModel.getOrCreate(null, AppConfig.class, null, false);
        // Captured before the merge: whether the model was outside its duration before this reply.
        // Only then can the extra cookie request below be sent.
        final boolean fresh = !config.isWithinDuration();
        BaseModel.readModel(reader, config);
        reader.close();
        // Checked after reading: the model must report this very request as finished and parsed,
        // or a RuntimeException carrying both flags ends the parse.
        if (!config.isRequestFinishedAndParsed(this))
            throw new RuntimeException("DEV ERROR - " + "Don't mess with this method, it is only for ongoing Request is" + "Finished" + "/" + "StartedParse" + " ? " + finished + "/" + startedParse);
        config.cookieBannerShown = session;
        // The same catalogPartner, catalogCountry and catalogPartnerUrl values go to the Orig
        // fields for a session config and to the plain URL fields otherwise; cookieBannerShown
        // mirrors the session flag.
        if (session) {
            config.primaryUrlOrig = config.catalogPartner;
            config.secondaryUrlOrig = config.catalogCountry;
            config.tertiaryUrlOrig = config.catalogPartnerUrl;
        } else {
            config.primaryUrl = config.catalogPartner;
            config.secondaryUrl = config.catalogCountry;
            config.tertiaryUrl = config.catalogPartnerUrl;
        }
        final Thread.UncaughtExceptionHandler excHandler = Thread.getDefaultUncaughtExceptionHandler();
        // Set only when the default uncaught handler is a SpecialExceptionHandler, and it uses the
        // configuration loader's current data, not the config just parsed.
        if (excHandler instanceof SpecialExceptionHandler) {
            AppConfig current = LoaderRegistry.getInstance().configurationLoader.getData();
            if (current != null) {
                ErrorReporter.getInstance().setCustomKey("CatPartner", current.catalogPartner);
            }
        }

        if (!TextUtils.isEmpty(config.cookieDecisionUrlDefault)) {
            final Context context = this.appContext;
            final boolean session = this.session;
            if (fresh) {
                // Sent only when the config was stale, the user is authenticated and ccpaEnabled
                // is set. It is awaited before the operation 2 request below, which runs whenever
                // a cookie decision URL exists.
                if (AuthManager.getInstance().isAuthenticated() && config.ccpaEnabled) {
                    final FutureResult<Boolean> callback = new FutureResult<Boolean>();
                    final CookieRequest request = new CookieRequest(context, callback, BaseModel.getOrCreate(null, AppConfig.class, null, false).ccpaEnabled ? (new CookieRequest.CookieOperation(3, session, true, true)) : (new CookieRequest.CookieOperation(2, session, true, true)));
                    RequestQueueManager.instance.enqueue(request);
                    try {
                        // get blocks this parse until the cookie request completes; its failures
                        // are ignored, so the configuration is still returned.
                        callback.get();
                    } catch (Exception e) {
                    }
                }
            }
            final FutureResult<Boolean> callback = new FutureResult<Boolean>();
            final CookieRequest request = new CookieRequest(context, callback, (new CookieRequest.CookieOperation(2, session, true, true)));
            RequestQueueManager.instance.enqueue(request);
            try {
                callback.get();
            } catch (Exception e) {
            }
        }

        return config;
    }

}
