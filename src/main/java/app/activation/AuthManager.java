/*
 * Tracks sign-in state around one cached UserToken: the query methods read that token from
 * ContentCache, and for some checks the cached account and user info, to answer authentication,
 * authorization and subscription questions. login keeps at most one unfinished UserTokenRequest at
 * a time and sends it to the shared queue. When a play session is running without a start offset,
 * it first sends a playback request. AuthResultCallback handles the token response, and
 * saveAuthState persists two flags that are read back when no fresh token is cached. The nested
 * steps are the activation requests that removeObservers detaches from.
 */
package app.activation;

import android.content.Context;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;

import com.android.volley.VolleyError;
import com.alroto.android.starzcommon.reporting.appsflyer.AppsFlyerTracker;
import com.alroto.android.starzcommon.thread.ApiRequest;
import com.alroto.android.starzcommon.thread.PlaybackRequest;
import com.alroto.android.starzcommon.thread.ResponseCallback;
import com.alroto.android.starzcommon.util.AppUtil;

import app.content.AppConfig;
import app.content.ContentCache;
import hd.PlaySession;
import app.content.UserAccount;
import app.content.UserInfo;
import app.content.UserToken;
import app.dispatch.DispatchTask;
import app.network.ErrorUtils;
import app.player.BasePlayer;
import app.request.ConfigurationRequest;
import app.request.UserTokenRequest;
import app.request.AbstractAuthHelper;
import app.request.StoreUserRequest;
import app.network2.RequestQueueManager;
import com.android.volley.Request;
import app.future.FutureResult;
import app.content.BaseModel;
import app.content.UserActivation;
import app.request.ActivationCodeRequest;
import app.content.BridgeSettings;
import app.request.BridgeTokenRequest;

import java.util.Objects;
import java.util.concurrent.ExecutionException;

/**
 * One shared instance is created lazily by getInstance. currentTask is the state that crosses
 * threads, and login guards it with lock.
 */
public final class AuthManager {
    /**
     * Set by getInstance on its first call and null until then.
     */
    public static AuthManager instance;
    public final String tag = AppUtil.describeObject(this);
    /**
     * Guards the check-and-replace of currentTask in login, so two concurrent logins cannot both
     * start a token request.
     */
    public final Object lock = new Object();
    /**
     * Written under lock in login. The playback callback reads it without the lock and enqueues it
     * once the playback request ends, whether it succeeds or fails.
     */
    public UserTokenRequest currentTask = null;
    /**
     * The five activation steps are created with the manager and live as long as it does; four of
     * them are reached by removeObservers.
     */
    public final RegistrationCodeStep registrationCodeStep = new RegistrationCodeStep();
    public final BridgeTokenStep bridgeTokenStep = new BridgeTokenStep();
    public final AffiliateInitStep affiliateInitStep = new AffiliateInitStep();
    public final AffiliateInitRetryStep affiliateInitRetryStep = new AffiliateInitRetryStep();
    public final AffiliateFinalStep affiliateFinalStep = new AffiliateFinalStep();
    /**
     * Email and password login (for "Basic" affiliates): the store-user Login action checks the
     * credentials, then the user token is fetched.
     */
    public final AbstractAuthHelper guestAuthHelper = new AbstractAuthHelper("GuestLogin") {
        @Override
        public Request createRequest(AuthParams params, ResponseCallback<Boolean> callback) {
            // The Login action params come from the caller's AuthParams, and the callback receives
            // a Boolean result.
            return new StoreUserRequest(AppUtil.appContext, params.toStoreParams(StoreUserRequest.StoreUserAction.Login), callback);
        }
    };
    /**
     * Callback for the playback request that login sends ahead of the token request. The token
     * request is enqueued from onSuccess or onError, so it waits for the playback call to finish.
     */
    public final ResponseCallback authCallback = new ResponseCallback() {
        @Override
        public final boolean isValid(boolean mayContainStaleValues) {
            return true;
        }

        @Override
        public final void onParsed(Object result, boolean fromCache, ApiRequest.RequestParams requestParams) {
            PlaySession playSession = (PlaySession) result;
            Objects.toString(playSession);
            Objects.toString(requestParams);
            Objects.toString(currentTask);
        }

        @Override
        public final void onSuccess(Object result, ApiRequest.RequestParams requestParams) {
            PlaySession playSession = (PlaySession) result;
            Objects.toString(playSession);
            Objects.toString(requestParams);
            Objects.toString(currentTask);
            // The player is released only after the playback call has succeeded; the error path
            // below skips this and just enqueues the token request.
            BasePlayer.getInstance().releasePlayer(false, false, false, false);
            // currentTask is read into a local once, so the null check and the enqueue see the
            // same request even if a concurrent login replaces the field.
            UserTokenRequest userTokenRequest = currentTask;
            if (userTokenRequest != null) {
                RequestQueueManager.instance.enqueue(userTokenRequest);
            }
        }

        @Override
        public final void onError(VolleyError error, ApiRequest.RequestParams requestParams) {
            Objects.toString(requestParams);
            Objects.toString(currentTask);
            UserTokenRequest userTokenRequest = currentTask;
            // The token request is enqueued on failure too, so a failing playback call does not
            // stall the login.
            if (userTokenRequest != null) {
                RequestQueueManager.instance.enqueue(userTokenRequest);
            }
        }
    };

    static {
    }

    /**
     * Acts only when the cached configuration has a custom endpoint. It sends a
     * ConfigurationRequest, blocks the calling thread on its future, then finishes the tracker's
     * preparation. An interrupted wait or a failed request is swallowed and finishPrepare is
     * skipped; without a custom endpoint nothing is sent. The delete paths call this with true,
     * which sends the request with false.
     */
    public static void refreshUserData(AuthManager authManager, boolean isDelete) {
        authManager.getClass();
        if (LoaderRegistry.getInstance().configurationLoader.getCachedData().hasCustomEndpoint()) {
            FutureResult<AppConfig> result = new FutureResult();
            // The request gets the inverse of isDelete. Callers on the delete path pass true.
            ConfigurationRequest configurationRequest = new ConfigurationRequest(AppUtil.appContext, result, !isDelete);
            RequestQueueManager.instance.enqueue(configurationRequest);
            try {
                result.get();
                AppsFlyerTracker.getInstance().finishPrepare();
            } catch (InterruptedException ignored) {
            } catch (ExecutionException ignored) {
            }
        }
    }

    /**
     * Both flags are written synchronously with commit, so a read right after, from
     * isAuthenticatedCached or a new AuthResultCallback, sees the new values.
     */
    public static void saveAuthState(AuthManager authManager, Context context) {
        authManager.getClass();
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("com.alroto.tv.auth.state.is.authN", authManager.isAuthenticated()).putBoolean("com.alroto.tv.auth.state.is.authN.not.authZ", authManager.isAuthenticatedNoAuthz()).commit();
    }

    /**
     * Invalidates the cached token if one exists; with no cached token it does nothing.
     */
    public static void clearSessionState() {
        UserToken userToken = ContentCache.getInstance().get(UserToken.class, null);
        if (userToken != null) {
            userToken.invalidate(AppUtil.appContext);
        }
    }

    /**
     * Only refreshes a session that already exists. When not authenticated, it posts the current
     * user info value to the observer on the main thread, cancels the future and returns without
     * sending any request. Otherwise it runs login with refreshOnError true and no lifecycle
     * owner, so an observer is fed through a posted DispatchTask rather than a lifecycle-bound
     * observation.
     */
    public final void ensureLoggedIn(Observer authresultAdapter, FutureResult result) {
        isAuthenticated();
        Objects.toString(result);
        Objects.toString(authresultAdapter);
        if (!isAuthenticated()) {
            if (authresultAdapter != null) {
                // hands the observer the current user info state, as login does through info
                AppUtil.postToMain(new Runnable() {
                    @Override
                    public void run() {
                        authresultAdapter.onChanged(UserDataManager.getInstance().info.getValue());
                    }
                });
            }
            if (result != null) {
                // Cancelling tells the future's holder that no token request will be made for it.
                result.cancel(true);
                return;
            }
            return;
        }
        login(authresultAdapter, null, result, true, false, false);
    }

    /**
     * Both the method and the inner block lock AuthManager.class, so the instance is created once.
     */
    public static synchronized AuthManager getInstance() {
        AuthManager get;
        synchronized (AuthManager.class) {
            if (AuthManager.instance == null) {
                AuthManager.instance = new AuthManager();
            }
            get = AuthManager.instance;
        }

        return get;
    }

    /**
     * Returns the cached token's sessionToken, or null when no token is cached or it has no
     * session token; the two checks mirror isAuthenticated.
     */
    public final String getUserId() {
        String sessionToken = null;
        UserToken token = ContentCache.getInstance().get(UserToken.class, null);
        if (token != null && token.hasSessionToken(this)) {
            sessionToken = token.sessionToken;
        }

        return sessionToken;
    }

    /**
     * Returns the token's residencyCountry when isAuthenticated holds. With excludeLimited set, it
     * also returns null for accountStatus 22, the case isLimitedAccount reports. Example: an
     * authenticated token with status 22 yields the field when excludeLimited is false and null
     * when it is true.
     */
    public final String getAccessToken(final boolean excludeLimited) {
        UserToken token = ContentCache.getInstance().get(UserToken.class, null);
        if (token != null && token.hasSessionToken(this) && (!excludeLimited || (!token.hasSessionToken(this) || token.accountStatus != 22))) {
            return token.residencyCountry;
        }
        return null;
    }

    /**
     * Signed in means a cached token exists and hasSessionToken is true; isActive is not consulted
     * here.
     */
    public final boolean isAuthenticated() {
        UserToken userToken = ContentCache.getInstance().get(UserToken.class, null);
        return userToken != null && userToken.hasSessionToken(this);
    }

    /**
     * Same test as isAuthenticated, plus accountStatus 22.
     */
    public final boolean isLimitedAccount() {
        UserToken userToken = ContentCache.getInstance().get(UserToken.class, null);
        return userToken != null && (userToken.hasSessionToken(this) && userToken.accountStatus == 22);
    }

    /**
     * The token branch needs an active token with a session token and accountStatus 37 or 41. Only
     * with inAppCheck set does it fall back on the cached account's receiptStatus being 37 or 41
     * while hasActiveSubscription holds. hasActiveSubscription requires an inactive token, so the
     * branches cover disjoint tokens: an active one matches only through accountStatus, an
     * inactive one only through receiptStatus.
     */
    public final boolean hasActivePlayback(boolean inAppCheck) {
        UserToken userToken = ContentCache.getInstance().get(UserToken.class, null);
        return (userToken != null && userToken.isActive(this) && userToken.hasSessionToken(this) && (userToken.accountStatus == 37 || userToken.accountStatus == 41)) || inAppCheck && hasActiveSubscription() && (((UserAccount) UserDataManager.getInstance().accountDetails.getCachedData()).receiptStatus == 37 || ((UserAccount) UserDataManager.getInstance().accountDetails.getCachedData()).receiptStatus == 41);
    }

    /**
     * Same two-branch shape as hasActivePlayback, with the values 32 and 42.
     */
    public final boolean hasPendingPlayback(boolean inAppCheck) {
        UserToken userToken = ContentCache.getInstance().get(UserToken.class, null);
        return (userToken != null && userToken.isActive(this) && userToken.hasSessionToken(this) && (userToken.accountStatus == 32 || userToken.accountStatus == 42)) || inAppCheck && hasActiveSubscription() && (((UserAccount) UserDataManager.getInstance().accountDetails.getCachedData()).receiptStatus == 32 || ((UserAccount) UserDataManager.getInstance().accountDetails.getCachedData()).receiptStatus == 42);
    }

    /**
     * The token branch accepts an active, session-holding token with accountStatus 3, 22, 23 or
     * 12. Only when that fails and inAppCheck is set does it fall back on receiptStatus 3 under
     * hasActiveSubscription; the fallback is rejected when the token's accountStatus is 36.
     */
    public final boolean hasAuthorizedSubscription(boolean inAppCheck) {
        UserToken userToken = ContentCache.getInstance().get(UserToken.class, null);
        boolean hasAuthorizedAccount = userToken != null && userToken.isActive(this) && userToken.hasSessionToken(this) && (userToken.accountStatus == 3 || userToken.accountStatus == 22 || userToken.accountStatus == 23 || userToken.accountStatus == 12);
        if (!hasAuthorizedAccount && inAppCheck) {
            // The token is read again for the fallback; when hasActiveSubscription is false, the
            // && stops before it is dereferenced.
            UserToken currentToken = ContentCache.getInstance().get(UserToken.class, null);
            hasAuthorizedAccount = hasActiveSubscription() && ((UserAccount) UserDataManager.getInstance().accountDetails.getCachedData()).receiptStatus == 3 && !(currentToken.hasSessionToken(this) && currentToken.accountStatus == 36);
        }

        return hasAuthorizedAccount;
    }

    /**
     * Checks only isActive, without hasSessionToken, unlike isAuthenticated.
     */
    public final boolean isAuthenticatedNoAuthz() {
        UserToken userToken = ContentCache.getInstance().get(UserToken.class, null);
        return userToken != null && userToken.isActive(this);
    }

    /**
     * Compares the user id stored on the delete path of AuthResultCallback with the current
     * account token, ignoring case. It is true only when an id was stored, the user is signed in
     * again and the ids differ. Example: an id stored for one account, then a sign-in with another
     * account, gives true.
     */
    public final boolean wasLoggedOutAsOtherUser(Context context) {
        String string = PreferenceManager.getDefaultSharedPreferences(context).getString("com.alroto.tv.auth.state.logout.userId", null);
        return !TextUtils.isEmpty(string) && isAuthenticated() && !string.equalsIgnoreCase(UserDataManager.getInstance().getAccountToken());
    }

    /**
     * Uses the live token when one is cached and isFreshWithin(Long.MAX_VALUE) holds. Otherwise it
     * falls back on the flag saveAuthState last committed, which defaults to false if never saved.
     */
    public final boolean isAuthenticatedCached(Context context) {
        UserToken userToken = ContentCache.getInstance().get(UserToken.class, null);
        if (userToken == null || !userToken.isFreshWithin(Long.MAX_VALUE)) {
            return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("com.alroto.tv.auth.state.is.authN", false);
        }

        return userToken.hasSessionToken(this);
    }

    /**
     * receiptStatus 999 of the cached account, considered only when hasActiveSubscription holds.
     */
    public final boolean isOwnerAccount() {
        return hasActiveSubscription() && ((UserAccount) UserDataManager.getInstance().accountDetails.getCachedData()).receiptStatus == 999;
    }

    /**
     * Requires a session token, an inactive token and isOttSubscription on the cached user info.
     * The inAppCheck branches of the playback and authorization checks depend on this method.
     */
    public final boolean hasActiveSubscription() {
        UserToken userToken = ContentCache.getInstance().get(UserToken.class, null);
        return userToken != null && userToken.hasSessionToken(this) && !userToken.isActive(this) && ((UserInfo) UserDataManager.getInstance().info.getCachedData()).isOttSubscription();
    }

    /**
     * Detaches the observer from the registration-code step and the three affiliate steps.
     */
    public final void removeObservers(Observer<ActivationRequest.ActivationResult> observer) {
        this.registrationCodeStep.removeObserver(observer);
        this.affiliateInitStep.removeObserver(observer);
        this.affiliateFinalStep.removeObserver(observer);
        this.affiliateInitRetryStep.removeObserver(observer);
    }

    /**
     * Starts a token request unless one is still running. When currentTask exists and is not
     * finished, it does nothing and returns false; otherwise it returns true. Under lock it may
     * invalidate the session, hooks the observer to user info, and builds a new UserTokenRequest
     * with an AuthResultCallback. It then enqueues that request directly or behind a playback
     * request. With a futureResult it then blocks until the result arrives.
     */
    public final boolean login(Observer<ActivationRequest.ActivationResult> observer, LifecycleOwner lifecycleOwner, FutureResult<UserToken> futureResult, boolean refreshOnError, boolean expectLimited, boolean notifyOnError) {
        Objects.toString(observer);
        Objects.toString(lifecycleOwner);
        Objects.toString(futureResult);
        synchronized (this.lock) {
            if (this.currentTask == null || this.currentTask.finished) {
                // The cached token is invalidated before the callback is built below, so the
                // callback's snapshot of the previous state is taken after this step. The same
                // flag reaches the callback as logoutRequested.
                if (expectLimited) {
                    clearSessionState();
                }
                if (observer != null) {
                    // A lifecycle owner binds the observer to user info; without one, the observer
                    // is handed to a DispatchTask posted to the main thread.
                    if (lifecycleOwner != null) {
                        UserDataManager.getInstance().info.observe(lifecycleOwner, observer);
                    } else {
                        ActivationRequest liveData = UserDataManager.getInstance().info;
                        AppUtil.traceCaller();
                        Objects.toString(liveData.getValue());
                        Objects.toString(observer);
                        AppUtil.postToMain(new DispatchTask(liveData, 18, observer));
                    }
                }
                // With a future, the caller can wait on the result; otherwise only the callback
                // sees it.
                if (futureResult != null) {
                    this.currentTask = new UserTokenRequest(AppUtil.appContext, futureResult, new AuthResultCallback(this, expectLimited, new AuthObserver(this), notifyOnError, observer), new UserTokenRequest.UserTokenParams(refreshOnError)) {
                        @Override
                        public final VolleyError parseError(String response, int statusCode, VolleyError volleyError) {
                            // On the delete path, error codes 10002 and 10004 trigger
                            // refreshUserData, which may block on a configuration request. Null is
                            // returned for every error.
                            if (((UserTokenParams) params).isDelete) {
                                switch (ErrorUtils.getErrorCode(volleyError)) {
                                    case 10002:
                                    case 10004:
                                        AuthManager.refreshUserData(AuthManager.this, true);
                                }
                            }
                            return null;
                        }
                    };
                } else {
                    this.currentTask = new UserTokenRequest(AppUtil.appContext, new AuthResultCallback(this, expectLimited, new AuthObserver(this), notifyOnError, observer), new UserTokenRequest.UserTokenParams(refreshOnError)) {
                        @Override
                        public final VolleyError parseError(String response, int statusCode, VolleyError volleyError) {
                            if (((UserTokenParams) params).isDelete) {
                                switch (ErrorUtils.getErrorCode(volleyError)) {
                                    case 10002:
                                    case 10004:
                                        AuthManager.refreshUserData(AuthManager.this, true);
                                }
                            }
                            return null;
                        }
                    };
                }
                // Only a session of type PlaySession can trigger the playback request; any other
                // session, or none, enqueues the token request at once.
                BasePlayer.PlaySession playSession = BasePlayer.getInstance().getCurrentPlaySession();
                if (playSession instanceof PlaySession) {
                    PlaySession session = (PlaySession) playSession;
                    // A session that is not stopped and has no start time gets a playback request
                    // first. currentTask then goes out from authCallback when that request ends.
                    if (!session.isStopped && session.startOffset <= 0) {
                        Request<PlaySession> playbackRequest = new PlaybackRequest(AppUtil.appContext, authCallback, PlaybackRequest.PlaybackParams.forSession(session));
                        BasePlayer.getInstance().isPipActive(true);
                        Objects.toString(session);
                        playbackRequest.toString();
                        RequestQueueManager.instance.enqueue(playbackRequest);
                    } else {
                        RequestQueueManager.instance.enqueue(this.currentTask);
                    }
                } else {
                    RequestQueueManager.instance.enqueue(this.currentTask);
                }
            } else {
                // A running request is left alone, and the caller's observer and future are not
                // attached to it.
                return false;
            }
        }
        // The wait happens after the lock is released, so logins on other threads are refused
        // meanwhile instead of blocked. An interruption or failure is swallowed and true is still
        // returned.
        if (futureResult != null) {
            try {
                futureResult.get();
            } catch (InterruptedException ignored) {
            } catch (ExecutionException ignored) {
            }
        }
        return true;
    }

    /**
     * Ignores the params passed in and sends fresh default params. Its data is the shared
     * UserActivation model, and its cache duration of 60000 ms is 60 seconds.
     */
    public static final class RegistrationCodeStep extends ActivationRequest<Object, ActivationCodeRequest> {

        public RegistrationCodeStep() {
            super("RegistrationCode");
        }

        @Override
        public final boolean isCacheable() {
            return false;
        }

        @Override
        public final ContentTask createRequest(CallbackAdapter callbackAdapter, ActivationCodeRequest.ActivationCodeParams activationCodeParams, ActivationCodeRequest activationCodeRequest) {
            return new ActivationCodeRequest(AppUtil.appContext, callbackAdapter, new ActivationCodeRequest.ActivationCodeParams());
        }

        @Override
        public final Object getData() {
            return (UserActivation) BaseModel.getOrCreate(null, UserActivation.class, null, false);
        }

        @Override
        public final long getCacheDuration() {
            return 60000L;
        }
    }

    /**
     * Sends a bridge token request with no params; its data is the shared BridgeSettings model.
     */
    public static final class BridgeTokenStep extends ActivationRequest<Object, BridgeTokenRequest> {

        public BridgeTokenStep() {
            super("BridgeToken");
        }

        @Override
        public final boolean isCacheable() {
            return false;
        }

        @Override
        public final ContentTask createRequest(CallbackAdapter callbackAdapter, ActivationCodeRequest.ActivationCodeParams activationCodeParams, BridgeTokenRequest bridgeTokenRequest) {
            return new BridgeTokenRequest(AppUtil.appContext, callbackAdapter);
        }

        @Override
        public final Object getData() {
            return (BridgeSettings) BaseModel.getOrCreate(null, BridgeSettings.class, null, false);
        }
    }

    /**
     * Passes the caller's activation params straight through; its data is the same UserActivation
     * model as the registration step.
     */
    public static final class AffiliateInitStep extends ActivationRequest<Object, ActivationCodeRequest> {

        public AffiliateInitStep() {
            super("AffiliateInit");
        }

        @Override
        public final boolean isCacheable() {
            return false;
        }

        @Override
        public final ContentTask createRequest(CallbackAdapter callbackAdapter, ActivationCodeRequest.ActivationCodeParams activationCodeParams, ActivationCodeRequest activationCodeRequest) {
            return new ActivationCodeRequest(AppUtil.appContext, callbackAdapter, activationCodeParams);
        }

        @Override
        public final Object getData() {
            return (UserActivation) BaseModel.getOrCreate(null, UserActivation.class, null, false);
        }
    }

    /**
     * Same name, request and data as AffiliateInitStep; it differs only in that requiresAuth
     * returns true.
     */
    public static final class AffiliateInitRetryStep extends ActivationRequest<Object, ActivationCodeRequest> {

        public AffiliateInitRetryStep() {
            super("AffiliateInit");
        }

        @Override
        public final boolean isCacheable() {
            return false;
        }

        @Override
        public final boolean requiresAuth() {
            return true;
        }

        @Override
        public final ContentTask createRequest(CallbackAdapter callbackAdapter, ActivationCodeRequest.ActivationCodeParams activationCodeParams, ActivationCodeRequest activationCodeRequest) {
            return new ActivationCodeRequest(AppUtil.appContext, callbackAdapter, activationCodeParams);
        }

        @Override
        public final Object getData() {
            return (UserActivation) BaseModel.getOrCreate(null, UserActivation.class, null, false);
        }
    }

    /**
     * Builds its params from the affiliate field of the shared UserActivation model, leaving the
     * other three params null.
     */
    public static final class AffiliateFinalStep extends ActivationRequest<Object, ActivationCodeRequest> {

        public AffiliateFinalStep() {
            super("AffiliateFinal");
        }

        @Override
        public final boolean isCacheable() {
            return false;
        }

        @Override
        public final ContentTask createRequest(CallbackAdapter callbackAdapter, ActivationCodeRequest.ActivationCodeParams activationCodeParams, ActivationCodeRequest activationCodeRequest) {
            UserActivation activation = BaseModel.getOrCreate(null, UserActivation.class, null, false);
            return new ActivationCodeRequest(AppUtil.appContext, callbackAdapter, new ActivationCodeRequest.ActivationCodeParams(activation.affiliate, null, null, null));
        }

        @Override
        public final Object getData() {
            return (UserActivation) BaseModel.getOrCreate(null, UserActivation.class, null, false);
        }
    }
}
