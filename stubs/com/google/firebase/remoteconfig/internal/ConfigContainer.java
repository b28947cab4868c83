// Stand-in for com.google.firebase.remoteconfig.internal.ConfigContainer (firebase-config, not
// served): one set of config values, when it was fetched, and its A/B experiments.
package com.google.firebase.remoteconfig.internal;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Date;

public class ConfigContainer {
    /** the fetch time given to defaults, which were never fetched */
    public static final Date DEFAULTS_FETCH_TIME = new Date(0L);

    public final JSONObject configs;
    public final Date fetchTime;
    /** the A/B experiments the values come with */
    public final JSONArray experiments;
    public final JSONObject personalizationMetadata;

    /** the container as one JSON object, as the library stores it */
    public final JSONObject containerJson = new JSONObject();

    public ConfigContainer(JSONObject configs, Date fetchTime, JSONArray experiments, JSONObject personalizationMetadata)
            throws JSONException {
        containerJson.put("configs_key", configs);
        containerJson.put("fetch_time_key", fetchTime.getTime());
        containerJson.put("abt_experiments_key", experiments);
        containerJson.put("personalization_metadata_key", personalizationMetadata);
        this.configs = configs;
        this.fetchTime = fetchTime;
        this.experiments = experiments;
        this.personalizationMetadata = personalizationMetadata;
    }
}
