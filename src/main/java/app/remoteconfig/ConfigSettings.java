/*
 * Immutable pair of fetch timeout and minimum fetch interval, copied from a mutable Builder at
 * construction. The Builder defaults to a timeout of 60 and Firebase's default minimum fetch
 * interval.
 */
package app.remoteconfig;

public final class ConfigSettings {

    public final long fetchTimeout;
    public final long minimumFetchInterval;

    public static final class Builder {

        public long fetchTimeout = 60;
        public long minimumFetchInterval = com.google.firebase.remoteconfig.internal.ConfigFetchHandler.DEFAULT_MINIMUM_FETCH_INTERVAL_IN_SECONDS;

        public final void setMinimumFetchInterval(long interval) {
            // Zero is accepted; a negative value such as -1 throws and leaves the previous
            // interval in place.
            if (interval >= 0) {
                this.minimumFetchInterval = interval;
                return;
            }
            throw new IllegalArgumentException("Minimum interval between fetches has to be a non-negative number. " + interval + " is an invalid argument");
        }
    }

    public ConfigSettings(Builder builder) {
        this.fetchTimeout = builder.fetchTimeout;
        this.minimumFetchInterval = builder.minimumFetchInterval;
    }
}
