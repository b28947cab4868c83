/*
 * Immutable serializable pair with null-safe value equality and a toString of the form (first,
 * second).
 */
package types;

import kotlin.jvm.internal.Intrinsics;

import java.io.Serializable;

public final class Pair2<A, B> implements Serializable {

   public final A first;
    public final B second;

    public Pair2(A first, B second) {
        this.first = first;
        this.second = second;
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof Pair2)) {
            return false;
        }
        Pair2 pair2 = (Pair2) obj;
        // areEqual treats two nulls as equal and otherwise uses equals, so Pair2(null, 1) equals
        // Pair2(null, 1).
        if (!Intrinsics.areEqual(this.first, pair2.first) || !Intrinsics.areEqual(this.second, pair2.second)) {
            return false;
        }
        return true;
    }

    public final int hashCode() {
        int i = 0;
        A a = this.first;
        // Null components hash to 0. For example, a first hash of 2 and a second hash of 5 give
        // 2*31+5 = 67.
        int hashCode = (a == null ? 0 : a.hashCode()) * 31;
        B b = this.second;
        if (b != null) {
            i = b.hashCode();
        }
        return hashCode + i;
    }

    public final String toString() {
        return "(" + this.first + ", " + this.second + ")";
    }
}
