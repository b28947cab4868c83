// Stand-in for com.google.firebase.remoteconfig.FirebaseRemoteConfig (firebase-config, not served).
// There is no remote config backend in this build: a fetch fails with a FirebaseException,
// so callers keep their defaults.
package com.google.firebase.remoteconfig;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseException;

import com.google.firebase.abt.FirebaseABTesting;
import com.google.firebase.remoteconfig.internal.ConfigCacheClient;
import com.google.firebase.remoteconfig.internal.ConfigGetParameterHandler;
import com.google.firebase.remoteconfig.internal.ConfigStorageClient;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class FirebaseRemoteConfig {

    private static FirebaseRemoteConfig instance;

    /** the values in use */
    public final ConfigCacheClient activatedCache = new ConfigCacheClient(new ConfigStorageClient());
    /** the values set as defaults */
    public final ConfigCacheClient defaultsCache = new ConfigCacheClient(new ConfigStorageClient());
    /** reads parameters from the activated values, then from the defaults */
    public final ConfigGetParameterHandler getHandler = new ConfigGetParameterHandler(activatedCache, defaultsCache);
    /** the fetch settings last set */
    public FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder().build();
    /** the A/B testing service the activated experiments go to; none in this build */
    public FirebaseABTesting experimentRegistry;

    /** Each experiment object of the array as a map of its string values. */
    public static List<Map<String, String>> toExperimentList(JSONArray experiments) throws JSONException {
        List<Map<String, String>> list = new ArrayList<>();
        for (int i = 0; i < experiments.length(); i++) {
            JSONObject experiment = experiments.getJSONObject(i);
            Map<String, String> map = new HashMap<>();
            Iterator<String> keys = experiment.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                map.put(key, experiment.getString(key));
            }
            list.add(map);
        }
        return list;
    }

    protected FirebaseRemoteConfig() {
    }

    public static synchronized FirebaseRemoteConfig getInstance() {
        if (instance == null) {
            instance = new FirebaseRemoteConfig();
        }
        return instance;
    }

    /** Keeps the fetch settings for the fetches that follow. */
    public Task<Void> setConfigSettingsAsync(FirebaseRemoteConfigSettings settings) {
        synchronized (this) {
            configSettings = settings;
        }
        return Tasks.forResult(null);
    }

    /** Asks for new values; fails, as no remote config service is available. */
    public Task<Void> fetch() {
        return Tasks.forException(new FirebaseException("Remote config service not available"));
    }

    /** All values by key; none, as nothing was fetched and no defaults were set. */
    public Map<String, FirebaseRemoteConfigValue> getAll() {
        return Collections.emptyMap();
    }
}
