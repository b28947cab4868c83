package app.request;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.Observer;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.alroto.android.starzcommon.thread.ApiRequest;
import com.alroto.android.starzcommon.thread.ResponseCallback;
import com.alroto.android.starzcommon.util.AppUtil;

import java.util.ArrayList;

import app.activation.ActivationRequest;
import app.activation.AuthManager;
import app.activation.UserDataManager;
import app.network2.RequestQueueManager;
import app.result.SubscriptionInfo;

/**
 * A login with credentials: the subclass builds the credentials request; once it succeeds the user
 * token is fetched through AuthManager.login. The listeners get one ActivationResult per login, on
 * the main thread: without error when the user ended up authenticated, else with the error.
 */
public abstract class AbstractAuthHelper {
    public final String name;
    public final Object lock = new Object();
    public final ArrayList<Observer<ActivationRequest.ActivationResult>> listeners = new ArrayList<>();
    /**
     * True from the credentials request until the result is delivered.
     */
    public boolean running = false;

    public AbstractAuthHelper(String name) {
        this.name = name;
    }

    /**
     * What the user entered. name and offer are optional.
     */
    public static final class AuthParams implements ApiRequest.RequestParams {
        public final String name;
        public final String email;
        public final String password;
        public final SubscriptionInfo offer;

        public AuthParams(String name, String email, String password, SubscriptionInfo offer) {
            this.name = name;
            this.email = email;
            this.password = password;
            this.offer = offer;
        }

        /**
         * The store-user request parameters for action (the password is not in toString).
         */
        public StoreUserRequest.StoreUserParams toStoreParams(StoreUserRequest.StoreUserAction action) {
            return new StoreUserRequest.StoreUserParams(action, email, name, password, offer, AppUtil.appContext, null);
        }

        @Override
        public String toString() {
            return "AuthParams-" + email;
        }
    }

    /**
     * The request that checks the credentials; its callback must get the parsed result.
     */
    public abstract Request createRequest(AuthParams params, ResponseCallback<Boolean> callback);

    /**
     * Adds listener until owner is destroyed (for good when owner is null).
     */
    public final void attachListener(LifecycleOwner owner, final Observer<ActivationRequest.ActivationResult> listener) {
        if (listener == null) {
            return;
        }
        synchronized (this.lock) {
            if (this.listeners.contains(listener)) {
                return;
            }
            this.listeners.add(listener);
        }
        if (owner != null) {
            owner.getLifecycle().addObserver(new LifecycleEventObserver() {
                @Override
                public void onStateChanged(LifecycleOwner source, Lifecycle.Event event) {
                    if (event == Lifecycle.Event.ON_DESTROY) {
                        source.getLifecycle().removeObserver(this);
                        removeListener(listener);
                    }
                }
            });
        }
    }

    public final void removeListener(Observer<ActivationRequest.ActivationResult> listener) {
        synchronized (this.lock) {
            this.listeners.remove(listener);
        }
    }

    /**
     * Attaches listener and starts a login unless one is running (force starts one anyway).
     * Returns whether a login was started.
     */
    public final boolean login(Observer<ActivationRequest.ActivationResult> listener, LifecycleOwner owner, boolean force, AuthParams params) {
        attachListener(owner, listener);
        synchronized (this.lock) {
            if (this.running && !force) {
                return false;
            }
            this.running = true;
        }
        RequestQueueManager.instance.enqueue(createRequest(params, new ResponseCallback<Boolean>() {
            @Override
            public void onError(VolleyError volleyError, ApiRequest.RequestParams operation) {
                deliver(volleyError);
            }

            @Override
            public void onSuccess(Boolean result, ApiRequest.RequestParams operation) {
            }

            @Override
            public void onParsed(Boolean result, boolean fromCache, ApiRequest.RequestParams operation) {
                // The credentials are accepted: the user token decides whether the user is in.
                AuthManager.getInstance().login(new Observer<ActivationRequest.ActivationResult>() {
                    @Override
                    public void onChanged(ActivationRequest.ActivationResult result) {
                        UserDataManager.getInstance().info.removeObserver(this);
                        if (AuthManager.getInstance().isAuthenticated()) {
                            deliver(null);
                        } else {
                            deliver(result != null && result.error != null ? result.error : new VolleyError(name + ": not authenticated"));
                        }
                    }
                }, null, null, false, false, false);
            }

            @Override
            public boolean isValid(boolean mayContainStaleValues) {
                return true;
            }
        }));
        return true;
    }

    /**
     * Ends the running login and tells every listener on the main thread.
     */
    public final void deliver(VolleyError error) {
        final ActivationRequest.ActivationResult result = new ActivationRequest.ActivationResult(null, error == null ? Boolean.TRUE : null, error, error != null);
        final ArrayList<Observer<ActivationRequest.ActivationResult>> targets;
        synchronized (this.lock) {
            this.running = false;
            targets = new ArrayList<>(this.listeners);
        }
        AppUtil.postToMain(new Runnable() {
            @Override
            public void run() {
                for (Observer<ActivationRequest.ActivationResult> target : targets) {
                    target.onChanged(result);
                }
            }
        });
    }
}
