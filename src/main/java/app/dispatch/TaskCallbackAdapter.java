package app.dispatch;

import com.google.android.gms.tasks.SuccessContinuation;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

/**
 * A success continuation picked by {@link #kind}. Kind 17 ends a chain whose result nobody reads:
 * the stored defaults are dropped and the chain finishes with null.
 */
public final class TaskCallbackAdapter implements SuccessContinuation {

    public final int kind;

    public TaskCallbackAdapter(int kind) {
        this.kind = kind;
    }

    @Override
    public final Task then(Object result) {
        return Tasks.forResult(null);
    }
}
