// Stand-in for appcompat's package-private AppCompatDelegate.SerialExecutor (R8 names h_2.a_2 in the
// copied dispatcher; the served appcompat 1.3.1 has no such class): runs the tasks given to it one
// after another on the executor it wraps.
package androidx.appcompat.app;

import java.util.ArrayDeque;
import java.util.Queue;
import java.util.concurrent.Executor;

public final class h_2 {
    private h_2() {
    }

    public static final class a_2 implements Executor {
        private final Object lock = new Object();
        private final Queue<Runnable> tasks = new ArrayDeque<>();
        private final Executor executor;
        private Runnable active;

        public a_2(Executor executor) {
            this.executor = executor;
        }

        @Override
        public void execute(Runnable task) {
            synchronized (lock) {
                tasks.add(() -> {
                    try {
                        task.run();
                    } finally {
                        a();
                    }
                });
                if (active == null) {
                    a();
                }
            }
        }

        /** Hands the next queued task to the wrapped executor. */
        public void a() {
            synchronized (lock) {
                if ((active = tasks.poll()) != null) {
                    executor.execute(active);
                }
            }
        }
    }
}
