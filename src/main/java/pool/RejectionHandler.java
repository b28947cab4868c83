package pool;

import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * Decides what happens to a task the background pool cannot take (all threads busy, queue full).
 * Policy 1 runs it on the submitting thread, policy 2 drops it, any other policy refuses it with
 * RejectedExecutionException. A pool that is shutting down drops it in every policy.
 */
public final class RejectionHandler implements RejectedExecutionHandler {
    public final int policy;

    public RejectionHandler(int policy) {
        this.policy = policy;
    }

    @Override
    public void rejectedExecution(Runnable task, ThreadPoolExecutor executor) {
        if (executor.isShutdown()) {
            return;
        }
        switch (policy) {
            case 1:
                task.run();
                break;
            case 2:
                break;
            default:
                throw new RejectedExecutionException("Task " + task + " rejected from " + executor);
        }
    }
}
