package app.dispatch;

import android.app.Activity;
import android.content.Intent;
import android.database.SQLException;
import android.graphics.SurfaceTexture;
import android.graphics.Typeface;
import android.hardware.camera2.CameraCaptureSession;
import android.media.AudioTrack;
import android.util.Pair;
import android.util.Size;
import android.view.Surface;
import android.view.View;
import android.widget.EditText;

import androidx.camera.core.impl.DeferrableSurface;
import androidx.camera.view.PreviewView;
import androidx.core.content.res.ResourcesCompat;

import com.facebook.GraphRequest;
import com.facebook.GraphRequestBatch;
import com.facebook.GraphResponse;

import com.google.android.exoplayer2.audio.AudioRendererEventListener;
import com.google.android.exoplayer2.audio.DefaultAudioSink;
import com.google.android.exoplayer2.drm.DrmSessionEventListener;
import com.google.android.exoplayer2.util.ConditionVariable;
import com.google.android.exoplayer2.util.NetworkTypeObserver;
import com.alroto.android.starzcommon.util.AppUtil;
import com.alroto.handheld.MiscActivity;
import com.alroto.handheld.ui.view.RowViewPreview;

import app.activation.ActivationRequest;
import app.content.DownloadItem;
import hd.PlaySession;
import app.download.DownloadManagerBase;
import billing.BillingWrapper;
import callbacks.SurfaceOutputConsumer;
import cameracore.CameraInfoHandle;
import cameracore.CameraStatus;
import cameracore.ImageSink;
import cameracore.ObservableValue;
import cameracore.StateObserver;
import capture.CaptureSession;
import capture.SessionCallbacks;
import concurrent.FutureChain;
import concurrent.FutureUtils;
import crash.CrashReport;
import androidx.camera.core.impl.utils.executor.CameraXExecutors;
import futures.FutureAdapter;
import graph.Sdk;
import graph.Token;
import indexing.SessionIndexer;
import kotlin.jvm.internal.Intrinsics;
import logging.CameraLog;
import mapping.MappingFunction;
import reports.ReportQueue;
import results.ResultDispatcher;
import runtime.TransportContext;
import runtime.TransportImpl;
import runtime.TransportRuntime;
import com.facebook.internal.instrument.crashshield.CrashShieldHandler;
import streamstate.CaptureResultResolver;
import streamstate.StreamFlowCallback;
import text.Encodings;
import timing.TimestampResolver;
import transport.Priority;
import transport.Transport;
import utility.Utility;
import viewtracking.ViewObserver;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Objects;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Future;

/**
 * Runs one of several deferred actions, chosen by kind, on the target with the payload.
 */
public final class DispatchTask implements Runnable {

    /**
     * Selects the branch in run(). Values 0 to 21 have their own case, and any other value takes
     * the default branch. The types of target and payload must match the kind, or the casts in
     * run() throw ClassCastException.
     */
    public final int kind;
    public final Object target;
    public final Object payload;

    /**
     * The arguments come in the order target, kind, payload, not in the order of the fields.
     */
    public DispatchTask(Object target, int kind, Object payload) {
        this.kind = kind;
        this.target = target;
        this.payload = payload;
    }

    @Override
    public final void run() {
        // Each case casts target and payload to the types it expects and then returns, so no case
        // falls through to another.
        switch (kind) {
            case 0: {
                MediaSessionHelper instance = (MediaSessionHelper) this.target;
                FutureAdapter.ProcessingResult input = (FutureAdapter.ProcessingResult) this.payload;
                // The timestamp is read once, before the future is built, so the resolver gets the
                // value as it was when the task ran.
                long timestamp = instance.timestamp();
                // The result is passed into input on the direct executor, so it is delivered on
                // whichever thread completes the future.
                FutureUtils.propagate(true, FutureAdapter.getFuture(new TimestampResolver(instance, timestamp)), input, CameraXExecutors.directExecutor());
                return;
            }
            case 1: {
                Surface surface = (Surface) this.target;
                SurfaceTexture surfaceTexture = (SurfaceTexture) this.payload;
                // The task releases both the surface and its texture here, so neither may be used
                // after it runs.
                surface.release();
                surfaceTexture.release();
                return;
            }
            case 2: {
                CaptureSession.CaptureSessionStateCallback stateCallback = (CaptureSession.CaptureSessionStateCallback) this.target;
                CameraCaptureSession session = (CameraCaptureSession) this.payload;
                SessionCallbacks.notifySession(stateCallback.callbacks, session);
                return;
            }
            case 3: {
                androidx.camera.core.k_2 image = (androidx.camera.core.k_2) this.target;
                ImageSink.Callback callback = (ImageSink.Callback) this.payload;
                // getClass() throws NullPointerException on a null image before the callback is
                // reached.
                image.getClass();
                callback.onImage(image);
                return;
            }
            case 4: {
                SurfaceOutputConsumer surfaceOutputConsumer = (SurfaceOutputConsumer) this.target;
                Surface surface = (Surface) this.payload;
                androidx.camera.core.b_2 event = new androidx.camera.core.b_2(4, surface);
                surfaceOutputConsumer.accept(event);
                return;
            }
            case 5: {
                ((ResultDispatcher) this.target).getClass();
                throw null;
            }
            case 6: {
                ObservableValue.ObserverEntry owner = (ObservableValue.ObserverEntry) this.target;
                ObservableValue.Result payload = (ObservableValue.Result) this.payload;
                // An entry that is no longer active drops the result without notifying its
                // observer.
                if (!owner.active.get())
                    return;
                Throwable cause = payload.error;
                // hasValue is true only when the result carries no error.
                boolean hasValue = true;
                if (!(cause == null)) {
                    hasValue = false;
                }
                PreviewView.f idleState = PreviewView.f.IDLE;
                StateObserver stateObserver = owner.observer;
                if (hasValue) {
                    if (!(cause == null)) {
                        throw new IllegalStateException("Result contains an error. Does not contain a value.");
                    } else {
                        androidx.camera.view.a_2 observer = (androidx.camera.view.a_2) stateObserver;
                        observer.getClass();
                        CameraStatus.State state = (CameraStatus.State) payload.value;
                        // Any closing or released state shows idle and cancels a running stream
                        // flow. Opening, open and pending-open states start a new flow.
                        if (state != CameraStatus.State.CLOSING && state != CameraStatus.State.CLOSED && state != CameraStatus.State.RELEASING && state != CameraStatus.State.RELEASED) {
                            // observer.f makes sure the flow starts at most once until a closing
                            // state clears it.
                            if ((state == CameraStatus.State.OPENING || state == CameraStatus.State.OPEN || state == CameraStatus.State.PENDING_OPEN) && !observer.f) {
                                observer.a(idleState);
                                ArrayList list = new ArrayList<>();
                                CameraInfoHandle cameraInfo = observer.a;
                                // The chain resolves the capture result, then runs the async step,
                                // then the mapping, then the callback, all on the direct executor.
                                // observer.e keeps the future so that a later close can cancel it.
                                FutureUtils.addCallback(observer.e = FutureUtils.transform(FutureChain.from(FutureAdapter.getFuture(new CaptureResultResolver(observer, cameraInfo, list)))
                                        .transformAsync(new DispatchFunction(1, observer), CameraXExecutors.directExecutor()), new MappingFunction(5, observer), CameraXExecutors.directExecutor()),
                                        new StreamFlowCallback(observer, list, cameraInfo), CameraXExecutors.directExecutor());
                                observer.f = true;
                            }
                        } else {
                            observer.a(idleState);
                            if (observer.f) {
                                observer.f = false;
                                Future flowFuture = observer.e;
                                if (flowFuture != null) {
                                    // cancel(false) does not interrupt a step that is already
                                    // running.
                                    flowFuture.cancel(false);
                                    observer.e = null;
                                }
                            }
                        }

                        return;
                    }
                } else {
                    // An error result cancels any pending flow and shows idle.
                    cause.getClass();
                    androidx.camera.view.a_2 observer = (androidx.camera.view.a_2) stateObserver;
                    Future flowFuture = observer.e;
                    if (flowFuture != null) {
                        flowFuture.cancel(false);
                        observer.e = null;
                    }

                    observer.a(idleState);
                    return;
                }
            }
            case 7: {
                androidx.camera.view.d_2 implementation = (androidx.camera.view.d_2) this.target;
                androidx.camera.core.q_2 request = (androidx.camera.core.q_2) this.payload;
                androidx.camera.view.d_2.b_2 requestCallback = implementation.f_3;
                androidx.camera.core.q_2 previous = requestCallback.b;
                // A newer request replaces the pending one. The old request is failed with
                // SurfaceUnavailableException so that its waiter completes rather than staying
                // pending.
                if (previous != null) {
                    Objects.toString(previous);
                    CameraLog.debug("SurfaceViewImpl");
                    androidx.camera.core.q_2 pending = requestCallback.b;
                    pending.getClass();
                    DeferrableSurface.SurfaceUnavailableException exception = new DeferrableSurface.SurfaceUnavailableException();
                    pending.f_3.b(exception);
                }

                requestCallback.b = request;
                Size size = request.b;
                requestCallback.a = size;
                requestCallback.d = false;
                // When a() is false, the holder is fixed to the request size; for example, a
                // 1280x720 request calls setFixedSize(1280, 720).
                if (!requestCallback.a()) {
                    CameraLog.debug("SurfaceViewImpl");
                    implementation.e.getHolder().setFixedSize(size.getWidth(), size.getHeight());
                }

                return;
            }
            case 8: {
                ResourcesCompat.FontCallback fontCallback = (ResourcesCompat.FontCallback) this.target;
                Typeface face = (Typeface) this.payload;
                fontCallback.onFontRetrieved(face);
                return;
            }
            case 9: {
                ArrayList arrayList = (ArrayList) this.target;
                GraphRequestBatch batch = (GraphRequestBatch) this.payload;
                Intrinsics.checkNotNullParameter(arrayList, "$callbacks");
                Intrinsics.checkNotNullParameter(batch, "$requests");
                // The per-request callbacks run first, in list order, and the batch callbacks run
                // after them. So every batch callback sees the batch only after all request
                // callbacks have finished. A null response throws before its callback runs.
                Iterator it = arrayList.iterator();
                while (it.hasNext()) {
                    Pair pair = (Pair) it.next();
                    Object first = pair.first;
                    GraphRequest.Callback requestCallback = (GraphRequest.Callback) first;
                    Object second = pair.second;
                    Intrinsics.checkNotNullExpressionValue(second, "pair.second");
                    requestCallback.onCompleted((GraphResponse) second);
                }
                it = batch.getCallbacks().iterator();
                while (it.hasNext()) {
                    ((GraphRequestBatch.Callback) it.next()).onBatchCompleted(batch);
                }
                return;
            }
            case 10: {
                View view = (View) this.target;
                ViewObserver viewObserver = (ViewObserver) this.payload;
                HashMap observers = ViewObserver.observers;
                // Nothing runs while the class is flagged as crashing. Any throwable goes to the
                // guard instead of propagating.
                if (!CrashShieldHandler.isObjectCrashing(ViewObserver.class)) {
                    try {
                        Intrinsics.checkNotNullParameter(view, "$view");
                        Intrinsics.checkNotNullParameter(viewObserver, "this$0");
                        // Only EditText views are tracked; other views are ignored.
                        if (view instanceof EditText) {
                            viewObserver.trackView(view);
                        }
                    } catch (Throwable throwable) {
                        CrashShieldHandler.handleThrowable(throwable, ViewObserver.class);
                    }
                }
                return;
            }
            case 11: {
                String tree = (String) this.target;
                SessionIndexer sessionIndexer = (SessionIndexer) this.payload;
                String tag = SessionIndexer.TAG;
                if (!CrashShieldHandler.isObjectCrashing(SessionIndexer.class)) {
                    try {
                        Intrinsics.checkNotNullParameter(tree, "$tree");
                        Intrinsics.checkNotNullParameter(sessionIndexer, "this$0");
                        Utility.INSTANCE.getClass();
                        // The tree is encoded with the default encoding and then hashed. A new
                        // request is submitted only when the digest differs from lastDigest.
                        byte[] bytes = tree.getBytes(Encodings.DEFAULT);
                        Intrinsics.checkNotNullExpressionValue(bytes, "(this as java.lang.String).getBytes(charset)");
                        String digest = Utility.hash("MD5", bytes);
                        Date expiration = Token.EXPIRATION_DEFAULT;
                        Token token = Token.Holder.current();
                        boolean changed = true;
                        // When the digest is null, changed stays true, so the tree is always
                        // submitted.
                        if (digest != null) {
                            if (!Intrinsics.areEqual(digest, sessionIndexer.lastDigest)) {
                            } else {
                                changed = false;
                            }
                        }
                        if (changed) {
                            sessionIndexer.submit(SessionIndexer.Requests.build(tree, token, Sdk.applicationId()), digest);
                        }
                        return;
                    } catch (Throwable throwable) {
                        CrashShieldHandler.handleThrowable(throwable, SessionIndexer.class);
                    }
                }
                return;
            }
            case 12: {
                BillingWrapper billingWrapper = (BillingWrapper) this.target;
                Runnable runnable = (Runnable) this.payload;
                BillingWrapper.Companion companion = BillingWrapper.Companion;
                if (!CrashShieldHandler.isObjectCrashing(BillingWrapper.class)) {
                    try {
                        Intrinsics.checkNotNullParameter(billingWrapper, "this$0");
                        Intrinsics.checkNotNullParameter(runnable, "$queryPurchaseHistoryRunnable");
                        // A new list is built from purchaseSkus, so changes to the set after this
                        // call do not affect the query.
                        billingWrapper.querySkuDetails(new ArrayList<>(billingWrapper.purchaseSkus), runnable);
                        return;
                    } catch (Throwable throwable) {
                        CrashShieldHandler.handleThrowable(throwable, BillingWrapper.class);
                    }
                }
                return;
            }
            case 13: {
                // The dispatcher's listener is told about the codec error on its handler.
                ((AudioRendererEventListener.EventDispatcher) this.target).audioCodecError((Exception) this.payload);
                return;
            }
            case 14: {
                // Releases the old track off the playback thread, then lets waiters go on.
                AudioTrack audioTrack = (AudioTrack) this.target;
                ConditionVariable released = (ConditionVariable) this.payload;
                try {
                    audioTrack.flush();
                    audioTrack.release();
                } finally {
                    released.open();
                }
                return;
            }
            case 15: {
                DrmSessionEventListener.EventDispatcher.d((DrmSessionEventListener.EventDispatcher) this.target,
                        (DrmSessionEventListener) this.payload);
                return;
            }
            case 16: {
                // A newly registered listener is told the current network type.
                NetworkTypeObserver observer = (NetworkTypeObserver) this.target;
                ((NetworkTypeObserver.Listener) this.payload).onNetworkTypeChanged(observer.getNetworkType());
                return;
            }
            case 17: {
                ReportQueue reportQueue = (ReportQueue) this.target;
                CountDownLatch countDownLatch = (CountDownLatch) this.payload;
                reportQueue.getClass();
                try {
                    Transport<CrashReport> reportTransport = reportQueue.transport;
                    Priority priority = Priority.HIGHEST;
                    // Only a TransportImpl has a context whose priority can be raised. Any other
                    // transport throws IllegalArgumentException.
                    if (!(reportTransport instanceof TransportImpl)) {
                        throw new IllegalArgumentException("Expected instance of TransportImpl.");
                    }
                    TransportContext transportContext = ((TransportImpl) reportTransport).context.withPriority(priority);
                    // Starts an upload for the context at highest priority.
                    TransportRuntime.getInstance().uploader.upload(transportContext, 1);
                } catch (SQLException ignored) {
                }
                // Releases whoever is waiting on the latch once the upload attempt has finished.
                countDownLatch.countDown();
                return;
            }
            case 18: {
                ActivationRequest.observeLifecycle((ActivationRequest) this.target, (androidx.lifecycle.r_2) this.payload);
                return;
            }
            case 19: {
                DownloadManagerBase manager = (DownloadManagerBase) this.target;
                DownloadItem item = (DownloadItem) this.payload;
                // The listener list is locked for the whole loop, so listeners cannot be added or
                // removed while they are being notified.
                synchronized (manager.listeners) {
                    for (DownloadManagerBase.Listener listener : (ArrayList<DownloadManagerBase.Listener>) manager.listeners) {
                        // Only play-progress listeners that report isSafe() are notified.
                        if (listener instanceof DownloadManagerBase.PlayProgressListener && listener.isSafe()) {
                            ((DownloadManagerBase.PlayProgressListener) listener).onDownloadPlayProgress(item);
                        }
                    }
                    return;
                }
            }
            case 20: {
                {
                    AppUtil.ActivityLifecycleTracker tracker = (AppUtil.ActivityLifecycleTracker) this.target;
                    Reference<Activity> ref = (WeakReference<Activity>) this.payload;
                    int i = AppUtil.ActivityLifecycleTracker.debugLevel;
                    // The reference may already be cleared, in which case null is passed to the
                    // tracker.
                    tracker.onActivityStopping(ref.get());
                    return;
                }
            }
            case 21: {
                MiscActivity.dispatchNewIntent((MiscActivity) this.target, (Intent) this.payload);
                return;
            }
            // Covers kind 22 and every value not matched by an earlier case.
            default: {
                RowViewPreview.startPlayFromTimer((RowViewPreview) this.target, (PlaySession) this.payload);
                return;
            }

        }
    }
}
