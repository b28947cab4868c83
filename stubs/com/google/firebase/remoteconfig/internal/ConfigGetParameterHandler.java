// Stand-in for com.google.firebase.remoteconfig.internal.ConfigGetParameterHandler (firebase-config,
// not served): reads a parameter from the activated values, then from the defaults.
package com.google.firebase.remoteconfig.internal;

import org.json.JSONException;

import java.util.regex.Pattern;

public class ConfigGetParameterHandler {

    /** values read as true */
    public static final Pattern TRUE_REGEX = Pattern.compile("^(1|true|t|yes|y|on)$", Pattern.CASE_INSENSITIVE);
    /** values read as false */
    public static final Pattern FALSE_REGEX = Pattern.compile("^(0|false|f|no|n|off|)$", Pattern.CASE_INSENSITIVE);

    /** the values in use */
    public final ConfigCacheClient activatedConfigsCache;
    /** the default values */
    public final ConfigCacheClient defaultConfigsCache;

    public ConfigGetParameterHandler(ConfigCacheClient activatedConfigsCache, ConfigCacheClient defaultConfigsCache) {
        this.activatedConfigsCache = activatedConfigsCache;
        this.defaultConfigsCache = defaultConfigsCache;
    }

    /**
     * Tells the personalization listeners that the activated value of key was read. Personalization
     * is not part of this build, so no listener is registered and there is nobody to tell.
     */
    public void callListeners(String key, ConfigContainer container) {
        if (container == null) {
            return;
        }
    }

    /** The value of key in the cache's container as text; null without a container or value. */
    public static String getStringFromCache(ConfigCacheClient cacheClient, String key) {
        ConfigContainer configs = getConfigsFromCache(cacheClient);
        if (configs == null || configs.configs == null) {
            return null;
        }
        try {
            return configs.configs.getString(key);
        } catch (JSONException e) {
            return null;
        }
    }

    /** The cache's container, or null. */
    public static ConfigContainer getConfigsFromCache(ConfigCacheClient cacheClient) {
        return cacheClient.getBlocking();
    }
}
