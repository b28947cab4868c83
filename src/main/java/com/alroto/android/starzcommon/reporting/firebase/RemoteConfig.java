/*
 * Holds a map of values and runs one Firebase Remote Config fetch cycle for a single listener.
 * fetchUsingIdToken stores the listener and asks for the installation token. onFetchComplete
 * records that token as configVersion, then either reports failure to the listener or applies the
 * fetch settings and passes the next step to a MultiCallbackAdapter. getBoolean and getString read
 * Remote Config's parameter handler directly, checking activated values before defaults. The
 * listener is set and cleared under this object's lock, and isReady reports whether one is
 * registered.
 */
package com.alroto.android.starzcommon.reporting.firebase;

import android.text.TextUtils;

import com.google.android.gms.tasks.Task;
import com.google.firebase.installations.FirebaseInstallations;
import com.google.firebase.installations.InstallationTokenResult;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.google.firebase.remoteconfig.internal.ConfigCacheClient;
import com.google.firebase.remoteconfig.internal.ConfigGetParameterHandler;
import com.alroto.android.starzcommon.util.AppUtil;

import app.dispatch.MultiCallbackAdapter;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Pattern;

public final class RemoteConfig {
    public interface RemoteConfigListener {
        void onFirebaseRemoteConfig(boolean isInit, RemoteConfig config, Exception e);
        Map<String, String> getConcerns();
    }

    /**
     * The installation token from the latest completed token request. When it is empty after a
     * request, onFetchComplete treats the fetch as failed.
     */
    public String configVersion;
    /**
     * The listener waiting for the current fetch. The failure paths in fetchUsingIdToken and
     * onFetchComplete notify it and then set it back to null.
     */
    public RemoteConfigListener listener;
    public final Map<String, Object> values;

    /**
     * The caller's map is stored as is, not copied, so later changes the caller makes to it show
     * through values.
     */
    public RemoteConfig(HashMap values) {
        AppUtil.describeObject(this);
        this.values = values;
    }

    /**
     * Checks the activated values first, then the defaults. In each, only a value matching the true or
     * false pattern counts, and anything else falls through. With no usable value in either, the
     * result is false.
     */
    public static boolean getBoolean(String key) {
        String typeName = "Boolean";
        FirebaseRemoteConfig provider = FirebaseRemoteConfig.getInstance();
        ConfigGetParameterHandler valueStore = provider.getHandler;
        ConfigCacheClient configSource = valueStore.activatedConfigsCache;

        // look in the active values first, then in the defaults
        String value = ConfigGetParameterHandler.getStringFromCache(configSource, key);
        Pattern pattern_true = ConfigGetParameterHandler.TRUE_REGEX;
        Pattern pattern_false = ConfigGetParameterHandler.FALSE_REGEX;

        if (value != null) {
            if (pattern_true.matcher(value).matches()) {
                // Handler listeners are notified only when the value comes from the activated set.
                // Values taken from the defaults below notify no one.
                valueStore.callListeners(key, ConfigGetParameterHandler.getConfigsFromCache(configSource));
                return true;

            } else if (pattern_false.matcher(value).matches()) {
                valueStore.callListeners(key, ConfigGetParameterHandler.getConfigsFromCache(configSource));
                return false;

            }
        }

        configSource = valueStore.defaultConfigsCache;
        value = ConfigGetParameterHandler.getStringFromCache(configSource, key);

        if (value != null) {
            if (pattern_true.matcher(value).matches()) {
                return true;

            } else if (pattern_false.matcher(value).matches()) {
                return false;

            }
        }

        String.format("No value of type '%s' exists for parameter key '%s'.", typeName, key);
        boolean newValue = false;
        return newValue;
    }

    /**
     * Any non-null activated value is returned, with listeners notified. Otherwise the default is
     * returned without notification. With neither, the result is "". Unlike getBoolean, no pattern
     * check applies here.
     */
    public final String getString(String key) {
        String typeName = "String";
        FirebaseRemoteConfig provider = FirebaseRemoteConfig.getInstance();
        ConfigGetParameterHandler valueStore = provider.getHandler;
        ConfigCacheClient source = valueStore.activatedConfigsCache;
        String value = ConfigGetParameterHandler.getStringFromCache(source, key);

        if (value != null) {
            valueStore.callListeners(key, ConfigGetParameterHandler.getConfigsFromCache(source));

        } else {
            source = valueStore.defaultConfigsCache;
            value = ConfigGetParameterHandler.getStringFromCache(source, key);

            if (value == null) {
                String.format("No value of type '%s' exists for parameter key '%s'.", typeName, key);
                value = "";
            }

        }

        return value;
    }

    public final void onFetchComplete(Task<InstallationTokenResult> bgFetchTask) {
        String token = null;
        if (bgFetchTask != null && bgFetchTask.isSuccessful() && bgFetchTask.getResult() != null) {
            token = bgFetchTask.getResult().getToken();
        }

        // A first non-empty token is stored. After that, a token that differs replaces
        // configVersion, even when it is null. For example, a configVersion of "x" with a failed
        // token request becomes null, and the check below then reports failure. A configVersion
        // that is still null with a null token stays null.
        if (TextUtils.isEmpty(this.configVersion) && !TextUtils.isEmpty(token)) {
            this.configVersion = token;

        } else {
            String strTemp = this.configVersion;

            if (strTemp != null) {
                if (!strTemp.equals(token)) {
                    this.configVersion = token;
                }
            }

        }

        // Without a token, the listener is told that initialization failed, with the task's
        // exception, and is cleared, so the settings step below is skipped.
        if (TextUtils.isEmpty(this.configVersion)) {
            synchronized (this) {
                bgFetchTask.getException();
                listener.onFirebaseRemoteConfig(true, this, bgFetchTask.getException());
                listener = null;
            }
        }

        if (listener == null) {
            Objects.toString(listener);
            Objects.toString(bgFetchTask);
            if (bgFetchTask != null) {
                bgFetchTask.getException();
            }
        } else {
            // In debug builds, remote values can be fetched again after 60 seconds. Other builds
            // keep the library's default minimum interval.
            FirebaseRemoteConfigSettings.Builder builder = new FirebaseRemoteConfigSettings.Builder();
            if (AppUtil.isDebug) {
                builder.setMinimumFetchIntervalInSeconds(60L);
            }

            FirebaseRemoteConfigSettings settings = builder.build();
            FirebaseRemoteConfig provider = FirebaseRemoteConfig.getInstance();
            Task<Void> forwardedTask = provider.setConfigSettingsAsync(settings);
            // What happens after the settings are applied is handled by this adapter, which is
            // bound to this config. This method does not notify the listener on that path.
            MultiCallbackAdapter bgLogic = new MultiCallbackAdapter(19, this);
            forwardedTask.addOnCompleteListener(bgLogic);

            Objects.toString(listener);
            Objects.toString(bgFetchTask);
            Objects.toString(forwardedTask);
        }
    }

    /**
     * Starts the fetch cycle for listener: asks Firebase Installations for the installation token
     * and goes on in onFetchComplete, which fetches the remote values and tells the listener once.
     * Without Firebase set up the listener is told at once that the fetch failed.
     */
    public final void fetchUsingIdToken(RemoteConfigListener listener) {
        synchronized (this) {
            this.listener = listener;
        }
        Task<InstallationTokenResult> tokenTask;
        try {
            // Passing false lets Firebase return a cached token instead of forcing a refresh.
            // getInstance throws IllegalStateException when no Firebase app has been set up.
            tokenTask = FirebaseInstallations.getInstance().getToken(false);
        } catch (IllegalStateException e) {
            synchronized (this) {
                if (this.listener != null) {
                    this.listener.onFirebaseRemoteConfig(true, this, e);
                }
                this.listener = null;
            }
            return;
        }
        tokenTask.addOnCompleteListener(this::onFetchComplete);
    }

    /**
     * The current value of each named parameter, in the given order, so a listener can report the
     * values it depends on.
     */
    public final Map<String, String> addConcern(String[] names) {
        // A LinkedHashMap keeps the names in the order given. A repeated name keeps its first
        // position and holds one value, so ["a","b","a"] gives keys a and b. A name with no value
        // in either set maps to "".
        Map<String, String> concerns = new java.util.LinkedHashMap<String, String>();
        for (String name : names) {
            concerns.put(name, getString(name));
        }
        return concerns;
    }

    /**
     * This is true from fetchUsingIdToken until a failure path clears the listener.
     */
    public final boolean isReady() {
        boolean ready = false;
        synchronized (this) {
            if (listener != null) ready = true;
        }
        return ready;
    }
}
