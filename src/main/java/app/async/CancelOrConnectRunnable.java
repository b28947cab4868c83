/*
 * Runs one of two deferred actions chosen by opCode. Opcode 0 cancels a Future that is still
 * pending and then runs an optional follow-up Runnable. Any other opcode completes a bound service
 * connection from an IBinder.
 */
package app.async;

import android.os.IBinder;
import android.os.RemoteException;

import binding.BoundServiceConnection;
import binding.ConnectionTask;
import binding.RemoteServiceProxy;

import diagnostics.DebugFlags;

import java.util.concurrent.Future;

public final class CancelOrConnectRunnable implements Runnable {

    public final Object primary, secondary;
    public final int opCode;

    public CancelOrConnectRunnable(Object o, int opCode, Object o1) {
        primary = o;
        this.opCode = opCode;
        secondary = o1;
    }

    @Override
    public final void run() {
        switch (opCode) {
            case 0: {
                Future future = (Future) this.primary;
                Runnable runnable = (Runnable) this.secondary;
                // A future that is already done or cancelled is left alone, and the follow-up is
                // not run.
                if (!future.isDone() && !future.isCancelled()) {
                    future.cancel(true);
                    int i = DebugFlags.level;
                    if (runnable != null) {
                        runnable.run();
                    }
                }
            } break;

            default: {
                final BoundServiceConnection connection = (BoundServiceConnection) primary;
                IBinder binder = (IBinder) this.secondary;
                // Runs under the connection's lock. A null binder or a failure to build the proxy
                // reports failure and leaves state unchanged.
                synchronized (connection) {
                    if (binder == null) {
                        connection.onConnectionFailed(0, "Null service connection");
                        return;
                    }
                    try {
                        connection.service = new RemoteServiceProxy(binder);
                    } catch (RemoteException e) {
                        connection.onConnectionFailed(0, e.getMessage());
                        return;
                    }
                    // State becomes 2 only after the proxy exists, and then a ConnectionTask is
                    // queued on the owner's executor.
                    connection.state = 2;
                    connection.owner.executor.execute(new ConnectionTask(0, connection));
                }
            }
            break;
        }
    }
}
