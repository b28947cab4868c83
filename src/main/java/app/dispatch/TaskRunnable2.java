/*
 * Packs one of many deferred actions into a Runnable. kind selects the action, and target and
 * argument carry its two inputs, which are cast to the types that action expects. Many kinds
 * forward to a library or app callback, such as camera capture callbacks, media player event
 * listeners, app-event persistence, job completion or a Cast volume change. The default kind
 * rebuilds a grid fragment's cards from a content source, the filters and layout settings, then
 * posts a follow-up task to the fragment's handler. All three fields are final and set by the
 * constructor, so the action is fixed before run is called.
 */
package app.dispatch;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCaptureSession;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Size;
import android.widget.ProgressBar;
import android.widget.SeekBar;

import androidx.fragment.app.FragmentActivity;

import com.google.android.datatransport.runtime.scheduling.jobscheduling.JobInfoSchedulerService;
import com.google.android.exoplayer2.decoder.DecoderCounters;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.exoplayer2.drm.DrmSessionEventListener;
import com.google.android.exoplayer2.offline.DownloadHelper;
import com.google.android.exoplayer2.video.VideoRendererEventListener;
import com.google.android.exoplayer2.video.spherical.SphericalGLSurfaceView;
import com.alroto.android.starzcommon.util.AppUtil;
import com.alroto.android.starzcommon.util.ImageUrlHelper;
import com.alroto.handheld.AVideoPlayer;
import com.alroto.handheld.BaseActivity;
import com.alroto.handheld.CastExpandedActivity;
import com.alroto.handheld.integration.TvChannelSync;
import com.alroto.handheld.ui.BaseGridFragment;
import com.alroto.handheld.ui.VideoPlayer;
import com.alroto.handheld.util.ABTestDebugOverride;
import com.alroto.handheld.util.FilterDrawer;
import com.alroto.starzplay.android.R;

import app.activation.AuthManager;
import app.activation.HomeFeeds;
import app.activation.UserDataManager;
import app.cards.SpacedCardPresenter;
import app.cards2.GridPresenter;
import app.content.ContentBlock;
import app.content.OrderedContent;
import app.content.PlaybackProgress;
import app.content.Content;
import app.content.JsonEntity;
import app.imageloading.PreferencesHelper;
import app.media.Track2;
import app.player.CastManager;
import async.Loader;
import cameracompat.session.CaptureSessionStateCallback;
import androidx.camera.core.impl.CameraCaptureCallback;
import kotlin.jvm.internal.Intrinsics;
import com.google.firebase.perf.session.gauges.MemoryGaugeCollector;
import androidx.camera.core.impl.CameraCaptureFailure;
import androidx.camera.core.impl.CaptureConfig;
import com.facebook.appevents.AccessTokenAppIdPair;
import com.facebook.appevents.SessionEventsState;
import com.facebook.appevents.AppEventStore;
import com.facebook.appevents.AppEventQueue;
import com.facebook.appevents.InternalAppEventsLogger;
import filter.ContentTypeTag;
import androidx.concurrent.futures.CallbackToFutureAdapter;
import com.facebook.internal.instrument.crashshield.CrashShieldHandler;
import imaging.CaptureProcessorPipeline;
import androidx.camera.core.Logger;
import androidx.camera.core.ImageProxy;
import androidx.camera.core.SettableImageProxy;
import imaging.ProcessingRequest;
import com.google.firebase.perf.util.Timer;
import com.google.firebase.perf.v1.AndroidMemoryReading;
import com.facebook.FacebookSdk;
import com.facebook.internal.WebDialog;
import stub.NullTarget;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.facebook.appevents.codeless.CodelessLoggingEventListener;
import com.google.firebase.messaging.FirebaseMessaging;
import types.ContentType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.Callable;

public final class TaskRunnable2 implements Runnable {
    /**
     * Chooses the branch in run. Any value without its own case, including 4, 6 and anything above
     * 23, runs the grid-building default.
     */
    public final int kind;
    /**
     * Receiver of the action, with argument as its single input. The casts in run must match kind,
     * otherwise run throws ClassCastException.
     */
    public final Object target;
    public final Object argument;

    @Override
    public final void run() {
        List list = null;
        switch (this.kind) {
            default: {
                // Builds the fragment's grid. Content comes from the group item, or from the home
                // feed when the item is null or a category block. The filter drawer then prunes
                // it, card sizes are worked out, and one GridPresenter is made per shown item.
                BaseGridFragment fragment = (BaseGridFragment) this.target;
                FilterDrawer filterdrawer = (FilterDrawer) this.argument;
                int defaultSpan = BaseGridFragment.DEFAULT_SPAN;
                FragmentActivity activity = fragment.getActivity();
                // The resources are also stored on the fragment and read back as res below. A
                // fragment with no activity or no resources builds nothing.
                Resources resources = fragment.resources = AppUtil.getResourcesOf(fragment);
                if (activity == null || resources == null) break;
                JsonEntity groupItem = fragment.groupItem;
                Context context = fragment.getContext();
                // A non-block group item supplies its own items only when it is a Track2; any
                // other non-null type gives an empty list.
                if (!(groupItem instanceof ContentBlock) && groupItem != null) {
                    list = groupItem instanceof Track2 ? ((Track2) groupItem).getItemsFor() : Collections.emptyList();
                } else {
                    ContentBlock block = (ContentBlock) groupItem;
                    ContentBlock.BlockType blockType;
                    ArrayList<Content> contents;
                    // Category grid and category row blocks are handled by the home-feed branches
                    // below, the same way as a null block.
                    if (block != null && (blockType = block.type) != ContentBlock.BlockType.Category_Grid
                            && blockType != ContentBlock.BlockType.Category_Row) {
                        ArrayList contentTypes = block.contentTypes;
                        // Keeps each progress entry's content whose type is in the block's types,
                        // once each, in progress order. Entries without content or with another
                        // type are skipped. Here an empty type list matches nothing, unlike
                        // Playlist below, where it matches everything.
                        if (blockType == ContentBlock.BlockType.ContinueWatching) {
                            if (AuthManager.getInstance().isAuthenticated()) {
                                contents = new ArrayList<>();
                                list = contents;
                                for (PlaybackProgress playbackProgress : (List<PlaybackProgress>) (List) UserDataManager.getInstance().continueWatching.getValue()) {
                                    Content content = playbackProgress.getContent();
                                    if (content != null && contentTypes.contains(content.contentType)) {
                                        // contains relies on Content equality, so an equal content
                                        // seen twice is added only once.
                                        if (!contents.contains(content)) {
                                            contents.add(content);
                                        }
                                        continue;
                                    }
                                    playbackProgress.toString();
                                    Objects.toString(content);
                                }
                            }
                        } else if (blockType == ContentBlock.BlockType.Playlist) {
                            if (AuthManager.getInstance().isAuthenticated()) {
                                contents = new ArrayList<>();
                                list = contents;
                                // A null queue leaves the list empty rather than failing. The
                                // filter accepts every content type when the block's type list is
                                // empty.
                                List queue = (List) UserDataManager.getInstance().queue.getValue();
                                if (queue != null) {
                                    for (OrderedContent orderedContent : (List<OrderedContent>) queue) {
                                        Content content = orderedContent.getContent();
                                        if (content != null && (contentTypes.isEmpty() || contentTypes.contains(content.contentType))) {
                                            if (!contents.contains(content)) {
                                                contents.add(content);
                                            }
                                            continue;
                                        }
                                        orderedContent.toString();
                                        Objects.toString(content);
                                        Objects.toString(contentTypes);
                                    }
                                }
                            }
                        } else if (blockType == ContentBlock.BlockType.Popular) {
                            // Works on a copy of the home feed's top list, so removals leave the
                            // feed's value untouched. The walk runs backwards, so removing index n
                            // never shifts an item still to be checked. With a null or empty type
                            // list nothing is removed, null items included.
                            contents = new ArrayList<>((Collection) HomeFeeds.instance.thinTop.getValue());
                            list = contents;
                            if (contentTypes != null && !contentTypes.isEmpty()) {
                                int n = contents.size();
                                while (--n >= 0) {
                                    Content item = contents.get(n);
                                    if (item != null && contentTypes.contains(item.contentType)) {
                                        continue;
                                    }
                                    Objects.toString(item);
                                    contents.remove(n);
                                }
                            }
                        } else {
                            // Any other block type takes block.getContents() with no type
                            // filtering at this stage.
                            list = block.getContents();
                        }
                    } else if (PreferencesHelper.getBoolean2(context, "com.alroto.mobile.debug.restrict.free.only", false)) {
                        list = AppUtil.collectAvailableTitles((List) HomeFeeds.instance.thinTop.getValue());
                    } else {
                        contents = new ArrayList<>((Collection) HomeFeeds.instance.thinTop.getValue());
                        list = contents;
                        for (int index = contents.size() - 1; index >= 0; --index) {
                            Content item = contents.get(index);
                            if (item != null) continue;
                            Objects.toString(item);
                            contents.remove(index);
                        }
                    }
                }
                // Drop items that don't match the selected content type, runtime or release-year filters
                if (filterdrawer != null) {
                    ContentTypeTag contentTypeTag = filterdrawer.selectedContentType;
                    ArrayList<ContentTypeTag> releaseYears = filterdrawer.selectedReleaseYears;
                    ArrayList<ContentTypeTag> runtimes = filterdrawer.selectedRuntimes;
                    // Walks backwards so each removal leaves the lower, unvisited indexes in
                    // place. Null items are always removed. For other items, the checks run in
                    // order and the first miss removes the item. The type must equal the chosen
                    // type unless that type is NA. The duration must lie in at least one selected
                    // runtime range, and the year in at least one selected year range, with
                    // inclusive bounds. For example, ranges 0..60 and 90..120 drop a duration of
                    // 75 but keep 90. An empty runtime or year selection passes every item.
                    for (int i = list.size() - 1; i >= 0; --i) {
                        Content item = (Content) list.get(i);
                        if (item != null) {
                            ContentType contentType = contentTypeTag.contentType;
                            if (contentType != ContentType.NA && item.contentType != contentType) {
                                list.remove(i);
                                continue;
                            }
                            boolean outsideRuntimes = runtimes.size() > 0;
                            if (outsideRuntimes) {
                                long duration = item.durationMillis;
                                for (ContentTypeTag runtime : runtimes) {
                                    if (duration >= runtime.min && duration <= runtime.max) {
                                        outsideRuntimes = false;
                                        break;
                                    }
                                }
                                if (outsideRuntimes) {
                                    list.remove(i);
                                    continue;
                                }
                            }
                            boolean outsideReleaseYears = releaseYears.size() > 0;
                            if (outsideReleaseYears) {
                                // The value tested against the release-year ranges is whatever
                                // getCount(false) returns.
                                long year = item.getCount(false);
                                for (ContentTypeTag releaseYear : releaseYears) {
                                    if (year >= releaseYear.min && year <= releaseYear.max) {
                                        outsideReleaseYears = false;
                                        break;
                                    }
                                }
                                if (outsideReleaseYears) {
                                    list.remove(i);
                                }
                            }
                            continue;
                        }
                        list.remove(i);
                    }
                }
                // filterItems receives the list before the cards are built, so any change it makes
                // to that list shows up in the loop below.
                fragment.filterItems(list);
                Resources res = fragment.resources;
                int position;
                boolean listMode;
                // Only fragments with a list item view class can be in list mode. List mode is on
                // when the stored grid/list selection preference equals 1, and off for the default
                // 0 or any other value.
                if (fragment.listItemViewClass != null) {
                    // (a read of an ABTestDebugOverride constant stood here; no such member is left)
                    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
                    position = 0;
                    listMode = preferences.getInt("com.alroto.mobile.grid_list_selection", 0) == 1;
                } else {
                    position = 0;
                    listMode = false;
                }
                // List mode puts no gap between cards. Grid mode reads the dimension whose
                // resource id comes from the CardVertSpan argument, so that argument must hold a
                // valid dimension id. halfGap uses integer halving, so a gap of 9 gives 4.
                int gap = listMode ? 0 : (int) res.getDimension(fragment.getArguments().getInt("CardVertSpan"));
                int halfGap = gap / 2;
                int cardHeight;
                // Tablets size cards through SpacedCardPresenter; phones use the inline formula
                // below.
                if (AppUtil.isTabletResources(res)) {
                    cardHeight = SpacedCardPresenter.computeCardHeight(gap, activity, fragment.gridRecycler.getPaddingStart(), fragment.gridRecycler.getPaddingEnd(), fragment.spanCount);
                } else {
                    int paddingStart = fragment.gridRecycler.getPaddingStart();
                    int paddingEnd = fragment.gridRecycler.getPaddingEnd();
                    int spanCount = fragment.spanCount;
                    // (a read of a SpacedCardPresenter margin stood here; no such member is left)
                    ImageUrlHelper.AspectRatio ratio = ImageUrlHelper.AspectRatio.Portrait_3_4;
                    // Card height from the column width at a 3:4 portrait ratio
                    cardHeight = (int) ((AppUtil.getScreenSize(activity).x - paddingStart - paddingEnd - (spanCount - 1) * gap) / spanCount / 0.75F);
                }
                // List mode replaces either height with a fixed dimension, so the tablet or phone
                // value matters only in grid mode.
                if (listMode) {
                    cardHeight = (int) res.getDimension(R.dimen.list_card_image_height);
                }
                // Spacing is computed from the gap in both modes, so in list mode it is computed
                // from a gap of 0.
                int spacing = SpacedCardPresenter.computeSpacing(gap, activity, fragment.gridRecycler.getPaddingStart(), fragment.gridRecycler.getPaddingEnd(), fragment.spanCount);
                ArrayList items = fragment.items;
                // Items are rebuilt from scratch on every run. position is the 1-based position among
                // the cards actually added, because items for which canShowPlaylist returns true
                // are skipped and not counted.
                items.clear();
                for (Content item : (List<Content>) list) {
                    if (fragment.canShowPlaylist(item, activity)) continue;
                    ++position;
                    // Each presenter gets the list or grid item view class by mode, the shared
                    // card height, true on phones, its 1-based position, the span count, spacing,
                    // half the gap and whether the fragment has more items.
                    GridPresenter presenter = new GridPresenter(item, fragment.groupItem, res, listMode ? fragment.listItemViewClass : fragment.gridItemViewClass, cardHeight, !AppUtil.isTabletResources(res), position, fragment.spanCount, spacing, halfGap, fragment.hasMoreItems());
                    items.add(presenter);
                }
                fragment.toString();
                items.size();
                fragment.toString();
                Objects.toString(fragment.groupItem);
                list.size();
                // Posting to the fragment's handler runs the follow-up task later on that
                // handler's thread, after items has been refilled, and with the same filter
                // drawer.
                GridPopulateTask task = new GridPopulateTask(fragment, 25, filterdrawer);
                fragment.handler.post(task);
                break;
            }
            case 23: {
                Context context = (Context) this.target;
                String channelName = TvChannelSync.channelName;
                Objects.toString(context);
                // Watch Next is repopulated only when the sync check for it passes and a user is
                // signed in; otherwise nothing happens.
                if (!TvChannelSync.shouldSync(context, "watchNext", false) || !AuthManager.getInstance().isAuthenticated()) break;
                TvChannelSync.populateWatchNext(context);
                break;
            }
            case 22: {
                CastExpandedActivity activity = (CastExpandedActivity) this.target;
                ProgressBar progressBar = (SeekBar) this.argument;
                // Stops unless AppUtil.isLifecycleReady accepts the activity, so a torn-down
                // screen sends no volume change.
                if (!AppUtil.isLifecycleReady(activity, false)) break;
                String deviceId = activity.deviceId;
                progressBar.getProgress();
                // The volume is the bar's progress divided by 10.0; for example, progress 7 gives
                // 0.7.
                double volume = progressBar.getProgress() / 10.0;
                CastSession session = CastManager.getCurrentSession();
                if (session == null) break;
                // Any throwable from setting the volume is swallowed, so a session failure cannot
                // escape run.
                try {
                    session.setVolume(volume);
                }
                catch (Throwable throwable) {}
                break;
            }
            case 21: {
                BaseActivity.callAdjustToolbarNeverShow((BaseActivity) this.target, (String) this.argument);
                break;
            }
            case 20: {
                AVideoPlayer.invokePutFragmentCallback((AVideoPlayer) this.target, (VideoPlayer) this.argument);
                break;
            }
            case 19: {
                this.dispatchCallbacks();
                break;
            }
            case 18: {
                MemoryGaugeCollector collector = (MemoryGaugeCollector) this.target;
                Timer input = (Timer) this.argument;
                // (a read of the collector's logger stood here; it only loaded the class)
                AndroidMemoryReading entry = collector.syncCollectMemoryMetric(input);
                if (entry == null) break;
                // A null reading is not stored; each non-null reading is appended to the
                // collector's readings.
                collector.memoryMetricReadings.add(entry);
                break;
            }
            case 17: {
                FirebaseMessaging source = (FirebaseMessaging) this.target;
                TaskCompletionSource taskSource = (TaskCompletionSource) this.argument;
                source.getClass();
                try {
                    // blockingGetToken() is package-private in the served library: the token of
                    // its public getToken() task settles the task source instead.
                    source.getToken().addOnSuccessListener(taskSource::setResult).addOnFailureListener(taskSource::setException);
                }
                catch (Exception exception) {
                    // A synchronous throw from getToken or from adding the listeners fails the
                    // task source the same way as a failed token task.
                    taskSource.setException(exception);
                }
                break;
            }
            case 16: {
                Callable callable = (Callable) this.target;
                Loader.Completion completion = (Loader.Completion) this.argument;
                // Runs the callable on the current thread and settles the completion with its
                // value or its exception. Checked and unchecked exceptions both go to
                // setException, while an Error is not caught and leaves run.
                try {
                    Object result = callable.call();
                    completion.set(result);
                }
                catch (Exception exception) {
                    completion.setException(exception);
                }
                break;
            }
            case 15: {
                // SphericalGLSurfaceView.onSurfaceTextureAvailable(SurfaceTexture) is private in the
                // served library and has no public counterpart:
                // onSurfaceTextureAvailable((SphericalGLSurfaceView) this.target, (SurfaceTexture) this.argument);
                break;
            }
            case 14: {
                // The dispatcher's listener is told about the codec error on its handler.
                ((VideoRendererEventListener.EventDispatcher) this.target).videoCodecError((Exception) this.argument);
                break;
            }
            case 13: {
                // The enabled-event lambda: the public enabled() posts the same call to the listener.
                ((VideoRendererEventListener.EventDispatcher) this.target).enabled((DecoderCounters) this.argument);
                break;
            }
            case 12: {
                // The helper finished preparing: its callback is told.
                ((DownloadHelper.Callback) this.argument).onPrepared((DownloadHelper) this.target);
                break;
            }
            case 11: {
                // The keys-loaded lambda of the dispatcher, run on the listener's handler.
                DrmSessionEventListener.EventDispatcher drmDispatcher = (DrmSessionEventListener.EventDispatcher) this.target;
                ((DrmSessionEventListener) this.argument).onDrmKeysLoaded(drmDispatcher.windowIndex, drmDispatcher.mediaPeriodId);
                break;
            }
            case 10: {
                JobService service = (JobInfoSchedulerService) this.target;
                JobParameters parameters = (JobParameters) this.argument;
                // (a read of the service's scheduler constant stood here; it only loaded the class)
                // Passing false to jobFinished tells the scheduler not to reschedule this job.
                service.jobFinished(parameters, false);
                break;
            }
            case 9: {
                String eventName = (String) this.target;
                Bundle bundle = (Bundle) this.argument;
                CodelessLoggingEventListener eventTracker = CodelessLoggingEventListener.INSTANCE;
                // While the crash shield marks CodelessLoggingEventListener as crashing, the event
                // is dropped. Otherwise any throwable raised while logging goes to handleThrowable
                // instead of leaving run.
                if (!CrashShieldHandler.isObjectCrashing(CodelessLoggingEventListener.class)) {
                    try {
                        // These checks throw for a null name or bundle; the throw is caught just
                        // below and reported to the shield.
                        Intrinsics.checkNotNullParameter(eventName, "$eventName");
                        Intrinsics.checkNotNullParameter(bundle, "$parameters");
                        Context context = FacebookSdk.getApplicationContext();
                        new InternalAppEventsLogger(context, null).logEvent(eventName, bundle);
                    }
                    catch (Throwable throwable) {
                        CrashShieldHandler.handleThrowable(throwable, CodelessLoggingEventListener.class);
                    }
                }
                break;
            }
            case 8: {
                AccessTokenAppIdPair accessTokenAppId = (AccessTokenAppIdPair) this.target;
                SessionEventsState appEvents = (SessionEventsState) this.argument;
                // (a read of the queue's private TAG stood here; it only loaded the class)
                // Same guard rule as above: skipped while disabled, and failures are reported to
                // the guard rather than thrown.
                if (!CrashShieldHandler.isObjectCrashing(AppEventQueue.class)) {
                    try {
                        Intrinsics.checkNotNullParameter(accessTokenAppId, "$accessTokenAppId");
                        Intrinsics.checkNotNullParameter(appEvents, "$appEvents");
                        AppEventStore.persistEvents(accessTokenAppId, appEvents);
                    }
                    catch (Throwable throwable) {
                        CrashShieldHandler.handleThrowable(throwable, AppEventQueue.class);
                    }
                }
                break;
            }
            case 7: {
                WebDialog owner = (WebDialog) this.target;
                // (a call of an R8 outline helper, androidx.fragment.app.n_2.s, on the argument stood
                // here; that helper is in neither the tree nor a library)
                // Owner must be non-null before release is called.
                Intrinsics.checkNotNullParameter(owner, "this$0");
                // WebDialog is a Dialog, so cancel() dismisses it and notifies its cancel listener
                // if one is set.
                owner.cancel();
                break;
            }
            case 5: {
                ((NullTarget) this.target).getClass();
                throw null;
            }
            case 3: {
                androidx.camera.core.m_2 processor = (androidx.camera.core.m_2) this.target;
                CallbackToFutureAdapter.Completer result = (CallbackToFutureAdapter.Completer) this.argument;
                // The completer may be null. When present, it is completed with null only after
                // a() returns, so a throw from a() leaves it unset.
                processor.a();
                if (result == null) break;
                result.set(null);
                break;
            }
            case 2: {
                CaptureProcessorPipeline pipeline = (CaptureProcessorPipeline) this.target;
                ImageProxy image = (ImageProxy) this.argument;
                boolean closed;
                // closed is read under the pipeline's lock, but the processing that follows runs
                // outside the lock.
                synchronized (pipeline.lock) {
                    closed = pipeline.closed;
                }
                // A closed pipeline skips processing, but pending is still cleared and finish
                // still runs below.
                if (!closed) {
                    Size size = new Size(image.getWidth(), image.getHeight());
                    pipeline.config.getClass();
                    // Uses the first key of the config's tag bundle and the Integer tag stored
                    // under it. An empty bundle throws NoSuchElementException, and a null tag
                    // fails when it is unboxed.
                    String key = pipeline.config.getTagBundle().listKeys().iterator().next();
                    int value = (Integer) pipeline.config.getTagBundle().getTag(key);
                    SettableImageProxy input = new SettableImageProxy(image, size, pipeline.config);
                    // The config is handed to the SettableImageProxy and then cleared, so a new
                    // config must be set before the next image arrives; otherwise the getClass()
                    // check above throws.
                    pipeline.config = null;
                    ProcessingRequest request = new ProcessingRequest(key, Collections.singletonList(value));
                    request.setInput(input);
                    // An Exception from processing is logged rather than thrown, so the pending
                    // flag and finish below are still reached.
                    try {
                        pipeline.processor.process(request);
                    }
                    catch (Exception exception) {
                        exception.getMessage();
                        Logger.e("CaptureProcessorPipeline", "Post processing image failed! " + exception.getMessage());
                    }
                }
                // pending is cleared under the lock before finish is called.
                synchronized (pipeline.lock) {
                    pipeline.pending = false;
                }
                pipeline.finish();
                break;
            }
            case 1: {
                CaptureSessionStateCallback stateCallback = (CaptureSessionStateCallback) this.target;
                CameraCaptureSession session = (CameraCaptureSession) this.argument;
                // Forwards onActive, with the same session, to the camera2 state callback that
                // this callback wraps.
                stateCallback.wrappedCallback.onActive(session);
                break;
            }
            case 0: {
                ((CameraCaptureCallback) this.target).onCaptureFailed(CaptureConfig.DEFAULT_ID, (CameraCaptureFailure) this.argument);
            }
        }
    }

    /**
     * Parameters come in the order target, kind, argument. run casts target and argument according
     * to kind, so a mismatched pair fails with ClassCastException only when run executes.
     */
    public TaskRunnable2(Object target, int kind, Object argument) {
        this.kind = kind;
        this.target = target;
        this.argument = argument;
    }

    /**
     * Notifies Cast listeners while holding the listeners lock, which keeps other code that
     * synchronizes on the list from changing it during the loop. removeListener(null) runs first,
     * inside the lock. A null flag means a seek finished: each SeekListener whose isSafe() returns
     * true gets onSeekDone. A non-null flag goes to each StatusListener whose isSafe() returns
     * true, calling onStatusRefreshed for true and onStatusChanged for false. Listeners that
     * return false from isSafe(), or that match neither case, are skipped.
     */
    private final void dispatchCallbacks() {
        CastManager castManager = (CastManager) this.target;
        Boolean refreshed = (Boolean) this.argument;
        synchronized (castManager.listeners) {
            CastManager.removeListener(null);
            AppUtil.isMainThread();
            for (CastManager.SafeListener safeListener : castManager.listeners) {
                if (refreshed == null && safeListener instanceof CastManager.SeekListener && safeListener.isSafe()) {
                    ((CastManager.SeekListener) safeListener).onSeekDone();
                    continue;
                }
                if (refreshed == null || !(safeListener instanceof CastManager.StatusListener) || !safeListener.isSafe()) continue;
                if (refreshed) {
                    ((CastManager.StatusListener) safeListener).onStatusRefreshed();
                    continue;
                }
                ((CastManager.StatusListener) safeListener).onStatusChanged();
            }
            return;
        }
    }
}
