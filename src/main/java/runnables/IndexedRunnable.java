package runnables;

/**
 * App runnables without captures that R8 merged into one class; index picks the action.
 */
public final class IndexedRunnable implements Runnable {
    public final int index;

    public IndexedRunnable(int index) {
        this.index = index;
    }

    @Override
    public final void run() {
        switch (this.index) {
            case 6:
                // kind 6's body was lost; nothing in the tree tells what it did.
                return;
            default:
                return;
        }
    }
}
