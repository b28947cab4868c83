// Stand-in for com.google.firebase.perf.config.ConfigurationFlag (firebase-perf, not served): one
// performance-monitoring setting and the keys it is read under (app metadata, remote config,
// device cache).
package com.google.firebase.perf.config;

public abstract class ConfigurationFlag<T> {

    protected ConfigurationFlag() {
    }

    /** The value used when no source sets one; null when the flag has none. */
    protected T getDefault() {
        return null;
    }

    /** The key in the remote config; null when the flag is not read from there. */
    protected String getRemoteConfigFlag() {
        return null;
    }

    /** The key in the app's manifest metadata; null when the flag is not read from there. */
    protected String getMetadataFlag() {
        return null;
    }

    /** The key in the device cache; null when the flag is not cached. */
    protected String getDeviceCacheFlag() {
        return null;
    }

    /**
     * First check of the flag's subclass (R8 name a()); a subclass that is asked it answers it
     * (network.NetworkStatus: a network of type 1 exists). The flag itself has no answer.
     */
    public boolean a() {
        throw new UnsupportedOperationException(getClass().getName() + " does not answer a()");
    }

    /**
     * Second check of the flag's subclass (R8 name b()); a subclass that is asked it answers it
     * (network.NetworkStatus: the active network is connected). The flag itself has no answer.
     */
    public boolean b() {
        throw new UnsupportedOperationException(getClass().getName() + " does not answer b()");
    }
}
