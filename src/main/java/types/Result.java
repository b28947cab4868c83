/*
 * Helpers for results stored as plain Objects, where a failure is marked by wrapping its Throwable
 * in Failure.
 */
package types;

import kotlin.jvm.internal.Intrinsics;

import java.io.Serializable;

public final class Result<T> implements Serializable {

    /**
     * Returns the wrapped exception for a Failure and null for any other value, including null
     * itself.
     */
    public static final Throwable exceptionOrNull(Object value) {
        if (value instanceof Failure) {
            return ((Failure) value).exception;
        }
        return null;
    }

    public static final class Failure implements Serializable {
        public final Throwable exception;
        public Failure(Throwable exception) {
            // A null exception is rejected with an exception, so hashCode never sees null.
            Intrinsics.checkNotNullParameter(exception, "exception");
            this.exception = exception;
        }

        public final boolean equals(Object obj) {
            return (obj instanceof Failure) && Intrinsics.areEqual(this.exception, ((Failure) obj).exception);
        }

        public final int hashCode() {
            return this.exception.hashCode();
        }

        public final String toString() {
            return "Failure(" + this.exception + ')';
        }
    }
}
