/*
 * Lazily computed, thread-safe value. getValue runs the initializer once, caches the result and
 * drops the initializer. Serializing writes only the computed value, wrapped in a Boxed.
 */
package types;

import kotlin.UNINITIALIZED_VALUE;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;

import java.io.Serializable;

public final class Lazy<T> implements Serializable {
    public Lazy(Function0<? extends T> initializer) {
        this.initializer = initializer;
        this.value = UNINITIALIZED_VALUE.INSTANCE;
        // Locks on itself, so outside code that synchronizes on this instance shares the same
        // lock.
        this.lock = this;
    }

    public Function0<? extends T> initializer;
    public volatile Object value;
    public final Object lock;

    /**
     * Java serialization calls this in place of writing the object, which forces initialization
     * first.
     */
    private final Object writeReplace() {
        return new Boxed<>(getValue());
    }

    public final T getValue() {
        Object t2;
        // The fast path reads the volatile field without locking. The second check inside the lock
        // stops two threads from both running the initializer.
        Object t = this.value;
        if (t != UNINITIALIZED_VALUE.INSTANCE) {
            return (T) t;
        }
        synchronized (this.lock) {
            t2 = this.value;
            if (t2 == UNINITIALIZED_VALUE.INSTANCE) {
                Function0<? extends T> initializer = this.initializer;
                Intrinsics.checkNotNull(initializer);
                t2 = initializer.invoke();
                this.value = t2;
                // Clearing the initializer releases whatever it captured. This happens only after
                // value has been set, so later calls never reach it.
                this.initializer = null;
            }
        }
        return (T) t2;
    }

    public final String toString() {
        return this.value != UNINITIALIZED_VALUE.INSTANCE ? String.valueOf(getValue()) : "Lazy value not initialized yet.";
    }
}
