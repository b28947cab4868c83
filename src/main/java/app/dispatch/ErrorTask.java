package app.dispatch;

import androidx.lifecycle.Observer;

/**
 * Hands a request error to an observer on the thread it is posted to. kind 23: the auth token
 * request failed, and the auth observer receives the error.
 */
public final class ErrorTask implements Runnable {
    public final Object target;
    public final int kind;
    public final Object error;

    public ErrorTask(Object target, int kind, Object error) {
        this.target = target;
        this.kind = kind;
        this.error = error;
    }

    @Override
    public void run() {
        ((Observer) target).onChanged(error);
    }
}
