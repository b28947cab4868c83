package types;

import functions.Initializer;
import internal.Intrinsics;
import markers.UninitializedMarker;

import java.io.Serializable;

public final class Lazy<T> implements Serializable {
    public Lazy(Initializer<? extends T> initializer) {
        this.initializer = initializer;
        this.value = UninitializedMarker.INSTANCE;
        this.lock = this;
    }

    public Initializer<? extends T> initializer;
    public volatile Object value;
    public final Object lock;

    /**
     * Serializes as Boxed, which forces initialization first.
     */
    private final Object writeReplace() {
        return new Boxed<>(getValue());
    }

    /**
     * Double-checked: once the value is set, the volatile read skips the lock. If the initializer
     * throws, the value stays unset and the next call retries.
     */
    public final T getValue() {
        Object t2;
        Object t = this.value;
        if (t != UninitializedMarker.INSTANCE) {
            return (T) t;
        }
        synchronized (this.lock) {
            t2 = this.value;
            if (t2 == UninitializedMarker.INSTANCE) {
                Initializer<? extends T> initializer = this.initializer;
                Intrinsics.checkNotNull(initializer);
                t2 = initializer.invoke();
                this.value = t2;
                // Dropped after use so that whatever it captured can be garbage-collected.
                this.initializer = null;
            }
        }
        return (T) t2;
    }

    public final String toString() {
        return this.value != UninitializedMarker.INSTANCE ? String.valueOf(getValue()) : "Lazy value not initialized yet.";
    }
}
