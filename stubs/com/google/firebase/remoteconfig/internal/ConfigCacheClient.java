// Stand-in for com.google.firebase.remoteconfig.internal.ConfigCacheClient (firebase-config, not
// served): a config container held in storage, with the task of the last read or write.
package com.google.firebase.remoteconfig.internal;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class ConfigCacheClient {
    /** where the container is kept */
    public final ConfigStorageClient storage;
    /** the task of the last read or write; null when the cache must read storage again */
    public Task<ConfigContainer> cachedTask;

    public ConfigCacheClient(ConfigStorageClient storage) {
        this.storage = storage;
    }

    /** Stores the container; the task gives it back once stored. */
    public Task<ConfigContainer> put(ConfigContainer container) {
        storage.write(container);
        Task<ConfigContainer> task = Tasks.forResult(container);
        synchronized (this) {
            cachedTask = task;
        }
        return task;
    }

    /** The stored container, or null when there is none or it cannot be read. */
    public ConfigContainer getBlocking() {
        Task<ConfigContainer> task = get();
        return task.isComplete() && task.isSuccessful() ? task.getResult() : null;
    }

    /** The stored container, read from storage when not cached. */
    public synchronized Task<ConfigContainer> get() {
        if (cachedTask == null || (cachedTask.isComplete() && !cachedTask.isSuccessful())) {
            cachedTask = Tasks.forResult(storage.read());
        }
        return cachedTask;
    }
}
