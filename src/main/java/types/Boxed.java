/*
 * Serializable immutable holder for one value, printed as that value or as "null".
 */
package types;

import java.io.Serializable;

public final class Boxed<T> implements Serializable {

    public final T value;

    public Boxed(T value) {
        this.value = value;
    }

    @Override
    public final String toString() {
        return String.valueOf(this.value);
    }
}
