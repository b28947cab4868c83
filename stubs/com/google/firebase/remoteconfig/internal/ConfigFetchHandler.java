// Stand-in for com.google.firebase.remoteconfig.internal.ConfigFetchHandler (firebase-config, not
// served): the fetch defaults the settings builder starts from.
package com.google.firebase.remoteconfig.internal;

import java.util.concurrent.TimeUnit;

public class ConfigFetchHandler {

    /** Fetched values are reused for 12 hours unless the settings ask for less. */
    public static final long DEFAULT_MINIMUM_FETCH_INTERVAL_IN_SECONDS = TimeUnit.HOURS.toSeconds(12);

    protected ConfigFetchHandler() {
    }
}
