/*
 * Value key pairing a count with an executor. equals and hashCode both use the pair, so equal keys
 * share one hash-map entry. The sole constructor leaves executor null, so keys built with it
 * differ by count alone.
 */
package app.scope;

import java.util.Arrays;
import java.util.concurrent.Executor;

import app.util.ObjectUtils;

public final class ExecutorKey {
    public final int count;
    public final Executor executor;
    public ExecutorKey(int count) {
        this.count = count;
        this.executor = null;
    }
    @Override
    public final boolean equals(Object other) {
        if (other == this) {
            return true;
        }
        if (!(other instanceof ExecutorKey)) {
            return false;
        }
        ExecutorKey executorKey = (ExecutorKey) other;
        int otherCount = executorKey.count;
        return this.count == otherCount && ObjectUtils.equal(this.executor, executorKey.executor);
    }
    @Override
    public final int hashCode() {
        Object[] values = new Object[2];
        values[0] = Integer.valueOf(this.count);
        values[1] = this.executor;
        // Hashes the same two values equals compares, keeping equal keys in one bucket.
        return Arrays.hashCode(values);
    }
}
