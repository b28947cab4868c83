// Stand-in for com.google.firebase.remoteconfig.internal.ConfigFetchHandler (firebase-config, not
// served): the fetch defaults the settings builder starts from.
package com.google.firebase.remoteconfig.internal;

import java.util.concurrent.TimeUnit;

public class ConfigFetchHandler {

    /** Fetched values are reused for 12 hours unless the settings ask for less. */
    public static final long DEFAULT_MINIMUM_FETCH_INTERVAL_IN_SECONDS = TimeUnit.HOURS.toSeconds(12);

    protected ConfigFetchHandler() {
    }

    /** The outcome of one fetch: its status and, when values were fetched, their container. */
    public static class FetchResponse {
        public static final int STATUS_BACKEND_UPDATES_FETCHED = 0;
        public static final int STATUS_BACKEND_HAS_NO_UPDATES = 1;
        public static final int STATUS_LOCAL_STORAGE_USED = 2;

        public final int status;
        public final ConfigContainer fetchedConfigs;

        public FetchResponse(int status, ConfigContainer fetchedConfigs) {
            this.status = status;
            this.fetchedConfigs = fetchedConfigs;
        }
    }
}
