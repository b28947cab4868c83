/*
 * Delivers one cast failure to the manager's error listeners: run copies manager.listeners under
 * that list's lock, then calls onCastError with status and message on each ErrorCallback whose
 * isSafe returns true.
 */
package events;

import com.google.android.gms.common.api.Status;

import app.player.CastManager;

import java.util.ArrayList;

/**
 * Tells the cast manager's error listeners (CastManager.ErrorCallback) that a cast request failed,
 * with its status and a message naming the request.
 */
public final class CastErrorTask implements Runnable {
    public final int kind;
    public final CastManager manager;
    public final Status status;
    public final String message;

    public CastErrorTask(int kind, CastManager manager, Status status, String message) {
        this.kind = kind;
        this.manager = manager;
        this.status = status;
        this.message = message;
    }

    @Override
    public void run() {
        // With no manager there is no listener list to notify.
        if (manager == null)
            return;
        ArrayList<CastManager.SafeListener> copy;
        // Copying under the lock lets callbacks run without holding it, so a listener that
        // registers or unregisters during onCastError does not disturb this loop.
        synchronized (manager.listeners) {
            copy = new ArrayList<>(manager.listeners);
        }
        for (CastManager.SafeListener listener : copy) {
            if (listener instanceof CastManager.ErrorCallback && listener.isSafe())
                ((CastManager.ErrorCallback) listener).onCastError(status, message);
        }
    }
}
