package tasks;

/**
 * App runnables R8 merged into one class; kind picks the action, value and target are its
 * captures. PlayerToolbar.scheduleAction posts kind 2 with its action id and itself.
 */
public final class LoadResult implements Runnable {
    public final int value;
    public final int kind;
    public final Object target;

    public LoadResult(int value, int kind, Object target) {
        this.value = value;
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 2:
                // kind 2's body was lost; nothing in the tree tells what it did.
                return;
            default:
                return;
        }
    }
}
