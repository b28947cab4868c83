/*
 * Runs one of several deferred actions chosen by an integer opcode, so one Runnable type can be
 * posted for billing updates, cast device status, service connect and disconnect, listener
 * fan-out, identity changes, data resets, task continuations, chip dispatch and install results.
 * Each instance holds a target and an argument whose expected types depend on the opcode, and
 * run() casts them and performs the matching branch. Opcodes 0 through 10 have their own branches,
 * and any other value falls through to install-result delivery. A pairing of opcode and objects
 * that does not match throws ClassCastException when run.
 */
package app.async;

import android.content.ComponentName;
import android.os.RemoteException;

import billing.PurchaseListener;

import cast.AppMetadata;
import cast.CastClient;
import cast.DeviceSettings;
import cast.RemoteMediaPlayer;
import cast.StatusUpdateHandler;

import chips.ChipGroupDispatcher;
import chips.ChipGroupOwner;

import client.ListenerCall;
import client.ListenerEntry;
import client.ListenerEvent;
import client.ListenerRegistry;
import client.RemoteService;
import client.ServiceClient;
import client.ServiceComponents;
import client.ServiceConnectionHandler;
import client.ServiceWorker;
import client.SubscriptionResumeFragment;

import com.google.android.gms.tasks.RuntimeExecutionException;

import common.Checks;

import diagnostics.DebugFlags;

import install.InstallListenerHolder;
import install.InstallResult;
import install.InstallResultListener;

import internal.CastUtils;
import internal.DeviceStatus;

import sync.ConnectorCallback;
import sync.Host;
import sync.HostComponent;
import sync.Identity;
import sync.IdentityComponent;
import sync.RemoteDataService;
import sync.ResetRequest;
import sync.ServiceConnector;
import sync.ServiceLogger;

import threads.ThreadGuard;

import w7.Task;

/**
 * Take any type of action that needs to be run asynchronously.
 */
public final class ActionRunnable implements Runnable {
    /**
     * Selects the branch taken in run(); set once at construction.
     */
    public final int opcode;
    /**
     * Type depends on opcode, for example a StatusUpdateHandler for 1 or a Task for 8 and 9.
     */
    public final Object target;
    public final Object argument;

    @Override
    public final void run() {
        switch(opcode) {
            case 0: {
                com.android.billingclient.api.b_2 client = (com.android.billingclient.api.b_2) target;
                BillingUpdate update = (BillingUpdate) argument;
                // The listener holder is read from the client; only a registered listener receives
                // the update.
                BillingListenerHolder holder = (BillingListenerHolder) client.d.c;
                if(holder.listener != null) {
                    ((PurchaseListener) holder.listener).onUpdate(update, null);
                } else {
                    // No listener registered: only the static state is read.
                    int code = BillingListenerHolder.statusCode;
                    int level = DebugFlags.level;
                }
            } break;

            case 1: {
                StatusUpdateHandler handler = (StatusUpdateHandler) target;
                DeviceStatus status = (DeviceStatus) argument;

                RemoteMediaPlayer remoteMediaPlayer = handler.player;
                AppMetadata metadata = status.metadata;
                // The listener is read once before any state changes. A null listener still lets
                // every stored field update but suppresses all callbacks.
                CastClient.Listener listener = remoteMediaPlayer.listener;
                // Metadata is replaced and reported only when it differs from what is stored.
                if(!CastUtils.equal(metadata, remoteMediaPlayer.metadata)) {
                    remoteMediaPlayer.metadata = metadata;
                    if(null != listener) { listener.onMetadataChanged(metadata); }
                }
                double volume = status.volume;
                boolean volumeChanged = false;
                // A NaN volume is ignored, and tiny differences do not count: stored 0.5 and new
                // 0.50000005 differ by 5e-8, which is not over 1e-7, so nothing changes, while 0.6
                // would be stored and flagged.
                if(!Double.isNaN(volume) && Math.abs(volume - remoteMediaPlayer.volume) > 1e-7) {
                    remoteMediaPlayer.volume = volume;
                    volumeChanged = true;
                }
                boolean muted = status.muted;
                if(muted != remoteMediaPlayer.muted) {
                    remoteMediaPlayer.muted = muted;
                    volumeChanged = true;
                }
                RemoteMediaPlayer.LOG.debug("hasVolumeChanged=%b, mFirstDeviceStatusUpdate=%b", Boolean.valueOf(volumeChanged), Boolean.valueOf(remoteMediaPlayer.firstDeviceStatusUpdate));
                // On the first status update the callback fires even when nothing changed, so the
                // listener gets an initial value.
                if(listener != null && (volumeChanged || remoteMediaPlayer.firstDeviceStatusUpdate)) {
                    listener.onVolumeChanged();
                }
                Double.isNaN(status.volumeStep);
                int activeInputState = status.activeInputState;
                boolean activeInputChanged = false;
                if(activeInputState != remoteMediaPlayer.activeInputState) {
                    remoteMediaPlayer.activeInputState = activeInputState;
                    activeInputChanged = true;
                }
                RemoteMediaPlayer.LOG.debug("hasActiveInputChanged=%b, mFirstDeviceStatusUpdate=%b", Boolean.valueOf(activeInputChanged), Boolean.valueOf(remoteMediaPlayer.firstDeviceStatusUpdate));
                if(listener != null && (activeInputChanged || remoteMediaPlayer.firstDeviceStatusUpdate)) {
                    listener.onActiveInputStateChanged(remoteMediaPlayer.activeInputState);
                }
                int standbyState = status.standbyState;
                boolean standbyStateChanged = false;
                if(standbyState != remoteMediaPlayer.standbyState) {
                    remoteMediaPlayer.standbyState = standbyState;
                    standbyStateChanged = true;
                }
                RemoteMediaPlayer.LOG.debug("hasStandbyStateChanged=%b, mFirstDeviceStatusUpdate=%b", Boolean.valueOf(standbyStateChanged), Boolean.valueOf(remoteMediaPlayer.firstDeviceStatusUpdate));
                if(listener != null && (standbyStateChanged || remoteMediaPlayer.firstDeviceStatusUpdate)) {
                    listener.onStandbyStateChanged(remoteMediaPlayer.standbyState);
                }
                DeviceSettings currentSettings = remoteMediaPlayer.settings;
                DeviceSettings newSettings = status.settings;
                // Settings are replaced silently; no listener callback exists for them.
                if(!CastUtils.equal(currentSettings, newSettings)) {
                    remoteMediaPlayer.settings = newSettings;
                }
                // Cleared only after all three checks above, so each of them sees the first-update
                // flag for this same status.
                remoteMediaPlayer.firstDeviceStatusUpdate = false;
            } break;

            case 2: {
                ServiceWorker worker = ((ServiceComponents) this.argument).worker;
                // The worker handles the fragment with its own current state.
                worker.handle(((SubscriptionResumeFragment) this.target), worker.currentState);
            } break;

            case 3: {
                ServiceConnectionHandler handler = (ServiceConnectionHandler) this.target;
                // Runs only if the client is not already connected; an existing connection keeps
                // its service.
                if(! handler.client.isConnected()) {
                    handler.client.log(3, "Connected to service after a timeout", null, null, null);

                    ServiceClient client = handler.client;
                    RemoteService service = (RemoteService) this.argument;
                    // Checked before each change to client state, first setting the service and
                    // then notifying the worker.
                    ThreadGuard.check();
                    client.service = service;
                    client.onServiceSet();

                    ServiceComponents components = client.getComponents();
                    ThreadGuard.check();
                    components.worker.onConnected();
                } return;
            }

            case 4: {
                ListenerRegistry registry = (ListenerRegistry) this.argument;
                // Every registered entry gets its own ListenerCall, run on that entry's executor
                // rather than on this thread.
                if (!registry.listeners.isEmpty()) {
                    for (ListenerEntry entry : registry.listeners.values()) {
                        ListenerEvent event = (ListenerEvent) target;
                        // Throws NullPointerException on a null entry before the call is built.
                        entry.getClass();
                        ListenerCall call = new ListenerCall(entry, event);
                        entry.executor.execute(call);
                    }
                }
            } break;

            case 5: {
                HostComponent component = (IdentityComponent) this.target;
                String value = (String) this.argument;

                Identity identity = ((Host) component.host).getIdentity();
                String previous = identity.currentValue;
                // Reset happens only when an earlier non-null value is replaced by a different
                // one: "a" then "b" resets, but null then "b" or "a" then "a" does not. The new
                // value is stored before reset is called.
                boolean changed = previous != null && !previous.equals(value) ? true : false;
                identity.currentValue = value;

                if (changed) {
                    ((Host) component.host).getIdentity().reset();
                }
            } break;

            case 6: {
                Object request = this.target;
                ServiceConnector connector = (ServiceConnector) this.argument;

                RemoteDataService service = connector.service;
                // Without a connected service the request is dropped and only logged;
                // onActionCompleted is not called on this path.
                if (service == null) {
                    ServiceLogger logger = ((Host) connector.host).logger;
                    Host.ensureInitialized(logger);
                    logger.errors.log("Failed to reset data on the service: not connected to service");
                } else {
                    try {
                        Checks.notNull((ResetRequest) request);
                        service.resetData((ResetRequest) request);
                    } catch (RemoteException e) {
                        ServiceLogger logger = ((Host) connector.host).logger;
                        Host.ensureInitialized(logger);
                        logger.errors.logException(e, "Failed to reset data on the service: remote exception");
                    }
                    // Called after both a successful reset and a RemoteException.
                    connector.onActionCompleted();
                } return;
            }

            case 7: {
                ServiceConnector.onServiceDisconnected(((ConnectorCallback) this.argument).connector, ((ComponentName) this.target));
            } return;

            case 8: {
                w7.n_2 continuation = (w7.n_2) this.argument;
                // When l() is true on the task, c.t() is called and b.g is never invoked.
                if(((w7.Task)target).l()) {
                    continuation.c.t();
                    return;
                }

                Object o;
                try {
                    o = continuation.b.g((Task) this.target);
                } catch (RuntimeExecutionException e) {
                    // The cause is unwrapped when it is an Exception; otherwise the wrapper itself
                    // goes to c.r.
                    if (e.getCause() instanceof Exception) {
                        continuation.c.r((Exception) e.getCause());
                    } else {
                        continuation.c.r(e);
                    }
                    return;
                } catch (Exception e) {
                    continuation.c.r(e);
                    return;
                }
                // Reached only when b.g returned normally; its result goes to c.s.
                continuation.c.s(o);
            } return;

            case 9: {
                w7.s_2 completion = (w7.s_2) this.argument;
                // Reading and invoking the listener both happen under the lock on b, so a listener
                // cleared under that lock is not called.
                synchronized (completion.b) {
                    w7.d_2 listener = completion.c;
                    if(listener != null) {
                        Task task = (Task) target;
                        Exception e = task.i();
                        // The task's exception must be non-null here.
                        Checks.notNull(e);
                        listener.b(e);
                    }
                }
            } return;

            case 10: {
                ChipGroupDispatcher dispatcher = (ChipGroupDispatcher) this.target;
                ChipGroupOwner chipGroupOwner = (ChipGroupOwner) this.argument;
                dispatcher.getClass();
                String str1 = (String) chipGroupOwner.name;
                long j1 = chipGroupOwner.time;
                // Passes the owner's name, payload and time on to the dispatcher's callback.
                dispatcher.callback.dispatch(str1, chipGroupOwner.payload, j1);
            } return;

            default:
                // Every opcode other than 0 to 10 lands here and expects an InstallListenerHolder
                // argument.
                dispatchToListener();
                return;
        }
    }

    public ActionRunnable(Object target, Object argument, int opcode) {
        this.argument = target;
        this.target = argument;
        this.opcode = opcode;
    }

    public ActionRunnable(Object target, int opcode, Object argument) {
        this.target = target;
        this.opcode = opcode;
        this.argument = argument;
    }

    /**
     * Creates the action that finishes a service connection (opcode 3).
     * @param target Handler of the service connection
     * @param argument Service that was connected
     */
    public ActionRunnable(ServiceConnectionHandler target, RemoteService argument) {
        this.opcode = 3;
        this.target = target;
        this.argument = argument;
    }

    /**
     * Passes the install result to the registered listener, if any.
     */
    private void dispatchToListener() {
        final InstallListenerHolder holder = (InstallListenerHolder) this.argument;
        // The listener is read and invoked under the holder's lock, so delivery is serialized with
        // other code that locks on it.
        synchronized (holder.lock) {
            InstallResultListener listener = holder.listener;
            if (listener != null) { listener.onResult((InstallResult) target); }
        }
    }
}
