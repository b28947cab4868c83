package appcompat;

import android.content.ContentResolver;
import android.content.Context;
import android.hardware.camera2.CameraCaptureSession;
import android.provider.Settings;
import android.view.Surface;

import androidx.camera.core.ImageCaptureException;

import adid.AdvertisingIdProvider;
import appevents.AppEventsReporter;
import appevents.EventSender;
import app.dispatch.CameraUseCaseManager;
import app.dispatch.CaptureSession;
import app.dispatch.CloseableLock;
import app.dispatch.DispatchTask;
import camera2.FailureTask;
import app.dispatch.SessionConfigHolder;
import cameracompat.session.CaptureSessionStateCallback;
import app.camera.Camera2CameraControl;
import coreutil.SurfaceOutputConsumer;
import com.facebook.internal.instrument.crashshield.CrashShieldHandler;
import app.dialogs.AvatarListRequest;
import eventbus.Event;
import eventbus.EventHandler;
import eventmodel.AppEvent;
import androidx.camera.core.impl.utils.executor.CameraXExecutors;
import futures.FutureAdapter;
import imagecapture.ImageCaptureProcessor;
import imagecapture.RequestHolder;
import imagecapture.ResultDispatcher;
import indexing.SessionIndexer;
import com.google.android.exoplayer2.audio.AudioRendererEventListener;
import com.alroto.android.starzcommon.reporting.tealium.BaseEventStream;
import com.alroto.android.starzcommon.util.AppUtil;
import com.alroto.android.starzcommon.util.ui.LoadStateViewModel;
import com.alroto.android.starzcommon.util.ui.RowAdapter;

import kotlinhelpers.EventParamsExtractor;
import kotlin.jvm.internal.Intrinsics;
import viewlisteners.ErrorListener;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;

// Runs one of several deferred tasks, chosen by type; first and second are its arguments
public final class DispatchRunnable implements Runnable
{
    public final int type;
    public final Object first;
    public final Object second;
    /**
     * The int type sits between the two objects. An int passed first would be boxed into first
     * rather than rejected.
     */
    public DispatchRunnable(Object first, int type, Object second)
    {
        this.type = type;
        this.first = first;
        this.second = second;
    }

    @Override
    public void run() {
        // Type 6 and any value outside 0 to 17 reach the default branch.
        switch (type) {
            // The callback runs first. Cleanup runs even if the callback throws, and that
            // exception still propagates.
            case 0: {
                androidx.appcompat.app.h_2.a_2 cleanup = (androidx.appcompat.app.h_2.a_2) first;
                Runnable cb = (Runnable) second;
                try {
                    cb.run();
                } finally {
                    cleanup.a();
                }
                break;
            }

            // The use case is marked inactive before the session config is rebuilt, so the rebuilt
            // config already sees it as inactive.
            case 1: {
                CameraUseCaseManager useCaseManager = (CameraUseCaseManager) first;
                String id = (String) second;
                useCaseManager.debugLog("Use case " + id + " INACTIVE");
                useCaseManager.attachState.setUseCaseInactive(id);
                useCaseManager.updateCaptureSessionConfig();
                break;
            }

            case 2: {
                CameraUseCaseManager mgr = (CameraUseCaseManager) first;
                List ids = (List) second;

                // The lock is taken from the manager before attaching and is released in finally,
                // even when attachUseCases throws.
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
                Objects.requireNonNull(cs.sessionCallback);
                cs.sessionCallback.onConfigured(config);
                break;
            }

            case 4: {
                CaptureSessionStateCallback cb1 = (CaptureSessionStateCallback) first;
                CameraCaptureSession sess = (CameraCaptureSession) second;
                cb1.wrappedCallback.onClosed(sess);
                break;
            }

            case 5: {
                Camera2CameraControl controlObj = (Camera2CameraControl) first;
                FutureAdapter.ProcessingResult result = (FutureAdapter.ProcessingResult) second;
                controlObj.updateSessionOptions(result);
                break;
            }

            case 7:
            {
                SurfaceOutputConsumer consumer = (SurfaceOutputConsumer) first;
                Surface theKey = (Surface) second;

                consumer.accept(new androidx.camera.core.b_2(3, theKey));
                break;
            }

            case 8:
            {
                ImageCaptureProcessor proc = (ImageCaptureProcessor) first;
                ImageCaptureProcessor.ProcessingRequest reqUse = (ImageCaptureProcessor.ProcessingRequest) second;

                // The dispatcher is read before the try block, so both the result and the failure
                // posts go to the same instance.
                ResultDispatcher resultDispatcher = reqUse.getResultDispatcher();
                try {
                    Objects.requireNonNull(reqUse.getResultDispatcher());

                    androidx.camera.core.j_2 javaObject = proc.process(reqUse);

                    Runnable resultTask = new DispatchTask(resultDispatcher, 5,
                      javaObject);

                    CameraXExecutors.mainThreadExecutor().execute(resultTask);
                } catch (ImageCaptureException e) {
                    CameraXExecutors.mainThreadExecutor().execute(new FailureTask(resultDispatcher, 8, e));
                } catch (RuntimeException e) {
                    ImageCaptureException newException = new ImageCaptureException("Processing failed.", e, 0);
                    CameraXExecutors.mainThreadExecutor().execute(new FailureTask(resultDispatcher, 8, newException));
                }
                break;
            }

            case 9:
            {
                RequestHolder rh = (RequestHolder) first;
                androidx.camera.core.j_2 imgArg = (androidx.camera.core.j_2) second;
                Objects.requireNonNull(rh.getDispatcher());
                Objects.requireNonNull(imgArg);
                break;
            }

            case 10:
            {
                androidx.fragment.app.n_2.s(first);
                throw null;
            }

            case 11:
            {
                androidx.camera.view.e_2 vfm = (androidx.camera.view.e_2) first;
                androidx.camera.core.q_2 cameraRequest = (androidx.camera.core.q_2) second;

                androidx.camera.core.q_2 current = vfm.h;
                // h and g are cleared only when h is the very instance passed in. Any other value
                // stays in place.
                if (current != null && current == cameraRequest)
                {
                    vfm.h = null;
                    vfm.g = null;
                }

                androidx.camera.view.c_2.a_2 msgListener = vfm.l;
                // The listener is cast to ErrorListener and dropped after onCleared, so onCleared
                // runs at most once for it.
                if (msgListener != null)
                {
                    ((ErrorListener) msgListener).onCleared();
                    vfm.l = null;
                }
                break;
            }

            case 12:
            {
                SessionIndexer sess = (SessionIndexer) first;
                TimerTask timerTask = (TimerTask) second;

                // Nothing runs while the guard is disabled for SessionIndexer. Any throwable goes
                // to the guard instead of the caller.
                if(!CrashShieldHandler.isObjectCrashing(SessionIndexer.class)) {
                    try {
                        Intrinsics.checkNotNullParameter(sess, "this$0");
                        Intrinsics.checkNotNullParameter(timerTask, "$indexingTask");

                        try {
                            // The old timer is cancelled and lastIndex reset before rescheduling.
                            // The new timer runs the task at once and then every 1000 ms.
                            Timer toClose = sess.indexingTimer;
                            if (toClose != null) {
                                toClose.cancel();
                            }
                            sess.lastIndex = null;

                            Timer timerAgain = new Timer();
                            // A TimerTask can be scheduled only once. Scheduling it again throws
                            // IllegalStateException, which the inner catch absorbs.
                            timerAgain.scheduleAtFixedRate(timerTask, 0L, 1000L);
                            sess.indexingTimer = timerAgain;
                        } catch (Exception e)
                        {
                            // The previous schedule stays in place
                        }

                    } catch (Throwable t) {
                        CrashShieldHandler.handleThrowable(t, SessionIndexer.class);
                    }
                }
                break;
            }

            case 13:
            {
                String applicationId = (String) first;
                AppEvent event = (AppEvent) second;

                if(!CrashShieldHandler.isObjectCrashing(AppEventsReporter.class)) {
                    try {
                        Intrinsics.checkNotNullParameter(applicationId, "$applicationId");
                        Intrinsics.checkNotNullParameter(event, "$event");

                        List argList = EventParamsExtractor.listOf(event);

                        // A failure in sendEvents is reported under EventSender and does not reach
                        // the outer handler.
                        if (!CrashShieldHandler.isObjectCrashing(EventSender.class)) {
                            try {
                                EventSender.INSTANCE.sendEvents(EventSender.EventType.CUSTOM_APP_EVENTS, applicationId, argList);
                            }  catch (Throwable t) {
                                CrashShieldHandler.handleThrowable(t, EventSender.class);
                            }
                        }

                    } catch (Throwable it) {
                        CrashShieldHandler.handleThrowable(it, AppEventsReporter.class);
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
                // The entry key is the handler; its value is not used.
                Map.Entry entry = (Map.Entry) first;
                Event busEvent = (Event) second;
                ((EventHandler) entry.getKey()).handle(busEvent);
                break;
            }

            case 16:
            {
                Context context = (Context) first;
                AppUtil.UtilMarker marker = (AppUtil.UtilMarker) second;

                // Both values start null and are forwarded as null when they cannot be read.
                String advertisingId = null;
                Boolean isLimitTrackingEnabled = null;
                if (AppUtil.isAmazonDevice()) {
                    try {
                        ContentResolver resolver = context.getContentResolver();
                        advertisingId = Settings.Secure.getString(resolver, "advertising_id");
                        // Any nonzero setting counts as limited tracking. A missing setting
                        // throws, which can leave advertisingId set while the flag stays null.
                        isLimitTrackingEnabled = Settings.Secure.getInt(resolver, "limit_ad_tracking") != 0;
                    } catch (Exception e) {
                        // Values that could not be read stay null
                    }
                } else {
                    try {
                        AdvertisingIdProvider.AdInfo info = AdvertisingIdProvider.fetchInfo(context);
                        advertisingId = info.advertisingId;
                        isLimitTrackingEnabled = info.limitAdTracking;
                    } catch (Exception e) {
                        // Values that could not be read stay null
                    } catch(Error err) {
                        // Values that could not be read stay null
                    }
                }

                com.google.android.exoplayer2.analytics.q_2 qtemp = ((com.google.android.exoplayer2.analytics.q_2) marker);

                BaseEventStream.forwardSendEvent((BaseEventStream) qtemp.a, (BaseEventStream.PropertyBuilder) qtemp.b, (BaseEventStream.EventKey) qtemp.c, advertisingId, isLimitTrackingEnabled);
                break;
            }

            case 17:
            {
                LoadStateViewModel vm = (LoadStateViewModel) first;
                LoadStateViewModel.DataLoader loadingData = (LoadStateViewModel.DataLoader) second;
                LoadStateViewModel.StateMachine sm = vm.stateMachine;
                Objects.toString(loadingData);
                try {
                    // The results are stored on the loader. Any Exception moves the machine to the
                    // error prompt state and skips the reload.
                    loadingData.results = loadingData.load();

                    Object currentState = sm.getCurrentState();
                    LoadStateViewModel.State waitState = sm.waitReadinessState;

                    // Reload only when neither the current nor the pending state is waiting for readiness
                    if (currentState != waitState && sm.pendingState != waitState) {
                        vm.reloadData();
                    }
                } catch (Exception e) {
                    sm.transitionTo(e, sm.errorPromptState, false);
                }
                Objects.toString(loadingData);
                Objects.toString(sm.getCurrentState());
                break;
            }

            default: {
                AvatarListRequest av = (AvatarListRequest) first;
                List bv = (List) second;
                // The list replaces the items of the recycler view adapter, with null as the
                // second argument.
                RowAdapter filler = (RowAdapter) av.observer.owner.recyclerView.getAdapter();
                filler.setItems(bv, null);
                break;
            }
        }
    }
}
