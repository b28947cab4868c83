/*
 * Handles the response of the token request that AuthManager.login builds. At construction it
 * snapshots three before-states: authenticated, the cached authenticated flag and authorized.
 * Parsing and success compare the new token against them to decide whether user data is reset and
 * refreshed and how user info is reloaded, then persist the new flags. Delete responses and
 * selected error codes go to handleLoginOutcome, which signs the user out locally.
 */
package app.activation;

import android.content.Context;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import androidx.lifecycle.Observer;

import com.android.volley.VolleyError;
import com.alroto.android.starzcommon.thread.ApiRequest;
import com.alroto.android.starzcommon.thread.ResponseCallback;
import com.alroto.android.starzcommon.util.AppUtil;

import app.content.AppConfig;
import app.content.BaseModel;
import app.content.ContentCache;
import hd.PlaySession;
import app.content.UserToken;
import app.dispatch.ErrorTask;
import app.dispatch.TaskRunnable;
import app.download.DownloadManagerBase;
import app.imageloading.PreferencesHelper;
import app.network.ErrorUtils;
import app.request.UserTokenRequest;
import app.tasks.CleanupTask;

import java.util.HashSet;
import java.util.Objects;

public final class AuthResultCallback implements ResponseCallback<UserToken> {
        public final AuthManager authManager;
        /**
         * Set from login's expectLimited. When true, onParsed resets user data and onSuccess
         * reloads with true, whatever the token shows.
         */
        public final boolean logoutRequested;
        /**
         * The AuthObserver passed to the info reloads and to the TaskRunnable posted by
         * handleLoginOutcome.
         */
        public final Observer observer;
        public final boolean notifyOnError;
        /**
         * The caller's observer from login, used only to post an ErrorTask; it may be null.
         */
        public final Observer callback;
        public final boolean wasAuthenticated;
        public final boolean wasAuthenticatedNoAuthz;
        public final boolean wasAuthorizedNoAuthz;

        public AuthResultCallback(AuthManager authManager, boolean logoutRequested, AuthObserver authObserver, boolean notifyOnError, final Observer callback) {
            this.authManager = authManager;
            this.logoutRequested = logoutRequested;
            this.observer = authObserver;
            this.notifyOnError = notifyOnError;
            this.callback = callback;
            // The snapshots are taken when login builds the request, before any response, so the
            // handlers compare before and after.
            this.wasAuthenticated = authManager.isAuthenticated();
            // Falls back on the persisted flag when no fresh token is cached, as
            // isAuthenticatedCached does.
            this.wasAuthenticatedNoAuthz = authManager.isAuthenticatedCached(AppUtil.appContext);
            Context context = AppUtil.appContext;
            UserToken userToken = ContentCache.getInstance().get(UserToken.class, null);
            // Without a fresh cached token the last persisted state is used
            this.wasAuthorizedNoAuthz = userToken != null && userToken.isFreshWithin(Long.MAX_VALUE) ? userToken.isActive(authManager)
                    : PreferenceManager.getDefaultSharedPreferences(context).getBoolean("com.alroto.tv.auth.state.is.authN.not.authZ", false);
        }

        /**
         * With isDelete, it first records the account token for wasLoggedOutAsOtherUser and clears
         * download visibility state. It also refreshes PlaySession entries, empties the profile
         * welcome set and sets the no-resplash flag. Both paths then clear the session, refresh
         * and reset user data, persist the flags and notify the observer on the main thread.
         */
        public final void handleLoginOutcome(boolean isDelete) {
            if (isDelete) {
                this.authManager.getClass();
                Context context = AppUtil.appContext;
                String accountToken = UserDataManager.getInstance().getAccountToken();
                // An empty account token leaves any previously stored id in place.
                if (!TextUtils.isEmpty(accountToken)) {
                    PreferenceManager.getDefaultSharedPreferences(context).edit().putString("com.alroto.tv.auth.state.logout.userId", accountToken).commit();
                }
                DownloadManagerBase downloadManager = DownloadManagerBase.instance;
                // Download cleanup is skipped when no download manager instance exists.
                if (downloadManager != null) {
                    Context downloadPrefsContext = AppUtil.appContext;
                    PreferenceManager.getDefaultSharedPreferences(downloadPrefsContext).edit().remove("com.alroto.mobile.downloads.unseen").commit();
                    PreferencesHelper.setCompletedDownloadsVisible(AppUtil.appContext, false);
                    downloadManager.refreshState();
                    // the list listeners get the emptied download list on the main thread
                    AppUtil.postToMain(new Runnable() {
                        @Override
                        public void run() {
                            downloadManager.refreshLocalItems();
                        }
                    });
                }
                ContentCache.getInstance().refreshSubclasses(AppUtil.appContext, PlaySession.class);
                Context profilePrefsContext = AppUtil.appContext;
                PreferenceManager.getDefaultSharedPreferences(profilePrefsContext).edit().putStringSet("com.alroto.isShowNewProfileWelcome", new HashSet<>()).commit();
                // apply writes asynchronously, unlike the committed writes above.
                PreferenceManager.getDefaultSharedPreferences(AppUtil.appContext).edit().putBoolean("com.alroto.logout.no.resplash", true).apply();
            }
            AppUtil.postToMain(new CleanupTask(2));
            // The configuration is read before the session is cleared and is used for the restart
            // check below.
            AppConfig config = LoaderRegistry.getInstance().configurationLoader.getCachedData();
            this.authManager.getClass();
            AuthManager.clearSessionState();
            UserDataManager.refresh(false);
            UserDataManager.reset(false);
            // Saved after clearSessionState and the reset, so the persisted flags describe the
            // cleared session.
            AuthManager.saveAuthState(this.authManager, AppUtil.appContext);
            // Only the delete path can call AppSession.restart, and only when the configuration
            // has a custom endpoint whose URL changed.
            if (isDelete && config != null && config.hasCustomEndpoint() && config.hasUrlChanged()) {
                AppSession.restart(AppUtil.appContext, Boolean.FALSE);
            }
            AppUtil.postToMain(new TaskRunnable(10, this.observer));
        }


        /**
         * A delete request failing with 10002 or 10004 signs out with isDelete. Code 10001 signs
         * out without isDelete unless notifyOnError is set. Any other error, or 10001 with
         * notifyOnError, is posted to the caller's observer and dropped when there is none.
         */
        @Override
        public final void onError(VolleyError error, ApiRequest.RequestParams params) {
            UserToken userToken = BaseModel.getOrCreate(null, UserToken.class, null, false);
            final int errorCode = ErrorUtils.getErrorCode(error);
            String logTag = this.authManager.tag;
            Objects.toString(params);
            Objects.toString(userToken);
            if (((UserTokenRequest.UserTokenParams) params).isDelete && (errorCode == 10002 || errorCode == 10004)) {
                handleLoginOutcome(true);
            } else if (errorCode == 10001 && !this.notifyOnError) {
                handleLoginOutcome(false);
            } else if (this.callback != null) {
                AppUtil.postToMain(new ErrorTask(this.callback, 23, error));
            }
            Objects.toString(error);
        }

        @Override
        public final boolean isValid(boolean forceInvalid) {
            return true;
        }

        /**
         * Always calls refreshUserData first, with true for delete params, which may block on a
         * configuration request. Null params count as not delete. Delete params then go to
         * handleLoginOutcome. Otherwise user data is reset and refreshed when logout was requested
         * or the session or its isActive state changed against the snapshot.
         */
        @Override
        public final void onParsed(UserToken userToken, boolean isDelete, ApiRequest.RequestParams params) {
            String logTag = this.authManager.tag;
            Objects.toString(params);
            Objects.toString(userToken);

            boolean afterRefreshData = false;
            if (params != null && ((UserTokenRequest.UserTokenParams) params).isDelete) {
                afterRefreshData = true;
            }
            AuthManager.refreshUserData(this.authManager, afterRefreshData);
            if (afterRefreshData) {
                handleLoginOutcome(true);
            } else {
                if ((userToken.hasSessionToken(this.authManager) || !this.wasAuthenticatedNoAuthz) && (!userToken.hasSessionToken(this.authManager) || this.wasAuthenticatedNoAuthz)) {
                    if (userToken.hasSessionToken(this.authManager) && this.wasAuthenticatedNoAuthz && (userToken.isActive(this.authManager) || !this.wasAuthorizedNoAuthz)) {
                        userToken.isActive(this.authManager);
                    }
                }
                // Example: signed in before and after, active now but wasAuthorizedNoAuthz false,
                // matches the last clause and triggers the reset. An unchanged session with
                // unchanged isActive does not.
                if (this.logoutRequested || (!userToken.hasSessionToken(this.authManager) && this.wasAuthenticated) || (userToken.hasSessionToken(this.authManager) && !this.wasAuthenticated)
                        || (userToken.hasSessionToken(this.authManager) && this.wasAuthenticated && (userToken.isActive(this.authManager) && !this.wasAuthorizedNoAuthz || !userToken.isActive(this.authManager) && this.wasAuthorizedNoAuthz))) {
                    UserDataManager.reset(false);
                    UserDataManager.refresh(false);
                }
            }
        }

        /**
         * Reloads user info through the AuthObserver with the third argument true when logout was
         * requested or the session or its isActive state changed against the snapshot. It passes
         * false when nothing changed, then commits the new flags.
         */
        @Override
        public final void onSuccess(UserToken userToken, ApiRequest.RequestParams params) {
            String logTag = this.authManager.tag;
            Objects.toString(params);
            Objects.toString(userToken);
            if (this.logoutRequested || !userToken.hasSessionToken(this.authManager) && this.wasAuthenticated) {
                UserDataManager.getInstance().info.reload(this.observer, null, true, null);
            } else if (!userToken.hasSessionToken(this.authManager) || this.wasAuthenticated) {
                // Reached with no session before or after, or with a session both before and now;
                // a newly gained session falls to the final else and reloads with true.
                if (!userToken.hasSessionToken(this.authManager) || !this.wasAuthenticated) {
                    UserDataManager.getInstance().info.reload(this.observer, null, false, null);
                } else if (userToken.isActive(this.authManager) || !this.wasAuthorizedNoAuthz) {
                    // Both signed in: the reload is true only when isActive differs from
                    // wasAuthorizedNoAuthz. Example: active now and false before gives true.
                    if (!userToken.isActive(this.authManager) || this.wasAuthorizedNoAuthz) {
                        UserDataManager.getInstance().info.reload(this.observer, null, false, null);
                    } else {
                        UserDataManager.getInstance().info.reload(this.observer, null, true, null);
                    }
                } else {
                    UserDataManager.getInstance().info.reload(this.observer, null, true, null);
                }
            } else {
                UserDataManager.getInstance().info.reload(this.observer, null, true, null);
            }
            AuthManager.saveAuthState(this.authManager, AppUtil.appContext);
        }
    }
