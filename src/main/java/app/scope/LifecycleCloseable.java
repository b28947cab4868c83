package app.scope;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;

import app.api.ModuleApi;

import java.io.Closeable;

/**
 * Registered as a lifecycle observer, close runs automatically on ON_DESTROY.
 */
public interface LifecycleCloseable extends Closeable, LifecycleObserver, ModuleApi {
    @Override
    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    void close();
}
