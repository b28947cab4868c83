package app.dispatch;

import android.database.Cursor;

import androidx.camera.camera2.internal.Camera2CameraControlImpl;
import androidx.camera.camera2.internal.SynchronizedCaptureSession;
import androidx.camera.core.impl.CameraCaptureMetaData;
import androidx.camera.core.impl.utils.futures.AsyncFunction;
import androidx.camera.core.impl.utils.futures.Futures;
import androidx.concurrent.futures.CallbackToFutureAdapter;

import com.facebook.appevents.internal.FileDownloadTask;
import com.facebook.appevents.ml.MTensor;
import com.facebook.appevents.ml.Model;
import com.facebook.appevents.ml.ModelManager;
import com.facebook.appevents.ml.Utils;
import com.facebook.internal.instrument.crashshield.CrashShieldHandler;
import com.google.android.datatransport.runtime.firebase.transport.LogEventDropped;
import com.google.android.datatransport.runtime.scheduling.jobscheduling.Uploader;
import com.google.android.datatransport.runtime.scheduling.jobscheduling.WorkInitializer;
import com.google.android.datatransport.runtime.scheduling.persistence.ClientHealthMetricsStore;
import com.google.android.datatransport.runtime.scheduling.persistence.SQLiteEventStore;
import com.google.android.datatransport.runtime.synchronization.SynchronizationGuard;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.firebase.crashlytics.AnalyticsDeferredProxy;
import com.google.firebase.crashlytics.internal.breadcrumbs.BreadcrumbHandler;
import com.google.firebase.crashlytics.internal.breadcrumbs.BreadcrumbSource;

import com.google.android.exoplayer2.analytics.AnalyticsListener;
import com.google.android.exoplayer2.analytics.DefaultAnalyticsCollector;
import com.google.android.exoplayer2.analytics.PlayerId;
import com.google.android.exoplayer2.extractor.BinarySearchSeeker;
import com.google.android.exoplayer2.extractor.ExtractorsFactory;
import com.google.android.exoplayer2.extractor.FlacStreamMetadata;
import com.google.android.exoplayer2.source.BundledExtractorsAdapter;
import com.google.android.exoplayer2.source.ProgressiveMediaExtractor;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.trackselection.ExoTrackSelection;
import com.google.android.exoplayer2.trackselection.RandomTrackSelection;
import com.google.android.exoplayer2.trackselection.TrackSelectionUtil;
import com.google.android.exoplayer2.util.ListenerSet;
import com.google.android.material.chip.ChipGroup;
import com.alroto.handheld.dialog.SocialShareDialog;
import com.alroto.handheld.ui.DebugFragment;
import com.alroto.handheld.ui.ExtraDetailsFragment;
import com.alroto.handheld.util.ToolbarHelper;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Callback shared by several interfaces; {@code kind} selects the behaviour.
 */
public final class CallbackDispatcher
        implements CallbackToFutureAdapter.Resolver,
        // u0_2.a_2 and androidx.camera.core.m_2.e_2: unidentified CameraX internal interfaces
        // (no served class matches), not implemented.
        FileDownloadTask.Callback,
        SynchronizationGuard.CriticalSection,
        // p5.o_2.a_2 = SQLiteEventStore.Function: package-private in transport-runtime, not
        // implemented (markMaxRetriesReached stays a plain method).
        ListenerSet.Event,
        // BinarySearchSeeker.SeekTimestampConverter: protected in ExoPlayer, not implemented.
        ProgressiveMediaExtractor.Factory,
        TrackSelectionUtil.AdaptiveTrackSelectionFactory,
        BreadcrumbSource,
        ToolbarHelper.ShareListener,
        ChipGroup.OnCheckedChangeListener,
        AsyncFunction {
    /**
     * kind picks the branch each callback takes, and target is cast to the type that branch
     * expects. A kind paired with the wrong target fails with ClassCastException when the callback
     * fires.
     */
    public final int kind;
    public final Object target;

    public CallbackDispatcher(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public Object execute() {
        // Kinds 8 and 7 have their own branches. Every other kind, including unlisted values,
        // takes the default branch.
        switch (kind) {
            case 8: {
                Uploader h = (Uploader) target;
                // h.i.c(): Uploader keeps its client-health-metrics store private, so its metrics
                // (clientHealthMetricsStore.resetClientMetrics()) cannot be reset from here.
                return null;
            }
            case 7: {
                return ((ClientHealthMetricsStore) target).loadClientMetrics();
            }
            default: {
                WorkInitializer j = (WorkInitializer) target;
                // This makes one call per report, always with a second argument of 1. An empty
                // report list makes no calls.
                // (WorkInitializer keeps store and scheduler private: its public
                // ensureContextsScheduled runs the same loop, for (context : store.loadActiveContexts())
                // scheduler.schedule(context, 1), under the guard.)
                j.ensureContextsScheduled();
                return null;
            }
        }
    }

    @Override
    public ListenableFuture apply(Object p1) {
        switch (kind) {
            case 0: {
                // Camera2CapturePipeline's torch task (h0_2.f), its result listener (h0_2.e_2) and
                // checker (g0_2), and Camera2CameraControlImpl.addCaptureResultListener are all
                // package-private in camera-camera2: the wait for the result cannot be set up here.
                // h0_2.f sessionDelegate = (h0_2.f) target;
                Void unused = (Void) p1;

                // g0_2 g = new g0_2(2);
                // long timeout = h0_2.f.e;
                // Set<CameraCaptureMetaData.AfState> defaults = h0_2.g;
                // final h0_2.e_2 e = new h0_2.e_2(timeout, g);
                // The listener is attached to the session before its future e.b is handed back.
                // sessionDelegate.a.d(e);
                // return e.b;
                return null;
            }
            default: {
                // PreviewStreamStateObserver (androidx.camera.view.a_2) and its preview
                // implementation's waitForNextFrame() are package-private in camera-view.
                // final androidx.camera.view.a_2 a = (androidx.camera.view.a_2) target;
                Void unused = (Void) p1;
                // return a.d.g();
                return null;
            }
        }
    }

    // Marks every event in the cursor as having reached the maximum number of retries.
    public Object markMaxRetriesReached(Object p1) {
        SQLiteEventStore store = (SQLiteEventStore) target;
        Cursor cursor = (Cursor) p1;
        // This reads from the cursor's current position to its end, with the id in column 0 and
        // the value in column 1. The cursor is not closed here.
        while (cursor.moveToNext()) {
            int id = cursor.getInt(0);
            String value = cursor.getString(1);
            store.recordLogEventDropped(id, LogEventDropped.Reason.MAX_RETRIES_REACHED, value);
        }
        return null;
    }

    /**
     * This reads a weights file and builds a model from it. The layout is a 4-byte little-endian
     * length N, then N bytes of JSON mapping each name to its shape, then little-endian float32
     * data for every name in sorted order. If a model results, the rule file of each entry in
     * searchRefs is handled.
     */
    @Override
    public void onComplete(File p1) {
        List searchRefs = (List) target;
        // HashMap hashMap = i4.b_2.m;  (Model's name mapping is private in facebook-core)
        ModelManager modelManager = ModelManager.INSTANCE;
        boolean modelManagerCrashing = CrashShieldHandler.isObjectCrashing(ModelManager.class);
        HashMap adjacencyMap;
        parse:
        {
            if (!modelManagerCrashing) {
                try {
                    InputStream fis = new FileInputStream(p1);
                    // available() is taken as the whole file size, and the file is read into
                    // memory at once.
                    int size = fis.available();
                    DataInputStream dis = new DataInputStream(fis);
                    byte[] contents = new byte[size];
                    dis.readFully(contents);
                    dis.close();

                    if (size >= 4) {
                        ByteBuffer spaceLengthBuf = ByteBuffer.wrap(contents, 0, 4);
                        spaceLengthBuf.order(ByteOrder.LITTLE_ENDIAN);
                        int spaceCount = spaceLengthBuf.getInt();
                        // The first tensor starts after the header: with N = 20 it starts at byte
                        // 24.
                        int offset = spaceCount + 4;

                        if (size >= offset) {
                            String spaceTable = new String(contents, 4, spaceCount, kotlin.text.Charsets.UTF_8);

                            JSONObject jsonObject = new JSONObject(spaceTable);
                            JSONArray jsonArray = jsonObject.names();
                            int numKeys = jsonArray.length();
                            String[] keys = new String[numKeys];
                            int keyIdx = 0;
                            while (keyIdx < numKeys) {
                                int currIdx = keyIdx;
                                keyIdx++;
                                keys[currIdx] = jsonArray.getString(currIdx);
                                if (keyIdx > numKeys - 1) break;
                            }
                            if (numKeys > 1) {
                                // The sorted order must match the order the float data was written
                                // in, since each tensor is read at the running offset.
                                Arrays.sort(keys);
                            }

                            adjacencyMap = new HashMap();
                            int kIdx = 0;
                            while (true) {
                                if (kIdx >= numKeys) {
                                    break parse;
                                }
                                String currentKey = keys[kIdx++];
                                // A null key is skipped without moving the offset.
                                if (currentKey == null) continue;

                                JSONArray dimsArray = jsonObject.getJSONArray(currentKey);
                                int shapeLength = dimsArray.length();
                                int[] shape = new int[shapeLength];
                                // Number of floats is the product of all dimensions
                                int floatCount = 1;
                                int dimIdx = 0;
                                while (dimIdx < shapeLength) {
                                    int currIdx = dimIdx;
                                    dimIdx++;
                                    // For example, shape [2, 3] gives 6 floats, which is 24 bytes.
                                    // An empty shape gives one float.
                                    floatCount *= shape[currIdx] = dimsArray.getInt(currIdx);
                                }

                                int byteCount = floatCount * 4;
                                int newOffset = offset + byteCount;
                                // A tensor running past the end of the file leaves the loop
                                // through this plain break. That falls through to the null
                                // assignment below, so no partial map is kept.
                                if (newOffset > size) {
                                    break;
                                }
                                ByteBuffer weightBuf = ByteBuffer.wrap(contents, offset, byteCount);
                                weightBuf.order(ByteOrder.LITTLE_ENDIAN);
                                MTensor uvDataset = new MTensor(shape);
                                weightBuf.asFloatBuffer().get(uvDataset.getData(), 0, floatCount);

                                adjacencyMap.put(currentKey, uvDataset);
                                offset = newOffset;
                            }
                        }
                    }
                } catch (Exception exception) {
                } catch (Throwable th) {
                    // Other exceptions are dropped silently. Both cases end with a null map.
                    CrashShieldHandler.handleThrowable(th, ModelManager.class);
                }
            }
            // This is reached on every path except break parse. Only a file parsed through its
            // last key yields a map.
            adjacencyMap = null;
        }

        // Keys listed in the mapping are replaced by their mapped names
        HashMap renamedMap = null;
        if (adjacencyMap != null) {
            HashMap mapped = new HashMap();
            Map keyMapping;
            if (!CrashShieldHandler.isObjectCrashing(Model.class)) {
                try {
                    // Model's name mapping is private in facebook-core (was: i4.b_2.m); the
                    // renaming is left to Model.Companion.build below.
                    keyMapping = new HashMap();
                } catch (Throwable th) {
                    CrashShieldHandler.handleThrowable(th, Model.class);
                    keyMapping = null;
                }
            } else {
                keyMapping = null;
            }
            for (Map.Entry entry : (Set<Map.Entry>) adjacencyMap.entrySet()) {
                String key = (String) entry.getKey();
                if (keyMapping.containsKey(entry.getKey())) {
                    key = (String) keyMapping.get(entry.getKey());
                    if (key == null) {
                        // A name mapped to null discards the whole map, and no model is built.
                        mapped = null;
                        break;
                    }
                }
                mapped.put(key, entry.getValue());
            }
            renamedMap = mapped;
        }

        Model model;
        if (renamedMap != null) {
            try {
                // Model's constructor is private (was: new i4.b_2(renamedMap)); its public
                // builder reads the same weights file and renames the weights itself.
                model = Model.Companion.build(p1);
            } catch (Exception e) {
                // If the model cannot be built, all rule files are skipped.
                model = null;
            }
        } else {
            model = null;
        }

        if (model != null) {
            Iterator it = searchRefs.iterator();
            while (it.hasNext()) {
                i4.d_2.b_2 searchRef = (i4.d_2.b_2) it.next();
                i4.e_2 keyProducer = new i4.e_2(searchRef, 0, model);
                StringBuilder sb = new StringBuilder();
                sb.append(searchRef.a);
                sb.append('_');
                String s = sb.append(searchRef.d).append("_rule").toString();
                File ruleFile = new File(Utils.getMlDir(), s);
                String link = searchRef.c;
                // Without a link, or when the rule file already exists, the local file is used as
                // is. Otherwise it is first downloaded to ruleFile, and keyProducer runs from
                // there.
                if (link == null || ruleFile.exists()) {
                    keyProducer.onComplete(ruleFile);
                    continue;
                } else {
                    new FileDownloadTask(link, ruleFile, keyProducer).execute(new String[0]);
                }
            }
        }
    }

    @Override
    public void onShare() {
        ExtraDetailsFragment fragment = (ExtraDetailsFragment) target;
        SocialShareDialog.show(fragment, fragment.content);
    }

    @Override
    public ExoTrackSelection createAdaptiveTrackSelection(ExoTrackSelection.Definition p1) {
        // The factory builds its random selection for the one adaptive definition.
        return ((RandomTrackSelection.Factory) target).createTrackSelections(new ExoTrackSelection.Definition[] {p1}, null, null, null)[0];
    }

    @Override
    public ProgressiveMediaExtractor createProgressiveMediaExtractor(PlayerId p1) {
        // Progressive sources read their media through the bundled extractors of the factory.
        return new BundledExtractorsAdapter((ExtractorsFactory) target);
    }

    @Override
    public void registerBreadcrumbHandler(BreadcrumbHandler listener) {
        AnalyticsDeferredProxy controller = (AnalyticsDeferredProxy) target;
        // The check of controller.b and both registrations happen under the controller lock, so b
        // cannot be swapped between them.
        synchronized (controller) {
            // Only when b is a ka.c_2 is the listener also kept in controller.c. It is forwarded
            // to b in every case.
            // (AnalyticsDeferredProxy keeps source and list private: its public deferred
            // breadcrumb source does this same check and registration.)
            controller.getDeferredBreadcrumbSource().registerBreadcrumbHandler(listener);
        }
    }

    @Override
    public Object attachCompleter(CallbackToFutureAdapter.Completer command) {
        // Each branch keeps or hands over the completer and returns a fixed label string.
        switch (kind) {
            case 1: {
                // ((h0_2.f) target).a.j.a(command, true);  (Camera2CapturePipeline's torch task and
                // TorchControl.enableTorchInternal are package-private in camera-camera2)
                return "TorchOn";
            }
            case 0: {
                final Camera2CameraControlImpl q = (Camera2CameraControlImpl) target;
                q.getClass();
                // The completer is passed to f and used on q's executor, not on the calling
                // thread. (The executor and the update step are private: the public
                // updateSessionConfigAsync runs the same step there and the completer follows it.)
                Futures.propagate(q.updateSessionConfigAsync(), command);
                return "updateSessionConfigAsync";
            }
            default: {
                // ((a0.e_2) target).a = command;  (writes a private completer field of an
                // unidentified CameraX internal)
                return "CaptureCompleteFuture";
            }
        }
    }

    @Override
    public void onCheckedChanged(ChipGroup group, int i) {
        DebugFragment frag = (DebugFragment) target;
        frag.showSnackbar("GA360 Campaign Updated", true, true);
        DebugFragment.uncheckAll(frag.campaignGroup);
        // i is the id of a view inside the campaign group. uncheckAll runs before that view is
        // marked selected.
        frag.campaignGroup.findViewById(i).setSelected(true);
    }

    public void g(SynchronizedCaptureSession c2) {
        // f2_2.y((f2_2) target, c2);  (SynchronizedCaptureSessionBaseImpl and its lambda are
        // package-private/private in camera-camera2)
    }

    @Override
    public void invoke(Object p1) {
        // DefaultAnalyticsCollector's (EventTime, listener) lambdas (R8 name G) are private and it is
        // not known which event it forwarded:
        // DefaultAnalyticsCollector.G((AnalyticsListener.EventTime) target, (AnalyticsListener) p1);
    }

    public long timeUsToTargetTime(long p1) {
        // The binary-search seeker works in FLAC sample numbers, so microsecond times are
        // converted here.
        return ((FlacStreamMetadata) target).getSampleNumber(p1);
    }
}
