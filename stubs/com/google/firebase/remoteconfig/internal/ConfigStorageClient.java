// Stand-in for com.google.firebase.remoteconfig.internal.ConfigStorageClient (firebase-config, not
// served): where a config cache keeps its container; here in memory for the app's run.
package com.google.firebase.remoteconfig.internal;

public class ConfigStorageClient {
    private ConfigContainer stored;

    public synchronized void write(ConfigContainer container) {
        stored = container;
    }

    /** The stored container, or null. */
    public synchronized ConfigContainer read() {
        return stored;
    }

    public synchronized void clear() {
        stored = null;
    }
}
