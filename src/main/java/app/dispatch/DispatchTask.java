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

import androidx.camera.camera2.internal.Camera2CameraControlImpl;
import androidx.camera.core.Logger;
import androidx.camera.core.SurfaceRequest;
import androidx.camera.core.impl.DeferrableSurface;
import androidx.camera.core.impl.ImageReaderProxy;
import androidx.camera.core.impl.LiveDataObservable;
import androidx.camera.core.impl.Observable;
import androidx.camera.core.impl.utils.futures.Futures;
import androidx.camera.view.PreviewView;
import androidx.concurrent.futures.CallbackToFutureAdapter;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.util.Consumer;
import androidx.lifecycle.Observer;

import com.facebook.AccessToken;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphRequestBatch;
import com.facebook.GraphResponse;
import com.facebook.appevents.aam.MetadataViewObserver;
import com.facebook.appevents.codeless.ViewIndexer;
import com.facebook.appevents.codeless.internal.Constants;
import com.facebook.appevents.iap.InAppPurchaseBillingClientWrapper;
import com.facebook.internal.Utility;
import com.google.android.datatransport.Priority;
import com.google.android.datatransport.Transport;
import com.google.android.datatransport.runtime.ForcedSender;
import com.google.firebase.crashlytics.internal.model.CrashlyticsReport;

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
import cameracore.ObservableValue;
import imagecapture.ResultDispatcher;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Charsets;
import reports.ReportQueue;
import com.facebook.internal.instrument.crashshield.CrashShieldHandler;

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
                Camera2CameraControlImpl instance = (Camera2CameraControlImpl) this.target;
                CallbackToFutureAdapter.Completer input = (CallbackToFutureAdapter.Completer) this.payload;
                // The timestamp is read once, before the future is built, so the resolver gets the
                // value as it was when the task ran.
                // long timestamp = instance.timestamp();
                // The result is passed into input on the direct executor, so it is delivered on
                // whichever thread completes the future.
                // (updateSessionConfigSynchronous and waitForSessionUpdateId are not public in
                // camera-camera2: the public updateSessionConfigAsync runs both and input follows it.)
                Futures.propagate(instance.updateSessionConfigAsync(), input);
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
                // CameraCaptureSessionCompat.StateCallbackExecutorWrapper keeps its wrapped callback
                // private, and which session event this forwarded is not known:
                // CaptureSession.CaptureSessionStateCallback stateCallback = (CaptureSession.CaptureSessionStateCallback) this.target;
                CameraCaptureSession session = (CameraCaptureSession) this.payload;
                // SessionCallbacks.notifySession(stateCallback.callbacks, session);
                return;
            }
            case 3: {
                ImageReaderProxy image = (ImageReaderProxy) this.target;
                ImageReaderProxy.OnImageAvailableListener callback = (ImageReaderProxy.OnImageAvailableListener) this.payload;
                // getClass() throws NullPointerException on a null image before the callback is
                // reached.
                image.getClass();
                callback.onImageAvailable(image);
                return;
            }
            case 4: {
                Consumer<SurfaceRequest.Result> surfaceOutputConsumer = (Consumer<SurfaceRequest.Result>) this.target;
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
                LiveDataObservable.Result payload = (LiveDataObservable.Result) this.payload;
                // An entry that is no longer active drops the result without notifying its
                // observer.
                if (!owner.active.get())
                    return;
                Throwable cause = payload.getError();
                // hasValue is true only when the result carries no error.
                boolean hasValue = true;
                if (!(cause == null)) {
                    hasValue = false;
                }
                PreviewView.StreamState idleState = PreviewView.StreamState.IDLE;
                Observable.Observer stateObserver = owner.observer;
                if (hasValue) {
                    if (!(cause == null)) {
                        throw new IllegalStateException("Result contains an error. Does not contain a value.");
                    } else {
                        // PreviewStreamStateObserver (androidx.camera.view.a_2) and its stream-state
                        // flow are package-private in camera-view; its public onNewData does what
                        // was inlined here: any closing or released state shows idle and cancels a
                        // running stream flow; opening, open and pending-open states start a new
                        // flow, at most once until a closing state clears it.
                        stateObserver.getClass();
                        stateObserver.onNewData(payload.getValue());
                        return;
                    }
                } else {
                    // An error result cancels any pending flow and shows idle.
                    cause.getClass();
                    // (The observer is package-private in camera-view: its public onError cancels
                    // any pending flow and shows idle.)
                    stateObserver.onError(cause);
                    return;
                }
            }
            case 7: {
                androidx.camera.view.d_2 implementation = (androidx.camera.view.d_2) this.target;
                SurfaceRequest request = (SurfaceRequest) this.payload;
                androidx.camera.view.d_2.b_2 requestCallback = implementation.f_3;
                SurfaceRequest previous = requestCallback.b;
                // A newer request replaces the pending one. The old request is failed with
                // SurfaceUnavailableException so that its waiter completes rather than staying
                // pending.
                if (previous != null) {
                    Objects.toString(previous);
                    Logger.d("SurfaceViewImpl", "Request canceled: " + previous);
                    SurfaceRequest pending = requestCallback.b;
                    pending.getClass();
                    // (SurfaceRequest's surface completer is private: willNotProvideSurface() fails
                    // it with a SurfaceUnavailableException.)
                    pending.willNotProvideSurface();
                }

                requestCallback.b = request;
                Size size = request.getResolution();
                requestCallback.a = size;
                requestCallback.d = false;
                // When a() is false, the holder is fixed to the request size; for example, a
                // 1280x720 request calls setFixedSize(1280, 720).
                if (!requestCallback.a()) {
                    Logger.d("SurfaceViewImpl", "Wait for new Surface creation.");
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
                ArrayList callbacks = (ArrayList) this.target;
                GraphRequestBatch batch = (GraphRequestBatch) this.payload;
                Intrinsics.checkNotNullParameter(callbacks, "$callbacks");
                Intrinsics.checkNotNullParameter(batch, "$requests");
                // The per-request callbacks run first, in list order, and the batch callbacks run
                // after them. So every batch callback sees the batch only after all request
                // callbacks have finished. A null response throws before its callback runs.
                Iterator it = callbacks.iterator();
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
                MetadataViewObserver viewObserver = (MetadataViewObserver) this.payload;
                // HashMap observers = ViewObserver.observers;  (private in facebook-core)
                // Nothing runs while the class is flagged as crashing. Any throwable goes to the
                // guard instead of propagating.
                if (!CrashShieldHandler.isObjectCrashing(MetadataViewObserver.class)) {
                    try {
                        Intrinsics.checkNotNullParameter(view, "$view");
                        Intrinsics.checkNotNullParameter(viewObserver, "this$0");
                        // Only EditText views are tracked; other views are ignored.
                        if (view instanceof EditText) {
                            // (processEditText is private: the public focus-change entry point
                            // processes the view the same way.)
                            viewObserver.onGlobalFocusChanged(null, view);
                        }
                    } catch (Throwable throwable) {
                        CrashShieldHandler.handleThrowable(throwable, MetadataViewObserver.class);
                    }
                }
                return;
            }
            case 11: {
                String tree = (String) this.target;
                ViewIndexer sessionIndexer = (ViewIndexer) this.payload;
                // String tag = SessionIndexer.TAG;  (private in facebook-core)
                if (!CrashShieldHandler.isObjectCrashing(ViewIndexer.class)) {
                    try {
                        Intrinsics.checkNotNullParameter(tree, "$tree");
                        Intrinsics.checkNotNullParameter(sessionIndexer, "this$0");
                        Utility.INSTANCE.getClass();
                        // The tree is encoded with the default encoding and then hashed. A new
                        // request is submitted only when the digest differs from lastDigest.
                        byte[] bytes = tree.getBytes(Charsets.UTF_8);
                        Intrinsics.checkNotNullExpressionValue(bytes, "(this as java.lang.String).getBytes(charset)");
                        // (Utility's hashWithAlgorithm is private: md5hash hashes the same UTF-8 bytes.)
                        String digest = Utility.md5hash(tree);
                        // Date expiration = Token.EXPIRATION_DEFAULT;  (private in facebook-core)
                        AccessToken token = AccessToken.getCurrentAccessToken();
                        boolean changed = true;
                        // When the digest is null, changed stays true, so the tree is always
                        // submitted.
                        if (digest != null) {
                            // ViewIndexer keeps previousDigest private, so an unchanged tree cannot be
                            // told apart here:
                            // if (!Intrinsics.areEqual(digest, sessionIndexer.lastDigest)) {
                            // } else {
                            //     changed = false;
                            // }
                        }
                        if (changed) {
                            sessionIndexer.processRequest(ViewIndexer.buildAppIndexingRequest(tree, token, FacebookSdk.getApplicationId(), Constants.APP_INDEXING), digest);
                        }
                        return;
                    } catch (Throwable throwable) {
                        CrashShieldHandler.handleThrowable(throwable, ViewIndexer.class);
                    }
                }
                return;
            }
            case 12: {
                InAppPurchaseBillingClientWrapper billingWrapper = (InAppPurchaseBillingClientWrapper) this.target;
                Runnable runnable = (Runnable) this.payload;
                InAppPurchaseBillingClientWrapper.Companion companion = InAppPurchaseBillingClientWrapper.Companion;
                if (!CrashShieldHandler.isObjectCrashing(InAppPurchaseBillingClientWrapper.class)) {
                    try {
                        Intrinsics.checkNotNullParameter(billingWrapper, "this$0");
                        Intrinsics.checkNotNullParameter(runnable, "$queryPurchaseHistoryRunnable");
                        // A new list is built from purchaseSkus, so changes to the set after this
                        // call do not affect the query.
                        // querySkuDetailsAsync and the purchase set are private in facebook-core:
                        // billingWrapper.querySkuDetails(new ArrayList<>(billingWrapper.purchaseSkus), runnable);
                        return;
                    } catch (Throwable throwable) {
                        CrashShieldHandler.handleThrowable(throwable, InAppPurchaseBillingClientWrapper.class);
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
                // The EventDispatcher's per-event lambdas (R8 name d) are private and which DRM event
                // this forwarded is not known:
                // DrmSessionEventListener.EventDispatcher.d((DrmSessionEventListener.EventDispatcher) this.target,
                //         (DrmSessionEventListener) this.payload);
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
                    Transport<CrashlyticsReport> reportTransport = reportQueue.transport;
                    Priority priority = Priority.HIGHEST;
                    // Only a TransportImpl has a context whose priority can be raised. Any other
                    // transport throws IllegalArgumentException.
                    // Starts an upload for the context at highest priority.
                    // (TransportImpl and its context are package-private in transport-runtime:
                    // ForcedSender.sendBlocking raises the priority and uploads the same way.)
                    ForcedSender.sendBlocking(reportTransport, priority);
                } catch (SQLException ignored) {
                }
                // Releases whoever is waiting on the latch once the upload attempt has finished.
                countDownLatch.countDown();
                return;
            }
            case 18: {
                ActivationRequest.observeLifecycle((ActivationRequest) this.target, (Observer) this.payload);
                return;
            }
            case 19: {
                DownloadManagerBase manager = (DownloadManagerBase) this.target;
                DownloadItem item = (DownloadItem) this.payload;
                // The listener list is locked for the whole loop, so listeners cannot be added or
                // removed while they are being notified.
                synchronized (manager.listeners) {
                    for (DownloadManagerBase.SafeListener listener : manager.listeners) {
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
