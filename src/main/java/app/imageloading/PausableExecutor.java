package app.imageloading;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModel;

import app.player.BasePlayer;
import com.alroto.android.starzcommon.util.AppUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.Executor;

/**
 * Runs tasks for a lifecycle owner. While paused they are queued and replayed by resume;
 * main-thread tasks are posted to the owner's view. Starts paused.
 */
public final class PausableExecutor extends ViewModel implements Executor {

    /**
     * Allows the target object to expose the PausableExecutor queue
     * */
    public interface PausableExecutorProvider {
        PausableExecutor getPausableExecutor();
    }

    /**
     * <p>
     * Runs the task through the PausableExecutor of the owner if applicable,
     * otherwise through the one of the host activity if applicable,
     * otherwise directly.
     * </p>
     * */
    public static void executeOnOwner(Runnable tasks, androidx.lifecycle.LifecycleOwner target, String deliver) {
        if(target instanceof PausableExecutorProvider) {
            final PausableExecutor executor = ((PausableExecutorProvider) target).getPausableExecutor();
            if(executor != null) {
                // Goes through execute, so the wrapper is queued while paused and otherwise handed
                // to the main thread only when the owner has a view.
                executor.execute(executor.wrapTask(deliver, tasks));
                return;
            }
        }
        if(target instanceof Fragment) {
            final FragmentActivity hostActivity = ((Fragment) target).getActivity();
            if(hostActivity instanceof PausableExecutorProvider) {
                final PausableExecutor executor = ((PausableExecutorProvider) hostActivity).getPausableExecutor();
                if (executor != null) {
                    executor.execute(executor.wrapTask(deliver, tasks));
                    return;
                }
            }
        }

        // No executor found: runs at once on the calling thread.
        tasks.run();
    }

    public final class PausableRunnable implements Runnable {
        public final Runnable task;
        public final String label;

        public PausableRunnable(@NonNull final Runnable task,
                                @NonNull final String label) {
            this.task = task;
            this.label = label;
            synchronized (wrappers) {
                // Registered under the raw task, replacing any earlier wrapper for it.
                wrappers.put(task, this);
            }
        }

        @Override
        public void run() {
            // release the wrapper before the task runs or is queued again
            cancel(this);

            // skip the task when the owner is not ready any more
            if(!AppUtil.isLifecycleReady(owner, false)) {
                return;
            }

            // In picture-in-picture the task runs even when paused.
            if(!paused || BasePlayer.isInPip(owner)) {
                task.run();
            } else {
                synchronized (wrappers) {
                    wrappers.put(task, this);
                }
                synchronized (pendingTasks) {
                    // resume runs this wrapper again, which repeats the lifecycle and pause
                    // checks.
                    pendingTasks.add(this);
                }
            }
        }

        @Override
        public String toString() {
            return "PausableRunnable-" + super.toString() + "-" + label;
        }
    }

    // the lifecycle owner whose view runs the posted tasks
    public androidx.lifecycle.LifecycleOwner owner;
    public String tag;

    // wrappers keyed by the task they wrap
    public final HashMap<Runnable, Runnable> wrappers = new HashMap<>();
    // tasks are queued while paused
    public boolean paused = true;
    // while set, tasks are queued even in picture-in-picture
    public boolean ignoreLifecycle = true;
    public Bundle savedState;
    /**
     * Holds raw tasks from execute and wrappers from posts that ran while paused.
     */
    public final ArrayList<Runnable> pendingTasks = new ArrayList<>(1);
    // set when created without an owner
    public final boolean standalone;

    public PausableExecutor(androidx.lifecycle.LifecycleOwner owner) {
        this.owner = owner;
        this.tag = AppUtil.describeObject(this) + "-" + AppUtil.describeObject(owner);
        standalone = false;
    }

    /**
     * No lifecycle owner provided.
     * */
    public PausableExecutor() {
        // owner and tag stay null.
        standalone = true;
    }

    @Override
    public final void onCleared() {
        // Detaches the owner and drops queued tasks and wrappers, keeping no saved state.
        reset(null);
    }

    public void postDelayed(@NonNull final Runnable tasks, final long delay) {
        dispatch(tasks, owner, true, delay);
    }

    public void dispatch(final Runnable tasks, @NonNull final androidx.lifecycle.LifecycleOwner owner, final boolean onMain, final long delay) {
        AppUtil.isLifecycleReady(owner, false);

        // posted tasks need the view of a ready owner
        final boolean lifecycleState = AppUtil.isLifecycleReady(owner, false);
        final View decorView;
        if(lifecycleState) {
            if(owner instanceof Fragment) {
                decorView = ((Fragment) owner).getView();
            } else if(owner instanceof Activity) {
                final Activity hostActivity = (Activity) owner;
                decorView = hostActivity.getWindow().getDecorView();
            } else {
                decorView = null;
            }
        } else {
            decorView = null;
        }

        // Queue while paused, except in picture-in-picture once resume has cleared
        // ignoreLifecycle.
        synchronized (pendingTasks) {
        if (paused && (!BasePlayer.isInPip(owner) || ignoreLifecycle)) {
            // Queue the task while the executor is paused
            synchronized (pendingTasks) {
                if(!onMain) {
                    // Queued raw, so resume runs it directly on its own thread, without the
                    // lifecycle check.
                    pendingTasks.add(tasks);
                } else if(decorView != null){
                    // the wrapper queues itself again if still paused when it runs
                    final PausableRunnable wrapped = (PausableRunnable) (tasks instanceof PausableRunnable
                            ? tasks
                            : wrapTask(delay <= 0 ? "execute-paused-post" : "execute-paused-delayed", tasks));
                    if(delay <= 0) {
                        decorView.post(wrapped);
                    } else {
                        // delayed post
                        decorView.postDelayed(wrapped, delay);
                    }
                }
                // without a view the posted task is dropped
            }
        } else if(onMain && decorView != null) {
            final PausableRunnable wrapped = (PausableRunnable) (tasks instanceof PausableRunnable
                    ? tasks
                    : wrapTask(delay <= 0 ? "execute-post" : "execute-delayed", tasks));
            if(delay <= 0) {
                decorView.post(wrapped);
            } else {
                // delayed post
                decorView.postDelayed(wrapped, delay);
            }
        } else if(!onMain && decorView != null) {
            // the task itself is run, without a wrapper
            AppUtil.postToMain(tasks);
        }
        }
    }

    public void post(@NonNull final Runnable tasks) {
        // -1 posts without delay; any value of 0 or less does the same.
        dispatch(tasks, owner, true, -1);
    }

    @Override
    public void execute(@NonNull final Runnable tasks) {
        // Queued while paused. Otherwise it is posted to the main thread only when the owner has a
        // view; with no view it does not run.
        dispatch(tasks, owner, false, -1);
    }

    /**
     * Detaches the owner, pauses the executor, clears the wrappers and the queued
     * tasks and keeps the given state.
     * @param savedInstance the state to keep
     * */
    public void reset(@Nullable final Bundle savedInstance) {
        this.owner = null;
        // Until the next resume, picture-in-picture no longer bypasses the queue. Callbacks
        // already posted to a view are not removed here.
        this.ignoreLifecycle = true;
        paused = true;
        synchronized (wrappers) {
            wrappers.clear();
        }
        synchronized (pendingTasks) {
            pendingTasks.clear();
        }
        this.savedState = savedInstance;
    }

    public void resume() {
        final ArrayList<Runnable> tasks;
        synchronized (pendingTasks) {
            paused = false;
            ignoreLifecycle = false;
            // Copied and cleared under the lock, then run outside it, so a task that queues again
            // does not change the list being iterated. Runs on the calling thread.
            tasks = new ArrayList<>(pendingTasks);
            pendingTasks.clear();
        }

        for (int i = 0; i < tasks.size(); i++) {
            tasks.get(i).run();
        }
    }

    public Runnable wrapTask(final String label, final Runnable tasks) {
        synchronized (wrappers) {
            // reuse the existing wrapper of the task
            Runnable runnable = wrappers.get(tasks);
            if(runnable == null) {
                runnable = new PausableRunnable(tasks, label);
            }

            return runnable;
        }
    }

    /**
     * Removes the task and its wrapper from the wrappers, the view callbacks and the queue.
     * */
    public void cancel(@NonNull final Runnable tasks) {
        final Runnable task;
        final Runnable wrappedTask;
        synchronized (wrappers) {
            // task is the unwrapped runnable, wrappedTask its wrapper from the map
            if(tasks instanceof PausableRunnable) {
                task = ((PausableRunnable) tasks).task;
                // The queue and the view may hold either the raw task or its wrapper, so both are
                // removed.
                wrappedTask = wrappers.remove(task);
            } else {
                task = tasks;
                wrappedTask = wrappers.remove(task);
            }
        }

        // if the owner is still attached
        final View decorView;
        // View callbacks are removed only while the owner is ready; otherwise they stay posted.
        if(AppUtil.isLifecycleReady(owner, false)) {
            if(owner instanceof Fragment) {
                decorView = ((Fragment) owner).getView();
            } else if(owner instanceof Activity) {
                final Activity hostActivity = (Activity) owner;
                decorView = hostActivity.getWindow().getDecorView();
            } else {
                decorView = null;
            }
        } else {
            decorView = null;
        }

        if(decorView != null) {
            boolean cancelled = task != null && decorView.removeCallbacks(task);
            cancelled = (wrappedTask != null && decorView.removeCallbacks(wrappedTask)) || cancelled;
        }

        synchronized (pendingTasks) {
            if(task != null) {
                // ArrayList.remove drops only the first occurrence.
                pendingTasks.remove(task);
            }

            if (wrappedTask != null) {
                pendingTasks.remove(wrappedTask);
            }
        }
    }
}
