package core;

import androidx.fragment.app.FragmentTransaction;

/**
 * Commits a prepared fragment transaction when run, so the commit can wait in a PausableExecutor
 * until its owner is resumed.
 */
public final class FragmentCommitTask implements Runnable {
    public final FragmentTransaction transaction;

    public FragmentCommitTask(FragmentTransaction transaction) {
        this.transaction = transaction;
    }

    @Override
    public void run() {
        transaction.commit();
    }
}
