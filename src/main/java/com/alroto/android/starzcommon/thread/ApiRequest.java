/*
 * Base class for the app's Volley requests. It builds each URL from an operation name plus
 * optional params capabilities (a URL transform and a suffix). It adds JSON, gzip, conditional and
 * signed auth headers, decodes gzipped or plain bodies, and hands the text to a subclass's
 * parseResponse. Results and errors go to a ResponseCallback, a FutureResult, or both, depending
 * on which constructor built the request. checkRepetitive and checkValidity can fail a request
 * early with coded errors, and parseNetworkError maps HTTP failures to coded errors that may
 * trigger a re-login or offline handling.
 */
package com.alroto.android.starzcommon.thread;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.res.Resources;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Base64;

import com.android.volley.AuthFailureError;
import com.android.volley.ParseError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.alroto.android.starzcommon.StarzApp;
import com.alroto.android.starzcommon.error.CodedError;
import com.alroto.android.starzcommon.util.AppUtil;
import com.alroto.android.starzcommon.util.L;
import com.alroto.handheld.SplashActivity;
import com.alroto.starzplay.android.R;

import app.activation.AppSession;
import app.activation.AuthManager;
import app.activation.AuthResultCallback;
import app.activation.LoaderRegistry;
import app.activation.UserDataManager;
import app.content.AppConfig;
import app.content.DeviceIdentity;
import app.network.ApiError;
import app.network.ErrorUtils;
import app.request.DeviceIdRequest;
import reporting.ErrorReporter;
import sd.DevSettings;
import com.android.volley.Cache;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import app.future.FutureResult;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.GZIPInputStream;

public abstract class ApiRequest<T> extends Request<T> {

	/**
	 * Resolves to "application/json; charset=UTF-8"; getBodyContentType returns it for every
	 * request.
	 */
	public static final String CONTENT_TYPE = String.format("application/json; charset=%s", "UTF-8");
	/**
	 * Maps "<simple class name>+<key>" to the startTime of the last request checked with that key;
	 * checkRepetitive reads and writes it while holding the map's own lock.
	 */
	public static final ConcurrentHashMap lastRequestTimes = new ConcurrentHashMap();
    /**
     * SimpleDateFormat is not thread-safe, so every use locks on this instance. The static block
     * sets it to UTC. The locale is US, so day and month names are in English.
     */
    public static final SimpleDateFormat httpDateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.US);
    /**
     * Formats the RequestTime field of the auth header in UTC; the static block sets it up, and
     * callers lock on it for the same reason as httpDateFormat.
     */
    public static final SimpleDateFormat isoDateFormat;
    /**
     * Taken when the object is built, not when it is sent; checkRepetitive compares this value
     * against the previous request's startTime.
     */
    public final long startTime = System.currentTimeMillis();
    /**
     * Milliseconds spent in the part of parseNetworkResponse that calls parseResponse; left unset
     * when decoding or parsing fails.
     */
    public long parseDuration;
    public long totalDuration;
    /**
     * Size of the body as received, so compressed when gzipped; parsedLength is the character
     * count of the decoded text.
     */
    public long rawLength;
    public long parsedLength;
    /**
     * Estimated decoded size: the raw byte count for plain bodies, and twice the character count
     * for gzipped ones.
     */
    public long bytesRead;
    public boolean gzipDecoded;

    /**
     * Object description plus a suffix naming the constructor used: -A for callback, -S for
     * future, and -|-A or -|-AS for the auth constructor.
     */
    public final String tag;



    /**
     * Marker for request parameters; the sub-interfaces below are optional capabilities that
     * ApiRequest detects with instanceof.
     */
    public interface RequestParams {
    }


    public interface BodySource extends RequestParams {
        /**
         * Text sent as the UTF-8 request body; returning null sends no body.
         */
        String getBody();
    }

    public interface RetryLimited extends RequestParams {
        /**
         * sameParams compares this, so two params of the same class with different limits count as
         * different requests.
         */
        int getRetryLimit();
    }

    public interface TimestampSource extends RequestParams {
        /**
         * Seeds lastModified in getHeaders when no cache timestamp is set yet; it takes effect
         * only for ConditionalRequest subclasses.
         */
        long getTimestamp();
    }

    public interface SuffixSource extends RequestParams {
        /**
         * getUrl appends this to the URL, and sameParams compares it ignoring case.
         */
        String getSuffix();
    }

    /**
     * Params that name their HTTP method (Request.Method) through an action code.
     */
    public interface ActionCodeSource extends RequestParams {
        int getActionCode();
    }

    /**
     * Not a RequestParams; its key identifies a request for the repeat check and in error reports.
     */
    public interface KeySource {
        String getKey();
    }

    public interface UrlTransform extends RequestParams {
        /**
         * getUrl uses this to rewrite the operation name; a null or empty result falls back to the
         * unchanged name.
         */
        String transform(String urlIn);
    }


    public String operationName = null;             // Optional name for (Class, Params) --> Request Key translation
    public final RequestParams params;
    /**
     * The same object as params; the older request classes read it under this name.
     */
    public final RequestParams operation;
    /**
     * Set once cancel() has run.
     */
    public boolean cancelled = false;

    public boolean reportErrors = true;
    /**
     * Millisecond timestamp sent as If-Modified-Since; only values above zero count, as
     * hasCacheTimestamp checks.
     */
    public Long lastModified = null;
    public boolean stopped = false;
    /**
     * True after a 304 answers a conditional request that has a timestamp; the body is then not
     * decoded.
     */
    public boolean notModified = false;
    /**
     * Decides what cancel does to the future: false fails it with a TimeoutError, and true only
     * wakes threads waiting on its monitor.
     */
    public boolean synchronousWait = false;
    public boolean responseHandled = false;
    /** Set by the request queue once the request is done. */
    public boolean finished = false;
    /** Set when parsing of the response starts. */
    public boolean startedParse = false;
    /**
     * HTTP status from parseNetworkResponse; parseNetworkError uses its own local copy and leaves
     * this field alone.
     */
    public int statusCode;

    /**
     * Application context, so the request keeps no Activity alive; getHeaders casts it to
     * StarzApp.
     */
    public final Context appContext;
    /**
     * cancel clears this before cancelling the future, so later deliveries skip it.
     */
    public FutureResult<T> future;
    public ResponseCallback<T> callback;

    /**
     * Cache headers from the last response, passed to Response.success.
     */
    public Cache.Entry cacheEntry = null;
    public HeaderInfo headerInfo = null;
    /**
     * Response headers, set just before parseResponse runs so it can read them, and cleared once
     * it returns normally.
     */
    public Map<String, String> headers = null;
    /**
     * getErrorListener returns this; it forwards errors to the callback and the future without the
     * isValid check that deliverError makes.
     */
    public final ErrorDelivery<T> errorDelivery = new ErrorDelivery<T>(this);


    static {
        httpDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

        isoDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.S'Z'", Locale.US);
        isoDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    /**
     * Returns equal when both are null, or when they share a class and, where the interfaces
     * apply, have the same suffix ignoring case and the same retry limit; no other fields are
     * compared. For example, two params of one class with suffixes "/A" and "/a" match.
     */
    public static boolean sameParams(RequestParams p1, Object p2) {
        if (p1 == null && p2 == null)
            return true;

        if (p1 == null || p2 == null)
            return false;

        // Checking for the same class first means the casts of p2 below cannot fail.
        if (!p1.getClass().equals(p2.getClass()))
            return false;

        if (p1 instanceof ApiRequest.SuffixSource) {
            String s1 = ((ApiRequest.SuffixSource) p1).getSuffix();
            String s2 = ((ApiRequest.SuffixSource) p2).getSuffix();

            // One null suffix against one non-null suffix is a mismatch; two null suffixes match.
            if (s1 == null && s2 != null || s1 != null && s2 == null)
                return false;

            if ((s1 != null && s2 != null && !s1.equalsIgnoreCase(s2)))
                return false;
        }

        if (p1 instanceof ApiRequest.RetryLimited) {
            if (((ApiRequest.RetryLimited) p1).getRetryLimit() != ((ApiRequest.RetryLimited) p2).getRetryLimit())
                return false;
        }

        return true;
    }

    /**
     * Asynchronous form: results go only to the callback. Volley gets a null URL and listener
     * because getUrl and getErrorListener are overridden.
     */
    public ApiRequest(Context context, int httpMethod, String opName, RequestParams params, final ResponseCallback<T> callback) {
        super(httpMethod, (String) null, (Response.ErrorListener) null);
        tag = AppUtil.describeObject(this) + "-A";
        appContext = context.getApplicationContext();
        this.callback = callback;
        this.future = null;
        this.params = params;
        this.operation = params;
        operationName = opName;
    }

    /**
     * Synchronous form: the request registers itself on the future, so future must not be null.
     */
    public ApiRequest(Context context, int httpMethod, String opName, RequestParams params, FutureResult<T> future) {
        super(httpMethod, (String) null, (Response.ErrorListener) null);
        tag = AppUtil.describeObject(this) + "-S";
        appContext = context.getApplicationContext();

        this.future = future;
        this.future.setRequest(this);

        this.callback = null;
        this.params = params;
        this.operation = params;
        operationName = opName;
    }

    /**
     * Constructor used for authorization requests; errors are delivered through the given callback and future.
     * @param context the application Context
     * @param opName request name
     * @param params request parameters
     */
    public ApiRequest(Context context, String opName, RequestParams params, FutureResult future, AuthResultCallback callback) {
        super(Method.DEPRECATED_GET_OR_POST, (String) null, new ErrorCallbackListener(callback, params, future));
        tag = AppUtil.describeObject(this) + "-|-" + "A" + (future == null ? "" : "S");
        appContext = context.getApplicationContext();
        this.future = future;                                                       // in case of Login Need to keep the future to communicate errors and Responses To Caller
        // future must be non-null here, since setRequest is called on it without a check.
        future.setRequest(this);

        this.callback = (ResponseCallback<T>) callback;
        this.params = params;
        this.operation = params;
        operationName = opName;
    }

    /**
     * The app's API requests go to the same server as the auth requests: the template is formatted
     * with that base URL and the API version, as buildAuthUrl does.
     */
    public static String buildUrl(Resources resources, int id, boolean fallBackToDefaultEnv) {
        return buildAuthUrl(resources, id, fallBackToDefaultEnv);
    }

    /**
     * Same result as buildUrl.
     */
    public static String getUrl(Resources resources, int id, boolean fallBackToDefaultEnv) {
        return buildAuthUrl(resources, id, fallBackToDefaultEnv);
    }

    public static String buildAuthUrl(Resources resources, int id, boolean fallBackToDefaultEnv) {
        boolean isConfigurationLoaded = LoaderRegistry.getInstance().configurationLoader.isLoaded();
        String urlBase = LoaderRegistry.getInstance().configurationLoader.get().getAuthUrl(!isConfigurationLoaded && !fallBackToDefaultEnv ? null : resources);
        if (!TextUtils.isEmpty(urlBase) && !urlBase.endsWith("/"))
            urlBase = urlBase.concat("/");
        // The isEmpty test above lets null through, hence the separate null check.
        if (urlBase != null && urlBase.contains("http://"))
            urlBase = urlBase.replace("http://", "https://");
        return resources.getString(id, urlBase, "" + resources.getInteger(R.integer.authApiVersion));
    }

    /**
     * Returns null until the configuration has loaded; otherwise formats the resource with
     * catalogPartnerUrl as its only argument.
     */
    public static String getPartnerUrl(Resources resources, int id) {
        AppConfig config = LoaderRegistry.getInstance().configurationLoader.isLoaded() ? LoaderRegistry.getInstance().configurationLoader.get() : null;
        if (config == null)
            return null;

        return resources.getString(id, config.catalogPartnerUrl);
    }

    /**
     * Acts only on Fire TV and only when params is a KeySource. A request of the same class and
     * key built within 1500 ms of the previous one is failed with code 20006 and reported, and
     * true is returned. The time is recorded whether or not the request counted as a repeat, so
     * requests built 1000 ms apart keep failing, because each is within 1500 ms of the one before.
     */
    public final boolean checkRepetitive(Context context) {
        Application application = (Application) context.getApplicationContext();
        boolean isInteractive = AppUtil.isScreenInteractive();
        boolean desktopMode = AppUtil.isAppVisible();

        boolean keySource = params instanceof KeySource;

        boolean repetitive = false;

        if (keySource && AppUtil.isFireTv) {
            // Locking the map makes the read, compare and write one step, so two concurrent checks
            // cannot both miss each other's entry.
            synchronized (lastRequestTimes) {
                String target = tag + "+" + ((KeySource) params).getKey();
                // The key uses the class name rather than tag, so all instances of one class share
                // an entry; target only appears in the report.
                String key = getClass().getSimpleName() + "+" + ((KeySource) params).getKey();
                Long target2 = (Long) lastRequestTimes.get(key);
                // A negative gap, from a request built earlier but checked later, also counts as
                // repetitive.
                repetitive = target2 != null && startTime - target2 <= 1500L;

                if (repetitive) {
                    final CodedError error = new CodedError(null, 20006, null);
                    // With a future, the error is delivered on the calling thread; a callback gets
                    // it on the main thread through deliverError.
                    if (future != null)
                        future.onErrorResponse(error);
                    else if (callback != null) {
                        AppUtil.postOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                ApiRequest.this.deliverError(error);
                            }
                        });
                    }

                    if (reportErrors)
                        ErrorReporter.getInstance().report(new L.UnExpectedBehavior("checkRepetitive Canceled " + target + "::" + getRequestInfo() + ",context:" + context + ",isInteractive:" + isInteractive + ",enabledWhileDeviceSleep:" + isRepeatable() + ",isAppForeground:" + desktopMode + ",enabledWhileAppBackground:" + isCached() + " ,, isAuthenticated:" + AuthManager.getInstance().isAuthenticated() + " ,, deviceId:" + LoaderRegistry.getInstance().deviceIdLoader.get().loadDeviceId(application), error));
                }

                lastRequestTimes.put(key, startTime);
            }
        }

        return repetitive;
    }

    /**
     * Fails the request with 20004 when the screen is off and the request is not repeatable
     * (tablets are exempt), or with 20005 when the app is not visible and the request is not
     * cached. It returns false in those cases and true otherwise. In this class only
     * ParentalControlRequest answers false to both hooks.
     */
    public boolean checkValidity(Context context) {
        boolean ret = false;
        boolean isInteractive = AppUtil.isScreenInteractive();
        boolean desktopMode = AppUtil.isAppVisible();
        boolean siriMode = AppUtil.isTabletDevice;

        String target = tag + (params instanceof KeySource ? "+" + ((KeySource) params).getKey() : "");

        // && binds tighter than ||, so this reads as (screen off, not repeatable, not a tablet) or
        // (app hidden, not cached).
        if (!isInteractive && !isRepeatable() && !siriMode || !desktopMode && !isCached()) {
            final CodedError error;
            // The code is chosen by the screen test alone, without the tablet exemption.
            if (!isInteractive && !isRepeatable()) {
                error = new CodedError(null, 20004, null);
            } else {
                error = new CodedError(null, 20005, null);
            }

            if (future != null)
                future.onErrorResponse(error);
            else if (callback != null) {
                AppUtil.postOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        ApiRequest.this.deliverError(error);
                    }
                });
            }

            // Reported every time, whereas checkRepetitive honours reportErrors.
            ErrorReporter.getInstance().report(new L.UnExpectedBehavior("checkValidity Canceled " + target + "::" + getRequestInfo() + ",isInteractive:" + isInteractive + ",enabledWhileDeviceSleep:" + isRepeatable() + ",isAppForeground:" + desktopMode + ",enabledWhileAppBackground:" + isCached() + " ,, isAuthenticated:" + AuthManager.getInstance().isAuthenticated() + " ,, deviceId:" + LoaderRegistry.getInstance().deviceIdLoader.get().loadDeviceId(context), error));
            return false;
        } else {
            ret = true;
        }

        return ret;
    }

    /**
     * @throws AuthFailureError if a session is required but none is available
     */
    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        // Built fresh on each call: every request asks for JSON and gzip, a developer country
        // override adds X-Forwarded-For, and a cache timestamp adds If-Modified-Since. The auth
        // type then decides whether to add the signed AuthTokenAuthorization header and the
        // session header.
        Map<String, String> headers = new HashMap<String, String>();
        String countryCode = null;

        // Country override
        DevSettings ac = DevSettings.instance;
        DevSettings.CountryOption ck;
        // The header value is the option's name, while the "NONE" test looks at its code.
        if (ac != null && (ck = ac.getSelectedCountry()) != null && !ck.code.equals("NONE"))
            countryCode = ck.name;

        if (!TextUtils.isEmpty(countryCode))
            headers.put("X-Forwarded-For", countryCode);

        headers.put("Accept", "application/json");
        headers.put("Accept-Encoding", "gzip");

        // If the cache timestamp has not yet been set, but the request has a timestamp source, set the cache timestamp now
        // so we can get back a 304 Not Modified response if there is an updated response available.
        if (!hasCacheTimestamp() && params != null && (params instanceof TimestampSource)) {
            // setCacheTimestamp ignores this for requests that are not conditional, so
            // hasCacheTimestamp stays false for them.
            setCacheTimestamp(((TimestampSource) params).getTimestamp());
        }

        // If the cache timestamp is set, include it in the header to get a 304 Not Modified response if not modified
        // since the last update.
        if (hasCacheTimestamp()) {
            synchronized (httpDateFormat) {
                headers.put("If-Modified-Since", httpDateFormat.format(new Date(lastModified)));
            }
        }

        // In this class getAuthType gives only 1 or 2, so both headers are tried unless a subclass
        // returns 3 or 4.
        int authType = getAuthType();
        // 4: no auth headers, 3: no session header, 2: session required
        if (authType != 4) {
            StarzApp app = (StarzApp) appContext;
            String apiKey = app.getAppKey();

            StarzApp app2 = app;
            // A new signature with the current corrected time is computed on every getHeaders
            // call.
            headers.put("AuthTokenAuthorization", buildAuthHeader(apiKey, app2.getAppKeyAlt()));

            if (authType != 3) {
                String sessionId = AuthManager.getInstance().getUserId();

                // Type 1 sends the session header when a user id exists and goes without it
                // otherwise; type 2 without one fails the request with code 20003.
                if (authType == 2 && sessionId == null) {
                    throw new AuthFailureError(null, new CodedError(null, 20003, null));
                }

                if (sessionId != null) {
                    headers.put("SessionTokenAuthorization", sessionId);
                }
            }
        }

        return headers;
    }

    /**
     * Only ParentalControlRequest returns false here, and checkValidity then refuses it while the
     * app is not visible.
     */
    public boolean isCached() {
        return !(this instanceof ParentalControlRequest);
    }

    public boolean isCookieRequest() {
        return this instanceof CookieRequest;
    }

    public boolean isDeviceIdRequest() {
        return this instanceof DeviceIdRequest;
    }

    /**
     * False for ParentalControlRequest, which checkValidity refuses while the screen is off,
     * except on tablets.
     */
    public boolean isRepeatable() {
        return !(this instanceof ParentalControlRequest);
    }

    /**
     * Requires the same concrete class and equal params (both null also counts); params.equals
     * decides, not sameParams.
     */
    @Override
    public final boolean equals(Object o) {
        boolean ret = false;

        if (o != null && o.getClass().equals(getClass())) {
            ApiRequest t = (ApiRequest) o;

            if (params == null && t.params == null)
                ret = true;
            else if (params != null && t.params != null) {
                ret = params.equals(t.params);
            }
        }

        return ret;
    }


    /**
     * A zero or negative value counts as no timestamp.
     */
    public final boolean hasCacheTimestamp() {
        return lastModified != null && lastModified > 0;
    }

    @Override
    public final void addMarker(String log) {
        super.addMarker(log);
    }

    /**
     * Result handed on when there is no body to parse, as after a 304; subclasses may return
     * something other than null.
     */
    public T emptyResult() {
        return null;
    }


    /**
     * Only requests implementing ConditionalRequest accept a non-null cache timestamp.
     */
    public boolean isConditional() {
        return this instanceof ConditionalRequest;
    }

    /**
     * Marks a request whose response may be answered "not modified" against the cached
     * timestamp.
     */
    public interface ConditionalRequest {
    }

    /**
     * Marks the Volley request cancelled, then detaches the future before cancelling it, so
     * deliverResponse and deliverError no longer reach it. Without a synchronous waiter the future
     * also gets a TimeoutError; with one, threads waiting on the future's monitor are woken
     * instead.
     */
    @Override //Request()
    public final void cancel() {
        super.cancel();
        cancelled = true;
        boolean timedOut = !synchronousWait;
        FutureResult<T> fut = future;

        if (fut != null) {
            future = null;
            fut.cancel(true);
            if (timedOut) {
                fut.onErrorResponse(new TimeoutError());
            } else {
                try {
                    synchronized (fut) {
                        fut.notifyAll();
                    }
                } catch (Exception e) {
                    ErrorReporter.getInstance().report(new L.UnExpectedBehavior("cancelSynchronousWaiter", e));
                }
            }
        }
    }

    @Override //Request()
    public final void deliverError(VolleyError error) {
        // Only a "timeout < 0" failure that has a cause is reported; delivery continues either
        // way.
        if (error.getCause() != null && error.getMessage() != null) {
            if (error.getMessage().contains("IllegalArgumentException: timeout < 0")) {
                ErrorReporter.getInstance().report(new L.UnExpectedBehavior(this + ".deliverError", error));
            }
        }

        // The callback goes first, if it still accepts delivery, then the future; both may receive
        // the same error.
        if (callback != null && callback.isValid(false))
            callback.onError(error, params);

        // Read into a local because cancel can null the field from another thread between the
        // check and the call.
        FutureResult<T> fut = future;
        if (fut != null)
            fut.onErrorResponse(error);
    }

    @Override //Request()
    public final void deliverResponse(T response) {
        // As in deliverError: callback first if valid, then the future read through a local.
        if (callback != null && callback.isValid(false))
            callback.onSuccess(response, params);

        FutureResult<T> fut = future;
        if (fut != null)
            fut.onResponse(response);
    }

    /**
     * Hook for subclasses; returning true skips the offline handling in parseNetworkError.
     */
    public boolean isConditionallyCancelled() {
        return false;
    }

    public void markStopped() {
        stopped = true;
    }

    /** Drops the callback once the request is done. */
    public final void release() {
        callback = null;
        markDelivered();
    }

    /**
     * Returns this for chaining, or null with lastModified left unchanged when a non-null
     * timestamp is given to a request that is not conditional. A null timestamp always clears the
     * field.
     */
    public <R extends ApiRequest<T>> R setCacheTimestamp(Long lastModTimestamp) {
        if (isConditional() || lastModTimestamp == null)
            lastModified = lastModTimestamp;
        else
            return null;

        return (R) this;
    }

    /**
     * Maps a failed status to an app code. A login-backed request that gets 401 or 412, with
     * backend code -1, 0 or 1400–1499, gets 10004 and starts a re-login. A 401 on a login-optional
     * request while signed out gets 10003, and anything else gets -1. For example, type 1 while
     * signed in with status 412 and backend 1421 gives 10004.
     */
    public int resolveErrorCode(int statusCode, int backendErrorCode, String msg) {
        int errorCode = -1;
        boolean atp = false;
        boolean authenticated = getAuthType() == 2 || getAuthType() == 1 && AuthManager.getInstance().isAuthenticated();
        boolean notAuthenticated = getAuthType() == 1 && !AuthManager.getInstance().isAuthenticated();

        if (authenticated && statusCode == 401 && (backendErrorCode == -1 || backendErrorCode <= 1499 && backendErrorCode >= 1400 || backendErrorCode == 0)) {
            atp = true;
            errorCode = 10004;
        } else if (authenticated && statusCode == 412 && (backendErrorCode == -1 || backendErrorCode <= 1499 && backendErrorCode >= 1400 || backendErrorCode == 0)) {
            atp = true;
            errorCode = 10004;
        }

        // Applies only when no 10004 was chosen above.
        if (errorCode == -1 && notAuthenticated && statusCode == 401) {
            errorCode = 10003;
        }

        if (atp) {
            // The new future's result is not read here; the login runs on its own.
            AuthManager.getInstance().ensureLoggedIn((androidx.lifecycle.Observer) null, new FutureResult<>());
        }

        return errorCode;
    }

    public String getEncoding() {
        return null;
    }

    /**
     * Returns 1 or 2; types 3 and 4 come only from subclasses, as getHeaders explains.
     */
    public int getAuthType() {
        return requiresLogin() ? 2 : 1;
    }

    /**
     * Requests that cannot run without a signed-in session say so here; getAuthType then gives 2.
     */
    public boolean requiresLogin() {
        return false;
    }

    /**
     * Receives the decoded text; it gets null only for a cookie request whose 304 carried a
     * timestamp of zero or less. An IOException thrown here becomes a ParseError.
     */
    public abstract T parseResponse(final String responseString) throws IOException;

    /**
     * Appears in error reports; params by default.
     */
    public Object getRequestInfo() {
        return params;
    }

    public String getDescription() {
        return getClass().getSimpleName() + "-[" + getAction() + "]";
    }

    /**
     * What the request does (an action of its params), for logs and cache keys; null when it does
     * only one thing.
     */
    public Object getAction() {
        return null;
    }

    /**
     * Queues this request on the app's request queue; false when the queue refused it.
     */
    public boolean start() {
        return app.network2.RequestQueueManager.instance.enqueue(this);
    }

    public final boolean isCancelled() {
        return isCanceled();
    }

    /**
     * The same test as sameParams.
     */
    public static boolean isSameRequest(RequestParams p1, Object p2) {
        return sameParams(p1, p2);
    }

    @Override //Request()
    public final byte[] getBody() throws AuthFailureError {
        String s1 = null;
        byte[] result = null;

        if (params != null)
            if (!(params instanceof BodySource))
                s1 = null;
            else {
                s1 = ((BodySource) params).getBody();
            }

        if (s1 == null)
            return result;
        else {
            try {
                // UTF-8 is a charset every Java platform must support, so the catch below is not
                // reached in practice.
                result = s1.getBytes("UTF-8");
                return result;
            } catch (UnsupportedEncodingException uee) {
                // body stays null
            }

            return result;
        }
    }

    @Override //Request()
    public final String getBodyContentType() {
        return CONTENT_TYPE;
    }

    /**
     * The value is "PLAYAUTH1.0 x=<parms>, signature=<sig>", where sig is Base64 of SHA-256 over
     * the UTF-8 of secret followed by parms. The secret is never sent. The signature covers the
     * exact parms string, so any change to field order, spacing or values changes it. Its 32
     * digest bytes give 44 characters, with no line break (a header value cannot carry one).
     */
    public final synchronized String buildAuthHeader(String clientApiKey, String secret) {
        String result;

        LoaderRegistry registry = LoaderRegistry.getInstance();
        DeviceIdentity deviceIdentity = registry.deviceIdLoader.get();
        String signatureType = "Utf8_SHA256";
        // current time corrected by the offset between server and device clocks
        long requestTimestamp = deviceIdentity.serverTime.getTime() - deviceIdentity.lastUpdated2.getTime() + new Date().getTime();
        String requestTime;
        synchronized (isoDateFormat) {
            requestTime = isoDateFormat.format(new Date(requestTimestamp));
        }

        // Field order and the ", " separators are part of what is signed, and the same string is
        // also sent in clear after x=.
        String parms = "ApiKey=" + clientApiKey + ", SignatureType=" + signatureType + ", RequestTime=" + requestTime + ", DeviceId=" + deviceIdentity.loadDeviceId(appContext) + ", AllowAuthNOnly=true, PlatformType=" + AppUtil.getDeviceType() + ", PlatformVersion=" + AppUtil.getDeviceInfoString(false) + ", PlatformOsType=Android, PlatformOsVersion=" + Build.VERSION.SDK_INT + ", AppVersion=" + AppUtil.versionName + "[" + AppUtil.versionCode + "]";
        String removePIIParmMessageDigest = secret + parms;
        MessageDigest messagedigest = null;

        String removePiiParm;
        try {
            messagedigest = MessageDigest.getInstance("SHA-256");
            messagedigest.update(removePIIParmMessageDigest.getBytes(StandardCharsets.UTF_8));
        } catch (NoSuchAlgorithmException ex) {
        }

        removePiiParm = Base64.encodeToString(messagedigest.digest(), Base64.NO_WRAP);

        result = "PLAYAUTH1.0" + " x=" + parms + ", signature=" + removePiiParm;

        return result;
    }

    /**
     * Uses the subclass's getEncoding, or else the charset from Content-Type (Volley's default
     * when none is given). Gzipped bodies are inflated and read with the platform default charset
     * instead. The plain path throws ParseError for an unknown charset, and the gzip path for any
     * read failure.
     */
    public final String decodeBody(NetworkResponse netResp) throws ParseError {
        String encoding2 = getEncoding();
        String encoding = encoding2 == null ? HttpHeaderParser.parseCharset(netResp.headers) : encoding2;
        boolean zipped = netResp.headers != null && netResp.headers.get("Content-Encoding") != null && netResp.headers.get("Content-Encoding").equalsIgnoreCase("gzip");
        byte[] data = netResp.data;
        InputStreamReader isr = null;

        String regionResponse;
        if (zipped) {
            boolean excluded = false;
            try {
                GZIPInputStream gs = new GZIPInputStream(new ByteArrayInputStream(data));
                isr = new InputStreamReader(gs);
                StringBuilder sb = new StringBuilder();
                char[] buf = new char[16384];

                int sz;
                while ((sz = isr.read(buf)) > 0) {
                    sb.append(buf, 0, sz);
                    // Counts two bytes per char, so the 2097152-byte (2 MiB) limit is reached at
                    // about one million decoded characters.
                    bytesRead += sz << 1;

                    // report oversized responses once; only debug builds abort
                    if (!excluded && bytesRead > 2097152L) {
                        ParseError pe = new ParseError(new OutOfMemoryError(tag + " : " + data.length + " ==> " + bytesRead));
                        ErrorReporter.getInstance().report(new L.UnExpectedBehavior(this.getDescription() + " , " + this.getUrl() + " , " + this.getRequestInfo(), pe));
                        if (AppUtil.isDebug) {
                            throw pe;
                        }
                        excluded = true;
                    }
                }

                regionResponse = sb.toString();
                gzipDecoded = true;
            } catch (IOException ioe) {
                throw new ParseError(ioe);
            } finally {
                // Closing the reader also closes the gzip stream under it.
                if (isr != null) {
                    try {
                        isr.close();
                    } catch (Exception ignored) {
                    }
                }

            }
        } else {
            try {
                // Here bytesRead is the raw size, not doubled.
                bytesRead = data.length;
                regionResponse = new String(data, encoding);
            } catch (UnsupportedEncodingException uee) {
                throw new ParseError(uee);
            }
        }

        return regionResponse;
    }

    /**
     * Finds none by default and returns the immutable empty set.
     */
    public Set findDuplicates(HashSet set) {
        return Collections.emptySet();
    }

    /**
     * Subscription and tracing values from the X-Play-* response headers; a missing header, or a
     * null map, leaves the matching field null.
     */
    public static final class HeaderInfo {
        public final String subscriptionState;
        public final String affiliate;
        public final String userType;
        public final String store;
        public final String correlationId;

        /** True when none of the X-Play-* headers was present. */
        public final boolean isEmpty() {
            return subscriptionState == null && affiliate == null && userType == null && store == null && correlationId == null;
        }

        public HeaderInfo(String tag, Map headers, boolean forError) {
            this.subscriptionState = headers == null ? null : (String) headers.get("X-Play-Subscription-State");
            this.affiliate = headers == null ? null : (String) headers.get("X-Play-Affiliate");
            this.userType = headers == null ? null : (String) headers.get("X-Play-User-Type");
            this.store = headers == null ? null : (String) headers.get("X-Play-Subscription-Store");
            this.correlationId = headers == null ? null : (String) headers.get("X-Play-Correlation-Id");
        }

        @Override
        public final String toString() {
            // Prints "none" when the four subscription fields are null; correlationId never
            // appears in the output.
            StringBuilder sb = new StringBuilder();
            sb.append("HeaderExtractedInfo{");
            boolean nil = true;
            if (this.store != null) nil = false;
            if (this.subscriptionState != null) nil = false;
            if (this.affiliate != null) nil = false;
            if (this.userType != null) nil = false;

            if (nil) {
                sb.append("none");
            } else {
                sb.append("subscriptionState=").append(this.subscriptionState);
                sb.append(", userAffiliate=").append(this.affiliate);
                sb.append(", userType=").append(this.userType);
                sb.append(", userStore=").append(this.store);
            }
            sb.append('}');
            return sb.toString();
        }
    }

    @Override
    public final VolleyError parseNetworkError(VolleyError error) {
        responseHandled = true;
        VolleyError ret2;
        NetworkResponse netResp = error.networkResponse;
        int statusCode = netResp == null ? -1 : netResp.statusCode;
        Activity activity = null;
        Map<String, String> headers = netResp == null ? null : netResp.headers;
        this.headerInfo = new HeaderInfo(tag, headers, true);
        String response;
        // A body that fails to decode is treated as absent.
        if (netResp != null) {
            try {
                response = decodeBody(netResp);
            } catch (ParseError pe) {
                response = null;
            }
        } else {
            response = null;
        }
        VolleyError ret3 = ErrorUtils.createCodedError(response, error, this);
        // an error's body is parsed too (a failed Stop still marks its session stopped)
        startedParse = true;
        VolleyError apiError = parseError(response, statusCode, error);
        AppUtil.noteNetworkError();

        if (apiError != null) {
            return apiError;
        }

        boolean networkError = ErrorUtils.isNetworkUnavailable(error);
        networkError = (networkError || ErrorUtils.isNetworkUnavailable(ret3));
        int backendErrorCode = ErrorUtils.getErrorCode(ret3);
        // Both the raw and the coded error are checked, since either may carry the backend code.
        boolean isError1421 = (ErrorUtils.getErrorCode(error) == 1421);
        boolean isError1421_2 = (ErrorUtils.getErrorCode(ret3) == 1421);
        if (!networkError && !isError1421 && !isError1421_2) {
            if (ret3 != null) {
                if (AuthManager.getInstance().isAuthenticated() && !AuthManager.getInstance().isAuthenticatedNoAuthz() && !AuthManager.getInstance().hasAuthorizedSubscription(true) && !AuthManager.getInstance().hasActivePlayback(true) && !AuthManager.getInstance().hasPendingPlayback(true)) {
                    boolean tmError = ErrorUtils.getErrorCode(ret3) == 1600;
                    if (tmError || ErrorUtils.isBillingError(ret3) || ErrorUtils.isSubscriptionError(ret3) || backendErrorCode == 1636 || backendErrorCode == 1601) {
                        UserDataManager.getInstance().info.clear();
                        UserDataManager.getInstance().accountDetails.clear();
                        AuthManager.getInstance().login(null, null, new FutureResult<>(), false, false, false);
                    }
                }
            }
        } else {
            boolean offlineChecked = false;
            // Offline handling is considered only while the app is visible, not yet initialized,
            // and the request does not opt out.
            if (AppUtil.isAppVisible() && !AppUtil.isAppInitialized() && !isConditionallyCancelled()) {
                if (AppUtil.appContext instanceof AppUtil.TrackerProvider)
                    activity = ((AppUtil.TrackerProvider) AppUtil.appContext).getTracker().findActivity(true);
                ((StarzApp) AppUtil.appContext).checkConnectivity();
                // Enters offline handling on the splash screen, when the failure is 1421 rather
                // than a network loss, or when Wi-Fi is off and airplane mode is on.
                if ((activity == null ? false : SplashActivity.class.equals(activity.getClass())) || !networkError || (!((WifiManager) AppUtil.appContext.getSystemService(Context.WIFI_SERVICE)).isWifiEnabled() && Settings.System.getInt(AppUtil.appContext.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0) != 0)) {
                    // If handleOffline takes over, the coded error (or the raw one) is returned at
                    // once, skipping the mapping below.
                    if (AppSession.handleOffline(appContext, networkError))
                        return ret3 != null ? ret3 : error;
                    offlineChecked = true;
                }
            }
            if (!offlineChecked) {
                // Reaching here without offline handling while the app is hidden or initialized is
                // reported, except for device-id requests.
                boolean isNotRepeatableOutOfUI = (!AppUtil.isAppVisible() || AppUtil.isAppInitialized()) && !isDeviceIdRequest();
                if (isNotRepeatableOutOfUI) {
                    ErrorReporter.getInstance().report(new L.UnExpectedBehavior("parseNetworkError isNeedOfflineMode:" + true + " , isAppUIForeground:" + AppUtil.isAppVisible() + " , isAppOfflineMode:" + AppUtil.isAppInitialized() + " -- " + this + " - backendError : " + ret3, error));
                }
            }
        }
        // With no response or a network-type error, an existing ApiError is preferred; otherwise
        // the error is wrapped as code 20002 with the header info.
        if (netResp == null || ErrorUtils.isNetworkError(error)) {
            ApiError tmp2 = ErrorUtils.asApiError(error);
            ret2 = (tmp2 != null) ? (VolleyError) tmp2 : new CodedError(error, 20002, headerInfo);
        } else if (ret3 != null) {
            // A 2001 error also forces a refresh of the user data.
            if (ErrorUtils.isError2001(ret3))
                UserDataManager.refresh(true);

            ret2 = ret3;
        } else {
            ret2 = error;
        }

        return ret2;
    }



    public VolleyError parseError(String response, int statusCode, VolleyError error) {

        return null;
    }


    @Override //Request()
    public final Response<T> parseNetworkResponse(NetworkResponse netResp) {
        responseHandled = true;
        String response = null;


        // A 304 counts as not modified only for conditional requests with a timestamp; any other
        // 304 has its body decoded.
        notModified = netResp.statusCode == 304 && isConditional() && lastModified != null;
        cacheEntry = HttpHeaderParser.parseCacheHeaders(netResp);

        statusCode = netResp.statusCode;

        headerInfo = new HeaderInfo(tag, netResp.headers, false);

        if (!notModified) {
            try {
                response = decodeBody(netResp);
            } catch (final ParseError e) {
                return Response.error(e);
            }
        }

        long started = System.currentTimeMillis();
        T result;

        try {
            headers = netResp.headers;

            // response is null only after such a 304, and emptyResult is then used unless the
            // request is a cookie request whose timestamp is zero or less.
            if (response == null && hasCacheTimestamp()) {
                if (!notModified)
                    result = emptyResult();
                else
                    result = emptyResult();
            } else if (response == null && !isCookieRequest()) {
                result = emptyResult();
            } else {
                startedParse = true;
                result = parseResponse(response);
            }

            // Cleared only when parsing succeeds; after an IOException the headers stay set.
            headers = null;
        } catch (IOException ex) {
            ParseError pe = new ParseError(ex);
            return Response.error(pe);
        }

        long millis = System.currentTimeMillis() - started;
        parseDuration = millis;

        rawLength = netResp.data != null ? netResp.data.length : 0;
        parsedLength = response != null ? response.length() : 0;

        // isValid is asked with true here and with false at delivery.
        if (callback != null && callback.isValid(true))
            callback.onParsed(result, notModified, params);

        return Response.success(result, cacheEntry);
    }

    @Override //Request()
    public final Response.ErrorListener getErrorListener() {
        return errorDelivery;
    }

    @Override //Request()
    public final Priority getPriority() {
        // All requests share NORMAL priority.
        return Priority.NORMAL;
    }


    /** Builds the request URL from the operation name and the request parameters. */
    @Override //Request()
    public final String getUrl() {
        String key = operationName;

        if (params == null)
            return key;

        if (params instanceof ApiRequest.UrlTransform)
            key = ((ApiRequest.UrlTransform) params).transform(key);

        if (TextUtils.isEmpty(key))
            key = operationName;

        if (!(params instanceof ApiRequest.SuffixSource))
            return key;

        String suffix = ((ApiRequest.SuffixSource) params).getSuffix();
        key = key + (suffix == null ? "" : suffix);

        return key;
    }


    @Override //Request()
    public int getMethod() {
        return params != null && params instanceof ApiRequest.RetryLimited && ((ApiRequest.RetryLimited) params).getRetryLimit() > -1 ? ((ApiRequest.RetryLimited) params).getRetryLimit() : super.getMethod();
    }



}
