package app.tasks;

/**
 * Cleanup steps posted to the main thread; kind picks the step. AuthResultCallback posts kind 2
 * once a login or logout outcome is handled.
 */
public final class CleanupTask implements Runnable {
    public final int kind;

    public CleanupTask(int kind) {
        this.kind = kind;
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
