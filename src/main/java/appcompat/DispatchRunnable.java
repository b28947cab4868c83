/*
 * Executes one action picked by the int type fixed at construction. The action casts first and
 * second to the types that case expects, so a mismatched pair fails with ClassCastException only
 * when run() is called. The cases cover camera use-case and capture-session callbacks,
 * image-capture processing with delivery on the main thread, view indexing and on-device event
 * sending under crash-shield guards, audio sink errors, event delivery, an advertising ID lookup,
 * a load-state view model and filling an avatar list. Instances share no state, and every field is
 * final.
 */
package appcompat;

import android.content.ContentResolver;
import android.content.Context;
import android.hardware.camera2.CameraCaptureSession;
import android.provider.Settings;
import android.view.Surface;

import androidx.camera.core.ImageCaptureException;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.facebook.appevents.ondeviceprocessing.OnDeviceProcessingManager;
import com.facebook.appevents.ondeviceprocessing.RemoteServiceWrapper;
import app.dispatch.CameraUseCaseManager;
import app.dispatch.CaptureSession;
import app.dispatch.CloseableLock;
import app.dispatch.DispatchTask;
import camera2.FailureTask;
import app.dispatch.SessionConfigHolder;
import cameracompat.session.CaptureSessionStateCallback;
import app.camera.Camera2CameraControl;
import androidx.core.util.Consumer;
import com.facebook.internal.instrument.crashshield.CrashShieldHandler;
import app.dialogs.AvatarListRequest;
import app.event.Event;
import com.facebook.appevents.AppEvent;
import androidx.camera.core.impl.utils.executor.CameraXExecutors;
import androidx.concurrent.futures.CallbackToFutureAdapter;
import imagecapture.ImageCaptureProcessor;
import imagecapture.RequestHolder;
import imagecapture.ResultDispatcher;
import com.facebook.appevents.codeless.ViewIndexer;
import androidx.camera.core.ImageProxy;
import tasks.AdvertisingIdTask;
import com.google.android.exoplayer2.audio.AudioRendererEventListener;
import com.alroto.android.starzcommon.reporting.tealium.BaseEventStream;
import com.alroto.android.starzcommon.util.AppUtil;
import com.alroto.android.starzcommon.util.ui.LoadStateViewModel;
import com.alroto.android.starzcommon.util.ui.RowAdapter;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;

// Runs one of several deferred tasks, chosen by type; first and second are its arguments
public final class DispatchRunnable implements Runnable
{
    /**
     * Selects the case in run(). Values that have no case of their own fall to the default
     * avatar-list branch: 6, anything above 17, and any negative value.
     */
    public final int type;
    public final Object first;
    public final Object second;
    /**
     * The argument order is first, type, second, which is not the field order, so callers pass the
     * type in the middle.
     */
    public DispatchRunnable(Object first, int type, Object second)
    {
        this.type = type;
        this.first = first;
        this.second = second;
    }

    @Override
    public void run() {
        switch (type) {
            case 0: {
                androidx.appcompat.app.h_2.a_2 cleanup = (androidx.appcompat.app.h_2.a_2) first;
                Runnable cb = (Runnable) second;
                // The finally makes cleanup.a() run even when cb throws; the exception from cb
                // still propagates after a() returns.
                try {
                    cb.run();
                } finally {
                    cleanup.a();
                }
                break;
            }

            case 1: {
                CameraUseCaseManager useCaseManager = (CameraUseCaseManager) first;
                String id = (String) second;
                useCaseManager.debugLog("Use case " + id + " INACTIVE");
                // The use case is marked inactive first and the capture session config refreshed
                // after. Swapping the two steps would refresh while the use case is still marked
                // active.
                useCaseManager.attachState.setUseCaseInactive(id);
                useCaseManager.updateCaptureSessionConfig();
                break;
            }

            case 2: {
                CameraUseCaseManager mgr = (CameraUseCaseManager) first;
                List ids = (List) second;

                // This case never acquires the lock. It only releases it, in the finally, whether
                // attachUseCases returns or throws.
                CloseableLock lock = mgr.lock;

                try {
                    mgr.attachUseCases(ids);
                } finally {
                    lock.release();
                }
                break;
            }

            case 3: {
                CaptureSession cs = (CaptureSession) first;
                SessionConfigHolder config = (SessionConfigHolder) second;
                // Throws NullPointerException before anything is called if no session callback is
                // set.
                Objects.requireNonNull(cs.sessionCallback);
                cs.sessionCallback.onConfigured(config);
                break;
            }

            case 4: {
                CaptureSessionStateCallback cb1 = (CaptureSessionStateCallback) first;
                CameraCaptureSession sess = (CameraCaptureSession) second;
                // The close is forwarded unchanged, with the same session object, to the wrapped
                // callback.
                cb1.wrappedCallback.onClosed(sess);
                break;
            }

            case 5: {
                Camera2CameraControl controlObj = (Camera2CameraControl) first;
                CallbackToFutureAdapter.Completer result = (CallbackToFutureAdapter.Completer) second;
                // Hands the completer to updateSessionOptions as is.
                controlObj.updateSessionOptions(result);
                break;
            }

            case 7:
            {
                Consumer consumer = (Consumer) first;
                Surface theKey = (Surface) second;

                // SurfaceRequest.Result.of(int, Surface) is package-private in the served camera-core
                // and a Result has no public constructor:
                // consumer.accept(SurfaceRequest.Result.of(3 /* SURFACE_ALREADY_PROVIDED */, theKey));
                break;
            }

            case 8:
            {
                ImageCaptureProcessor proc = (ImageCaptureProcessor) first;
                ImageCaptureProcessor.ProcessingRequest reqUse = (ImageCaptureProcessor.ProcessingRequest) second;

                // The dispatcher is read once, before the try, so the catch blocks post to the
                // same instance as the success path.
                ResultDispatcher resultDispatcher = reqUse.getResultDispatcher();
                try {
                    Objects.requireNonNull(reqUse.getResultDispatcher());

                    // Processing runs on the calling thread; only the delivery of the result or
                    // failure is posted to the main thread.
                    ImageProxy javaObject = proc.process(reqUse);

                    Runnable resultTask = new DispatchTask(resultDispatcher, 5,
                      javaObject);

                    // The processed image is delivered by a DispatchTask built with type 5 and
                    // queued on the main-thread executor.
                    CameraXExecutors.mainThreadExecutor().execute(resultTask);
                } catch (ImageCaptureException e) {
                    // An ImageCaptureException from processing is forwarded unchanged in a
                    // FailureTask.
                    CameraXExecutors.mainThreadExecutor().execute(new FailureTask(resultDispatcher, 8, e));
                } catch (RuntimeException e) {
                    // Any other RuntimeException is wrapped, with the original as cause, so the
                    // dispatcher always receives an ImageCaptureException. Errors are not caught
                    // and propagate from run().
                    ImageCaptureException newException = new ImageCaptureException(0, "Processing failed.", e);
                    CameraXExecutors.mainThreadExecutor().execute(new FailureTask(resultDispatcher, 8, newException));
                }
                break;
            }

            case 9:
            {
                RequestHolder rh = (RequestHolder) first;
                ImageProxy imgArg = (ImageProxy) second;
                // This case only checks that the dispatcher and the image are non-null, and throws
                // NullPointerException otherwise.
                Objects.requireNonNull(rh.getDispatcher());
                Objects.requireNonNull(imgArg);
                break;
            }

            case 10:
            {
                // (a call of an R8 outline helper, androidx.fragment.app.n_2.s, on first stood here;
                // that helper is in neither the tree nor a library)
                throw null;
            }

            case 11:
            {
                androidx.camera.view.e_2 vfm = (androidx.camera.view.e_2) first;
                androidx.camera.core.SurfaceRequest cameraRequest = (androidx.camera.core.SurfaceRequest) second;

                // The comparison is by reference. h and g are cleared only when h holds this exact
                // request, so a newer request stored since is left untouched.
                androidx.camera.core.SurfaceRequest current = vfm.h;
                if (current != null && current == cameraRequest)
                {
                    vfm.h = null;
                    vfm.g = null;
                }

                // l is cleared right after the call, so onSurfaceNotInUse fires at most once
                // however many times this case runs.
                androidx.camera.view.c_2.a_2 msgListener = vfm.l;
                if (msgListener != null)
                {
                    msgListener.onSurfaceNotInUse();
                    vfm.l = null;
                }
                break;
            }

            case 12:
            {
                ViewIndexer sess = (ViewIndexer) first;
                TimerTask timerTask = (TimerTask) second;

                // The whole block is skipped once the crash shield has marked ViewIndexer as
                // crashing. Any Throwable inside it goes to handleThrowable against ViewIndexer.
                if(!CrashShieldHandler.isObjectCrashing(ViewIndexer.class)) {
                    try {
                        // A null argument makes these checks throw, which the outer Throwable
                        // catch turns into a crash-shield report. timerTask is checked but not
                        // passed on, because schedule() uses its own task.
                        Intrinsics.checkNotNullParameter(sess, "this$0");
                        Intrinsics.checkNotNullParameter(timerTask, "$indexingTask");

                        try {
                            // The old timer is cancelled and lastIndex reset before rescheduling.
                            // The new timer runs the task at once and then every 1000 ms.
                            // The indexer's timer and digest are private in the served library: its
                            // public schedule() does these same steps (on the UI thread, where this
                            // runs) with an indexing task of its own.
                            sess.schedule();
                        } catch (Exception e)
                        {
                            // The previous schedule stays in place
                        }

                    } catch (Throwable t) {
                        CrashShieldHandler.handleThrowable(t, ViewIndexer.class);
                    }
                }
                break;
            }

            case 13:
            {
                String applicationId = (String) first;
                AppEvent event = (AppEvent) second;

                // There are two guards. A failure while sending is charged to RemoteServiceWrapper
                // by the inner catch and never reaches the handler for OnDeviceProcessingManager.
                if(!CrashShieldHandler.isObjectCrashing(OnDeviceProcessingManager.class)) {
                    try {
                        Intrinsics.checkNotNullParameter(applicationId, "$applicationId");
                        Intrinsics.checkNotNullParameter(event, "$event");

                        // sendCustomEvents takes a list, so the single event is wrapped in a
                        // one-element list.
                        List argList = CollectionsKt.listOf(event);

                        if (!CrashShieldHandler.isObjectCrashing(RemoteServiceWrapper.class)) {
                            try {
                                RemoteServiceWrapper.sendCustomEvents(applicationId, argList);
                            }  catch (Throwable t) {
                                CrashShieldHandler.handleThrowable(t, RemoteServiceWrapper.class);
                            }
                        }

                    } catch (Throwable it) {
                        CrashShieldHandler.handleThrowable(it, OnDeviceProcessingManager.class);
                    }
                }
                break;
            }

            case 14:
            {
                // The dispatcher's listener is told about the audio sink error on its handler.
                ((AudioRendererEventListener.EventDispatcher) first).audioSinkError((Exception) second);
                break;
            }

            case 15:
            {
                Map.Entry entry = (Map.Entry) first;
                Event busEvent = (Event) second;
                // Only the entry's key is used, as the listener; the value is ignored. A key that
                // is not an EventListener fails the cast.
                busEvent.dispatch((java.util.EventListener) entry.getKey());
                break;
            }

            case 16:
            {
                Context context = (Context) first;
                AdvertisingIdTask.Callback marker = (AdvertisingIdTask.Callback) second;

                // Both values start null and stay null if their lookup throws. On the settings
                // path, getInt can throw after getString has succeeded, leaving the ID set and the
                // flag null.
                String advertisingId = null;
                Boolean isLimitTrackingEnabled = null;
                if (AppUtil.isAmazonDevice()) {
                    try {
                        ContentResolver resolver = context.getContentResolver();
                        advertisingId = Settings.Secure.getString(resolver, "advertising_id");
                        // getInt throws when the setting is absent. Any nonzero value counts as
                        // tracking limited, so for example 1 gives true and 0 gives false.
                        isLimitTrackingEnabled = Settings.Secure.getInt(resolver, "limit_ad_tracking") != 0;
                    } catch (Exception e) {
                        // Values that could not be read stay null
                    }
                } else {
                    try {
                        // A blocking lookup. Errors are caught as well as Exceptions, and either
                        // leaves both values null.
                        AdvertisingIdClient.Info info = AdvertisingIdClient.getAdvertisingIdInfo(context);
                        advertisingId = info.getId();
                        isLimitTrackingEnabled = info.isLimitAdTrackingEnabled();
                    } catch (Exception e) {
                        // Values that could not be read stay null
                    } catch(Error err) {
                        // Values that could not be read stay null
                    }
                }

                // The event stream's dispatch step waits for the two values.
                marker.onAdvertisingInfo(advertisingId, isLimitTrackingEnabled);
                break;
            }

            case 17:
            {
                LoadStateViewModel vm = (LoadStateViewModel) first;
                LoadStateViewModel.DataLoader loadingData = (LoadStateViewModel.DataLoader) second;
                LoadStateViewModel.StateMachine sm = vm.stateMachine;
                Objects.toString(loadingData);
                try {
                    // load() runs on the calling thread, and its results are stored on the loader
                    // before the state checks.
                    loadingData.results = loadingData.load();

                    Object currentState = sm.getState();
                    LoadStateViewModel.State waitState = sm.waitReadinessState;

                    // Reload only when neither the current nor the pending state is waiting for readiness
                    if (currentState != waitState && sm.pendingState != waitState) {
                        vm.reloadData();
                    }
                } catch (Exception e) {
                    // An Exception from load() or reloadData() moves the state machine to its
                    // error prompt state and passes the exception along.
                    sm.transitionTo(e, sm.errorPromptState, false);
                }
                Objects.toString(loadingData);
                Objects.toString(sm.getState());
                break;
            }

            default: {
                AvatarListRequest av = (AvatarListRequest) first;
                List bv = (List) second;
                // The adapter must be a RowAdapter. Another adapter type fails the cast, and a
                // null adapter fails on the setItems call.
                RowAdapter filler = (RowAdapter) av.observer.avatarRecycler.getAdapter();
                filler.setItems(bv, null);
                break;
            }
        }
    }
}
