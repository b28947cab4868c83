/*
 * Defers looking up the "firebase" namespace entry in a RemoteConfigComponent until call() runs
 * and returns it as a plain Object, so it can be handed to an executor or task.
 */
package app.remoteconfig;

import com.google.firebase.remoteconfig.RemoteConfigComponent;

import java.util.concurrent.Callable;

public final class FirebaseValueCallable implements Callable {
    public final RemoteConfigComponent config;

    public FirebaseValueCallable(RemoteConfigComponent configStore) {
        this.config = configStore;
    }

    @Override // java.util.concurrent.Callable
    public final Object call() {
        return this.config.get("firebase");
    }
}
