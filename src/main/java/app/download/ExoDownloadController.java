package app.download;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.BatteryManager;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Base64;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Observer;

import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.database.ExoDatabaseProvider;
import com.google.android.exoplayer2.offline.Download;
import com.google.android.exoplayer2.offline.DownloadCursor;
import com.google.android.exoplayer2.offline.DownloadManager;
import com.google.android.exoplayer2.offline.DownloadRequest;
import com.google.android.exoplayer2.offline.DownloadService;
import com.google.android.exoplayer2.scheduler.Requirements;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.upstream.cache.CacheDataSource;
import com.google.android.exoplayer2.upstream.cache.NoOpCacheEvictor;
import com.google.android.exoplayer2.upstream.cache.SimpleCache;
import com.alroto.android.starzcommon.downloads.ExoDownloaderService;
import com.alroto.android.starzcommon.operationhelper.OperationViewModel;
import com.alroto.android.starzcommon.reporting.firebase.BaseFirebase;
import com.alroto.android.starzcommon.reporting.firebase.FirebaseProperty;
import com.alroto.android.starzcommon.reporting.tealium.BaseEventStream;
import com.alroto.android.starzcommon.thread.PlaybackRequest;
import com.alroto.android.starzcommon.thread.ResponseCallback;
import com.alroto.android.starzcommon.util.AppUtil;
import com.alroto.android.starzcommon.util.L;

import app.activation.AuthManager;
import app.content.Content;
import app.content.DownloadItem;
import app.content.JsonEntity;
import sd.DevSettings;
import reporting.ErrorReporter;
import app.imageloading.PreferencesHelper;
import app.network2.RequestQueueManager;
import app.tracking.EventKey;
import app.tracking.EventTracker;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.Timer;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Extends DownloadManagerBase, which provides the fields and methods used here but not declared
 * here: pendingItems, deletingItems, pendingDeletes, pendingTierItem, initialized, the notify
 * methods and the base removeDownloadData. The constructor dereferences AppUtil.appContext, so
 * that context must be set before one is built.
 */
public final class ExoDownloadController extends DownloadManagerBase {

    /**
     * Shared by the download manager and createCacheFactory. NoOpCacheEvictor means downloaded
     * media is never evicted by size; it leaves only through download removal. SimpleCache locks
     * its folder, so a second instance on media_downloads in the same process fails.
     */
    public final SimpleCache cache;
    /**
     * Upstream for both the download manager and createCacheFactory, so downloads and cache misses
     * during playback send the same user agent.
     */
    public final DefaultHttpDataSource.Factory httpFactory;
    public final DownloadManager downloadManager;
    /**
     * The poll task now scheduled on progressTimer, or null after onIdle cancelled it;
     * restartProgressTimer always replaces it with a new instance.
     */
    public DownloadPollTask progressTask = null;
    /**
     * Its one background thread runs each DownloadPollTask. This class cancels tasks individually
     * and keeps the timer itself for the controller's lifetime.
     */
    public final Timer progressTimer = new Timer();
    /**
     * Items being re-downloaded after expiry, added in handleExpiredItem. The list's own monitor
     * guards it and completedItems. An item leaves it once its download stops while the item is
     * still expired.
     */
    public final ArrayList<DownloadItem> activeItems = new ArrayList<>();
    /**
     * Items that finished their re-download in the current batch; they are passed to
     * notifyDownloadsCompleted and cleared when activeItems empties.
     */
    public final ArrayList<DownloadItem> completedItems = new ArrayList<>();
    /**
     * Items whose removal is awaited during a migration; each REMOVING event takes its item out
     * under this list's monitor, and the last one marks the migration done.
     */
    public final ArrayList<DownloadItem> migrationItems = new ArrayList<>();
    /**
     * Time the first item joined activeItems in the open batch, or 0 when no batch is open.
     */
    public long queuedSince = 0;
    /**
     * A nonzero value turns on the migrationItems bookkeeping in onDownloadChanged; it goes back
     * to 0 once that list empties.
     */
    public long migrationStart = 0;

    public ExoDownloadController() {
        super();

        // The same database provider goes to SimpleCache and to DownloadManager, so the cache
        // index and the download index live in one database.
        ExoDatabaseProvider database = new ExoDatabaseProvider(AppUtil.appContext);

        // getExternalFilesDir can return null when shared storage is unavailable; internal files
        // storage is then used, which puts the media in a different folder from one made with
        // external storage.
        File root = AppUtil.appContext.getExternalFilesDir(null);
        File exposedStorage = root == null ? AppUtil.appContext.getFilesDir() : root;

        cache = new SimpleCache(new File(exposedStorage, "media_downloads"), new NoOpCacheEvictor(), database);

        DefaultHttpDataSource.Factory factory;
        synchronized (this) {
            factory = new DefaultHttpDataSource.Factory().setUserAgent(AppUtil.getUserAgent());
        }
        httpFactory = factory;

        // Polling starts at construction; download events and a resume reschedule it later, and
        // onIdle stops it.
        restartProgressTimer();

        // Six pool threads carry the downloader work, while setMaxParallelDownloads caps the
        // downloads running at once at three; the rest wait queued.
        downloadManager = new DownloadManager(AppUtil.appContext, database, cache, httpFactory, Executors.newFixedThreadPool(6));
        downloadManager.setMaxParallelDownloads(3);
        downloadManager.addListener(new DownloadManager.Listener() {

            // Fired once the manager has loaded its index: it marks the controller initialized and
            // asks the service to resume downloads.
            @Override
            public void onInitialized(DownloadManager downloadManager) {
                logTag.toString();
                boolean firstTime = !initialized;
                initialized = true;
                resumeDownloads();
            }

            @Override
            public void onWaitingForRequirementsChanged(DownloadManager downloadManager, boolean waitingForRequirements) {
                logTag.toString();
            }

            @Override
            public void onRequirementsStateChanged(DownloadManager downloadManager, Requirements requirements, int notMetRequirements) {
                logTag.toString();
                StringBuilder sb = new StringBuilder();
                sb.append("Reqs[charging?").append(requirements.isChargingRequired()).append(" , idle?").append(requirements.isIdleRequired())
                        .append(" , network?").append(requirements.isNetworkRequired()).append(" , storageNotLow?").append(requirements.isStorageNotLowRequired())
                        .append(" , unmeteredNetwork?").append(requirements.isUnmeteredNetworkRequired()).append(" , unmeteredNetwork?").append(requirements.isUnmeteredNetworkRequired()).append("]");
            }

            // Only a resume reschedules polling; a pause leaves the current task until onIdle
            // cancels it.
            @Override
            public void onDownloadsPausedChanged(DownloadManager downloadManager, boolean downloadsPaused) {
                logTag.toString();
                if (!downloadsPaused) {
                    restartProgressTimer();
                }
            }

            // Called when no downloads are running or waiting, so polling stops until a later
            // download event restarts it.
            @Override
            public void onIdle(DownloadManager downloadManager) {
                logTag.toString();
                if (progressTask != null) {
                    progressTask.cancel();
                }
                progressTask = null;
            }

            // Each library state change is mapped to the item from its JSON file, and the item's
            // flags are updated and saved. handleDownloadState then applies progress and
            // completion, and finished expiry re-downloads move from activeItems to
            // completedItems. REMOVING events only settle pending deletes and migration
            // bookkeeping, then return.
            @Override
            public void onDownloadChanged(DownloadManager downloadManager, Download download, Exception throwable) {
                // Reads the item's JSON file, asserting it is off the main thread; item is null
                // when the id has no file, the file can't be parsed, or its content can't be
                // loaded.
                DownloadItem item = toDownloadItem(download, null);
                // Marks the first active event of an item that is not in an expiry re-download
                // (syncOffset <= 0) and has not yet started. That covers states other than queued,
                // stopped, failed and removing, e.g. DOWNLOADING or COMPLETED on a never-started
                // item.
                boolean restarted = item != null && item.syncOffset <= 0 && !item.startedDownload
                        && download.state != Download.STATE_QUEUED && download.state != Download.STATE_STOPPED
                        && download.state != Download.STATE_FAILED && download.state != Download.STATE_REMOVING;

                // queued and failed fire only while the item is not yet flagged queued, so a
                // repeated QUEUED event for the same item is not handled as new. restarted and
                // queued exclude each other by state, and all three imply a non-null item.
                boolean queued = item != null && !item.queued && download.state == Download.STATE_QUEUED;
                boolean failed = item != null && !item.queued && download.state == Download.STATE_FAILED;
                boolean tracked = false;

                synchronized (activeItems) {
                    tracked = item != null && activeItems.contains(item);
                }

                // A REMOVING download that is not in activeItems yet still resolves to an item
                // with a file is reported as unexpected, and its local data is deleted without
                // sending a second remove to the service.
                if (download.state == Download.STATE_REMOVING && item != null && !tracked) {
                    describeStates(download.state);
                    item.toString();
                    String message = "onDownloadChanged " +  describeDownload(download) + " UNEXPECTEDLY FOUND NONNULL " + item;
                    ErrorReporter.getInstance().report(new L.UnExpectedBehavior(message));

                    // base removal only; the override would also remove the download from the service
                    ExoDownloadController.super.removeDownloadData(item, "onDownloadChanged-" + describeStates(download.state));
                }

                boolean removing = download.state == Download.STATE_REMOVING;

                logTag.toString();


                // finishPendingDeletion settles the delete registered for this id.
                // handleDownloadState also returns early for REMOVING, so nothing else is updated
                // for a removed download.
                if (removing) {
                    finishPendingDeletion(download.request.id);

                    // The removed id drops its item from migrationItems; once the list is empty
                    // the migration-done preference is written and migrationStart resets, closing
                    // the migration.
                    if (migrationStart > 0) {
                        synchronized (migrationItems) {
                            DownloadItem target = DownloadItem.fromString(download.request.id);
                            migrationItems.remove(target);

                            if (migrationItems.isEmpty()) {
                                PreferencesHelper.putBoolean2(AppUtil.appContext, "com.alroto.downloads.flag.exo.migration.newrules.done", true);
                                migrationItems.size();
                                DateUtils.formatElapsedTime((System.currentTimeMillis() - migrationStart) / 1000L);
                                migrationStart = 0;
                            }
                        }
                    }

                    return;
                }

                // onIdle may have cancelled the poll task, so any download that starts, is queued
                // anew or is running reschedules it.
                if (restarted || queued || download.state == Download.STATE_DOWNLOADING) {
                    describeStates(download.state);
                    restartProgressTimer();
                }

                // Marks the started item queued and running and clears deferral and any expiry
                // reason; the save below persists these flags.
                if (restarted) {
                    item.deferDownload = false;
                    item.queued = true;
                    item.startedDownload = true;
                    item.expiredReason = null;
                }

                // queued already requires !item.queued, so this block runs for each such event. It
                // resets progress and the downloaded flags, and the UI is told the item is a new
                // download.
                if (queued) {
                    boolean freshDownload = false;

                    if (!item.queued) {
                        item.startedDownload = false;
                        item.markedDownloaded = false;
                        item.deferDownload = false;
                        item.expiredReason = null;
                        item.progressPercent = 0;
                        item.queued = true;
                        freshDownload = true;
                    }

                    // Copied into final locals for the lambda; the UI thread receives a
                    // one-element list.
                    boolean fresh = freshDownload;
                    List<DownloadItem> changed = Arrays.asList(item);
                    AppUtil.runOnUiThread(() -> notifyDownloadsChanged(fresh, changed));
                }

                // A failed download is marked deferred and given stop reason 18. While it stays
                // stopped with that reason, handleDownloadState keeps the deferral, and
                // filterRunning lists it.
                if (failed) {
                    item.setDeferred(true);

                    String id = download.request.id;
                    describeStates(download.state);

                    // Android can refuse a background service start with IllegalStateException;
                    // the retry sends the same command as a foreground start. The other service
                    // commands in this class follow the same pattern.
                    try {
                        DownloadService.sendSetStopReason(AppUtil.appContext, ExoDownloaderService.class, id, 18, false);
                    }
                    catch (IllegalStateException e) {
                        DownloadService.sendSetStopReason(AppUtil.appContext, ExoDownloaderService.class, id, 18, true);
                    }

                    ErrorReporter.getInstance().report(new L.UnExpectedBehavior("onDownloadChanged detected STATE_FAILED " + describeDownload(download)));
                }

                // Persists the flags set above before handleDownloadState changes progress; that
                // method saves again only on completion.
                DownloadJsonCache.saveToCache(AppUtil.appContext, item);
                logTag.toString();

                // The item is resolved again from its file inside handleDownloadState. Because
                // DownloadItem.fromString returns the one item per id and a populated item keeps
                // its memory state, that call sees the flags set here.
                handleDownloadState(ExoDownloadController.this, download);

                boolean refresh = refreshState();


                synchronized (activeItems) {
                    // An expiry re-download counts as finished when its download stops while the
                    // item is still expired. syncOffset resets to 0 so later events no longer
                    // treat the item as being re-downloaded.
                    if (item != null && activeItems.contains(item) && download.state == Download.STATE_STOPPED && item.isExpired()) {
                        activeItems.remove(item);
                        completedItems.add(item);

                        item.syncOffset = 0;

                        DownloadJsonCache.saveToCache(AppUtil.appContext, item);

                        // A pending item waiting on this re-download gets its update posted once
                        // and leaves pendingItems.
                        synchronized (pendingItems) {
                            if (pendingItems.contains(item)) {
                                postItemUpdate(item);
                                pendingItems.remove(item);
                            }
                        }

                        describeStates(download.state);
                        item.toString();

                        // Copies are handed to the UI thread because completedItems may be cleared
                        // just below, before that callback runs.
                        ArrayList<DownloadItem> completed = new ArrayList<>(completedItems);
                        ArrayList<DownloadItem> active = new ArrayList<>(activeItems);
                        AppUtil.runOnUiThread(() -> notifyDownloadsCompleted(completed, active));

                        // The last re-download has finished: the batch closes, with queuedSince
                        // reset and completedItems emptied for the next batch.
                        if (activeItems.isEmpty()) {
                            describeStates(download.state);

                            queuedSince = 0;
                            completedItems.clear();
                        }
                    }
                }

                // A fresh start makes completed downloads visible and inserts the item into the
                // list on the UI thread.
                if (restarted) {
                    PreferencesHelper.setCompletedDownloadsVisible(AppUtil.appContext, true);
                    AppUtil.runOnUiThread(() -> notifyItemAdded(item, 1));
                }


                if (refresh) {
                    AppUtil.runOnUiThread(() -> refreshLocalItems());
                }
            }

            // Listeners hear of the deletion unless the item is in activeItems, where removal is
            // the first step of an expiry re-download in handleExpiredItem. They also don't hear
            // of it when the item's content object is the very one getCurrentItem returns.
            @Override
            public void onDownloadRemoved(DownloadManager downloadManager, Download download) {
                DownloadItem item = toDownloadItem(download, null);

                logTag.toString();

                boolean fresh = false;

                synchronized (activeItems) {
                    fresh = activeItems.contains(item);
                }

                logTag.toString();

                if (item != null && item.loadContent(true) != getCurrentItem() && !fresh) {
                    notifyDownloadDeleted(Arrays.asList(item));
                }
            }
        });

        downloadManager.isInitialized();
        downloadManager.isIdle();
    }

    /**
     * Applies one library state to its item: the deferral flag and byte count; completion
     * bookkeeping, the unseen set and events; progress and a size estimate while downloading; and
     * a low-battery prompt for a queued download that isDownloadAllowed refuses. download must be
     * non-null. onDownloadChanged calls it after its own flag changes.
     */
    public static void handleDownloadState(ExoDownloadController controller, Download download) {
        if (download != null && download.state == Download.STATE_REMOVING) {
            describeDownload(download);
            return;
        }

        // Truncated toward zero, so 99.6% shows as 99 until completion sets 100.
        int progress = (int) download.getPercentDownloaded();
        DownloadItem item = toDownloadItem(download, null);
        int state = download.state;

        if (item != null) {
            // Stop reasons 17 and 18 keep the item deferred; any other stop reason or any other
            // state clears the deferral.
            if (state == Download.STATE_STOPPED) {
                if (download.stopReason != 17 && download.stopReason != 18) {
                    item.setDeferred(false);
                }
            }
            else {
                item.setDeferred(false);
            }

            long bytesDownloaded = download.getBytesDownloaded();
            describeStates(state);
            item.toString();
            describeDownload(download);

            // A zero byte count, as on a queued download, keeps the last known size.
            if (bytesDownloaded > 0) {
                item.currentSize = bytesDownloaded;
            }

            if (state == Download.STATE_COMPLETED) {
                // The completion bookkeeping runs only while isFullyDownloaded(true) reports false
                // for the item; otherwise the event is just described.
                if (!item.isFullyDownloaded(true)) {
                    item.progressPercent = 100;
                    item.queued = true;
                    item.startedDownload = true;
                    item.markedDownloaded = true;
                    item.deferDownload = false;
                    item.expiredReason = null;
                    long finished = item.downloadTime = System.currentTimeMillis();

                    // With exactly one keyset recorded, the finish time is also stored as
                    // firstDownloadTime.
                    if (item.keysetCount == 1) {
                        item.firstDownloadTime = finished;
                    }

                    item.toString();

                    Context context = AppUtil.appContext;
                    // The id joins the unseen-downloads set. commit writes to disk before
                    // returning, so the set is stored before the events below are sent.
                    Set<String> stored = PreferenceManager.getDefaultSharedPreferences(context).getStringSet("com.alroto.mobile.downloads.unseen", null);
                    // copy, the set returned by the preferences must not be modified
                    Set<String> unseen = stored == null ? new HashSet<>() : new HashSet<>(stored);
                    unseen.add(item.id);
                    PreferenceManager.getDefaultSharedPreferences(context).edit().putStringSet("com.alroto.mobile.downloads.unseen", unseen).commit();

                    DownloadJsonCache.saveToCache(AppUtil.appContext, item);

                    // After the UI update, a playback request with the Download action is queued;
                    // its response goes to downloadCallback and brings the item's expiry data.
                    controller.notifyItemUpdated(item, "DOWNLOAD_COMPLETE");

                    Content content = item.loadContent(true);
                    PlaybackRequest.PlaybackParams params = new PlaybackRequest.PlaybackParams(null, content, PlaybackRequest.PlaybackAction.Download, item.pin, 2);
                    ResponseCallback callback = controller.downloadCallback;
                    PlaybackRequest request = new PlaybackRequest(AppUtil.appContext, callback, params);
                    RequestQueueManager.instance.enqueue(request);
                    Date now = new Date();
                    long queuedTime = item.queuedTime;
                    Date queuedDate = new Date(queuedTime);
                    // Milliseconds since the item was queued; e.g. queued at 1,000,000 and
                    // finished at 1,600,000 gives 600,000, sent with the byte count to both event
                    // streams.
                    long elapsedTime = now.getTime() - queuedDate.getTime();

                    BaseEventStream.getInstance().sendCompletedDownloadEvent(item.loadContent(true), true, Long.toString(elapsedTime), Long.toString(bytesDownloaded), 1, -1, "Media");
                    BaseFirebase.getInstance().sendDownloadCompletedEvent(item, FirebaseProperty.downloader_exoplayer.getTag());

                    EventTracker tracker = EventTracker.instance;
                    JsonEntity entity = item.loadContent(true);
                    // An empty content id is sent when the content can't be loaded.
                    tracker.track("DOWNLOAD_FINISHED", null, EventKey.CONTENT_ID.key, entity != null ? entity.id : "", EventKey.SUCCESS.key, Boolean.TRUE,
                            EventKey.DOWNLOAD_TIME.key, elapsedTime, EventKey.SIZE.key, bytesDownloaded, EventKey.DOWNLOAD_TYPE.key, "Media",
                            EventKey.ATTEMPT.key, 1, EventKey.MAX_ATTEMPTS.key, -1);
                }
                else {
                    describeDownload(download);
                    item.toString();
                }
            }
            else if (state == Download.STATE_DOWNLOADING) {
                // Progress is applied only for an authenticated user and only when the whole
                // percent changed, so the UI hears at most one update per percent.
                if (AuthManager.getInstance().isAuthenticated() && progress != item.progressPercent) {
                    AuthManager.getInstance().isAuthenticated();
                    describeStates(state);
                    item.toString();

                    if (!item.isFullyDownloaded(false)) {
                        item.progressPercent = progress;

                        // Estimated total is bytes so far × 100 / percent; e.g. 30,000,000 bytes
                        // at 15% gives 200,000,000. Below 1% the estimate is skipped, which also
                        // keeps zero or negative percents out of the division.
                        if (progress >= 1) {
                            long current = item.currentSize;

                            if (current > 0) {
                                item.expectedSize = (long) (current * 100.0F / progress);
                            }
                        }

                        item.toString();
                    }

                    controller.notifyItemUpdated(item, "DOWNLOADING" + "-downloaded?" + item.isFullyDownloaded(false));
                }
                else {
                    AuthManager.getInstance().isAuthenticated();
                    describeStates(state);
                    item.toString();
                }
            }
            else {
                // Queued, stopped, failed and restarting downloads copy their percent and
                // re-estimate size without the authentication and change checks; removing ones
                // returned earlier.
                describeStates(state);

                item.progressPercent = progress;

                if (progress >= 1) {
                    long current = item.currentSize;

                    if (current > 0) {
                        item.expectedSize = (long) (current * 100.0F / progress);
                    }
                }

                item.toString();

                // When a queued download is refused, the current fragment, if it implements
                // TierSelectionListener and reports isSafe, shows the low-battery dialog. The
                // dialog is titled with the synopsis, or the name when the synopsis is empty. The
                // application context must implement AppUtil.TrackerProvider for this lookup.
                if (state == Download.STATE_QUEUED && !controller.isDownloadAllowed()) {
                    Activity activity = ((AppUtil.TrackerProvider) AppUtil.appContext).getTracker().findActivity(false);
                    Fragment fragment = activity instanceof FragmentActivity ? AppUtil.findFragment((FragmentActivity) activity) : null;

                    if (fragment instanceof TierSelectionListener) {
                        TierSelectionListener listener = (TierSelectionListener) fragment;

                        if (listener.isSafe()) {
                            String title = "";

                            if (TextUtils.isEmpty(item.loadContent(true).synopsis)) {
                                if (!TextUtils.isEmpty(item.loadContent(true).getName())) {
                                    title = item.loadContent(true).getName();
                                }
                            }
                            else {
                                title = item.loadContent(true).synopsis;
                            }

                            listener.showLowBatteryDialog(title);

                        }
                    }
                }
            }
        }
        else {
            describeDownload(download);
        }
    }

    /**
     * Maps a library Download to its DownloadItem through the JSON file named after the request
     * id. It returns null for an empty id, a missing or unreadable file, a file whose content
     * can't be loaded, or any parse or decode error.
     */
    public static DownloadItem toDownloadItem(Download download, Content content) {
        DownloadItem item = null;

        if (!TextUtils.isEmpty(download.request.id)) {
            Context context = AppUtil.appContext;
            String id = download.request.id;
            File file;
            long start = System.currentTimeMillis();

            Objects.toString(context);

            // File reads follow, so this must run on a background thread.
            AppUtil.assertNotMainThread();

            // Each download keeps <id>.json in internal files storage; e.g. request id abc123 is
            // read from files/abc123.json.
            file = new File(context.getFilesDir(), id + ".json");

            JSONObject obj = DownloadJsonCache.readJsonFile(file);


            if (obj != null) {
                try {
                    // The download's one item, which the other parts find, lock and save (a new
                    // copy per lookup let a copy read earlier overwrite a later save, such as the
                    // expiry date the completion's request brings). An item already populated in
                    // memory keeps its state. The file is applied only to an unpopulated one
                    // (getOrCreate makes it stale), which is then marked populated.
                    item = DownloadItem.fromString(obj.getString("id"));

                    if (!item.isStale()) {
                        item.toString();
                        obj.toString();
                    }
                    else {
                        Content target = item.loadContent(true);
                        String uripath, pin;
                        long resumePoint;

                        if (target != null) {
                            uripath = obj.optString("downloadUrl");
                            pin = obj.optString("pin");
                            resumePoint = obj.optLong("resume", 0);

                            DownloadItem current = item;
                            current.localPath = uripath;
                            current.resumePoint = resumePoint;
                            current.pin = pin;

                            // The keyset id is stored Base64-encoded; a malformed value throws and
                            // ends in the catch below.
                            if (obj.has("keysetId")) {
                                current.updateKeyset(Base64.decode(obj.getString("keysetId"), Base64.DEFAULT), true);
                            }

                            // JSON keys differ from the fields they fill: expiration sets
                            // lastChanceDate, expirationAfterDownload sets expirationDate,
                            // expirationAfterPlay sets availableUntil. A key absent from the file
                            // leaves its field as it was.
                            if (obj.has("expiration")) {
                                current.lastChanceDate = new Date(obj.getLong("expiration"));
                            }

                            if (obj.has("expirationAfterDownload")) {
                                current.expirationDate = new Date(obj.getLong("expirationAfterDownload"));
                            }

                            if (obj.has("expirationAfterPlay")) {
                                current.availableUntil = new Date(obj.getLong("expirationAfterPlay"));
                            }

                            // lastPlayed fills startDate and lastInitiatedPlay fills downloadDate.
                            if (obj.has("lastPlayed")) {
                                current.startDate = new Date(obj.getLong("lastPlayed"));
                            }

                            if (obj.has("lastInitiatedPlay")) {
                                current.downloadDate = new Date(obj.getLong("lastInitiatedPlay"));
                            }

                            if (obj.has("expectedSize")) {
                                current.expectedSize = obj.getLong("expectedSize");
                            }

                            if (obj.has("currentSize")) {
                                current.currentSize = obj.getLong("currentSize");
                            }

                            // secondsToExpireAfterPlay fills durationSeconds and
                            // secondsToExpireLicense fills graceSeconds.
                            if (obj.has("secondsToExpireAfterPlay")) {
                                current.durationSeconds = obj.getLong("secondsToExpireAfterPlay");
                            }

                            if (obj.has("secondsToExpireLicense")) {
                                current.graceSeconds = obj.getLong("secondsToExpireLicense");
                            }

                            // expireMild becomes pendingUpdate, which makes handleExpiredItem only
                            // set a stop reason instead of re-downloading.
                            current.pendingUpdate = obj.optBoolean("expireMild", false);

                            // A missing or zero start time becomes now minus 600,000 ms
                            // (10*6*10000), i.e. ten minutes, which later feeds the completion's
                            // download-time events.
                            if ((current.queuedTime = obj.optLong("start", 0)) == 0) {
                                current.queuedTime = System.currentTimeMillis() - 10*6 * 10000;
                            }

                            // finish fills downloadTime, lastExpirationRefresh fills lastPlayTime,
                            // keysetIdTime and keysetIdCount fill the keyset fields, and percent
                            // fills progressPercent.
                            current.firstDownloadTime = obj.optLong("firstDownloaded", 0);

                            current.keysetUpdateTime = obj.optLong("keysetIdTime", 0);
                            current.keysetCount = obj.optInt("keysetIdCount", 0);

                            current.downloadTime = obj.optLong("finish", 0);
                            current.lastPlayTime = obj.optLong("lastExpirationRefresh", 0);

                            current.progressPercent = obj.optInt("percent", 0);

                            current.queued = obj.optBoolean("queued", false);
                            current.markedDownloaded = obj.optBoolean("downloaded", false);
                            current.startedDownload = obj.optBoolean("startedDownload", false);
                            current.deferDownload = obj.optBoolean("isDeferred", false);

                            // A true expired flag sets reason 25 and overrides any stored
                            // expiredReason.
                            if (obj.optBoolean("expired", false)) {
                                current.expiredReason = 25;
                            }
                            else {
                                current.expiredReason = obj.optInt("expiredReason", 0);
                            }

                            // startExpiring restores syncOffset, so an expiry re-download under
                            // way survives a reload; bitrate fills tierLevel.
                            current.syncOffset = obj.optLong("startExpiring", 0);
                            current.tierLevel = obj.optInt("bitrate", 0);

                            // getJSONObject throws when content is missing, and the catch below
                            // then returns null.
                            JSONObject contentObject = obj.getJSONObject("content");

                            // Only new-release content is refreshed from the stored content
                            // object; each present key goes into a field map that applyDeferred
                            // applies in one step.
                            if (target.isNewRelease && contentObject != null) {
                                HashMap<String, Object> fields = new HashMap<>();

                                if (contentObject.has("contentType")) {
                                    DownloadItem.putIfNotNull(fields, Content.ContentField.Type, contentObject.getString("contentType"));
                                }

                                if (contentObject.has("isDownloadable")) {
                                    DownloadItem.putIfNotNull(fields, Content.ContentField.IsDownloadable, contentObject.getBoolean("isDownloadable"));
                                }

                                if (contentObject.has("title")) {
                                    DownloadItem.putIfNotNull(fields, Content.ContentField.Title, contentObject.getString("title"));
                                }

                                if (contentObject.has("titlePCase")) {
                                    DownloadItem.putIfNotNull(fields, Content.ContentField.TitlePCase, contentObject.getString("titlePCase"));
                                }

                                if (contentObject.has("titleBrief")) {
                                    DownloadItem.putIfNotNull(fields, Content.ContentField.TitleBriefed, contentObject.getString("titleBrief"));
                                }

                                if (contentObject.has("duration")) {
                                    DownloadItem.putIfNotNull(fields, Content.ContentField.Duration1, contentObject.getLong("duration"));
                                }

                                if (contentObject.has("topContentID")) {
                                    DownloadItem.putIfNotNull(fields, Content.ContentField.TopID, contentObject.getString("topContentID"));
                                }

                                if (contentObject.has("nextContentID")) {
                                    DownloadItem.putIfNotNull(fields, Content.ContentField.NextID, contentObject.getString("nextContentID"));
                                }

                                if (contentObject.has("creditTimeIn")) {
                                    DownloadItem.putIfNotNull(fields, Content.ContentField.CreditTime, contentObject.getInt("creditTimeIn"));
                                }

                                if (contentObject.has("seriesName")) {
                                    DownloadItem.putIfNotNull(fields, Content.ContentField.SeriesName, contentObject.getString("seriesName"));

                                }

                                target.applyDeferred(fields);
                            }

                            // populated: a lookup on another thread no longer applies the file
                            // over what was set since (a finished download's progress, which its
                            // completion's request then found unfinished and removed)
                            current.failed = false;
                            current.touch();
                        }
                        else {
                            // Without loadable content the item is unusable and null is returned;
                            // the item is not touched, so it stays stale.
                            item = null;
                        }
                    }
                }
                catch (Exception e) {
                    obj.toString();
                    item = null;
                }
            }

            if (item == null) {
                file.toString();
                file.exists();
                Objects.toString(item);
            }
            else {
                DateUtils.formatElapsedTime((System.currentTimeMillis() - start) / 1000L);
                file.toString();
                file.exists();
                item.toString();
            }
        }

        Objects.toString(content);
        describeDownload(download);
        Objects.toString(item);

        return item;
    }

    /**
     * Returns a copy made under the list's lock, so callers can iterate while callbacks change
     * activeItems.
     */
    @Override
    public ArrayList<DownloadItem> loadDownloads() {
        synchronized (activeItems) {
            return new ArrayList<>(activeItems);
        }
    }

    /**
     * A null id removes every download, otherwise only that one, with the same foreground retry as
     * the other service commands.
     */
    public static void removeDownload(String id) {
        if (id == null) {
            try {
                DownloadService.sendRemoveAllDownloads(AppUtil.appContext, ExoDownloaderService.class, false);
            }
            catch (IllegalStateException e) {
                DownloadService.sendRemoveAllDownloads(AppUtil.appContext, ExoDownloaderService.class, true);
            }
        }
        else {
            try {
                DownloadService.sendRemoveDownload(AppUtil.appContext, ExoDownloaderService.class, id, false);
            }
            catch (IllegalStateException e) {
                DownloadService.sendRemoveDownload(AppUtil.appContext, ExoDownloaderService.class, id, true);
            }
        }
    }

    /**
     * reason becomes the download's initial stop reason: STOP_REASON_NONE lets it start at once,
     * and any other value adds it stopped.
     */
    public static void addDownload(DownloadRequest request, int reason) {
        Objects.toString(request);

        try {
            DownloadService.sendAddDownload(AppUtil.appContext, ExoDownloaderService.class, request, reason, false);
        }
        catch (IllegalStateException e) {
            Objects.toString(request);
            DownloadService.sendAddDownload(AppUtil.appContext, ExoDownloaderService.class, request, reason, true);
        }
    }





    /**
     * Records the DeviceDisabled flag, then drops pendingTierItem when there is no item or
     * observer or cancel is false; cancel false also sends a null deletion notice. Otherwise, once
     * every flag is settled and checkDownloadPreconditions returns 1, the operation starts for
     * that item.
     */
    @Override
    public void showDownloadDialog(Fragment parent, androidx.lifecycle.Observer<OperationViewModel.State> observer, boolean cancel) {
        Objects.toString(parent);
        Objects.toString(observer);
        Objects.toString(pendingTierItem);
        logState();

        shownFlags.add("DeviceDisabled");

        if (pendingTierItem == null || observer == null || !cancel) {
            pendingTierItem = null;

            if (!cancel) {
                notifyDownloadDeleted(null);
            }

            return;
        }

        if (allFlagsSettled() && pendingTierItem != null && checkDownloadPreconditions(pendingTierItem, parent, null, false) == 1) {
            startOperation(parent, pendingTierItem, observer);
        }
    }

    /**
     * Hands item to the download service; a null stopReason lets it start at once.
     */
    public void startDownload(DownloadItem item, Integer stopReason) {
        addDownload(new DownloadRequest.Builder(item.id, Uri.parse(item.localPath)).build(),
                stopReason == null ? Download.STOP_REASON_NONE : stopReason);
    }

    /**
     * Returns the item only if getAllDownloads contains it, it is not expired and, when the index
     * can be read, the index holds a Download for its id. An index read error still returns the
     * item.
     */
    @Override
    public DownloadItem prepareDownload(DownloadItem activeItem) {
        if (activeItem != null) {
            if (getAllDownloads().contains(activeItem) && !activeItem.isExpired()) {
                activeItem.toString();
            }
            else {
                activeItem.toString();
                activeItem = null;
            }
        }

        if (activeItem == null) {
            return null;
        }

        try {
            Download download = downloadManager.getDownloadIndex().getDownload(activeItem.id);

            if (download == null) {
                activeItem.toString();
                return null;
            }
        }
        catch (Throwable aThrowable) {
            activeItem.toString();
        }

        activeItem.toString();
        return activeItem;
    }

    /**
     * Playback reads from the download cache and falls back to HTTP; the null write-sink factory
     * makes the cache read-only, so streaming adds nothing to the downloads folder.
     */
    public CacheDataSource.Factory createCacheFactory() {
        return new CacheDataSource.Factory().setCache(cache).setUpstreamDataSourceFactory(httpFactory).setCacheWriteDataSinkFactory(null);
    }

    /**
     * Acts on an item when updateExpiredReason reports a positive reason. An item with
     * pendingUpdate only gets that reason set as its stop reason. Other items are removed and
     * added again with the reason as initial stop reason, tracked in activeItems until
     * onDownloadChanged sees the stopped download.
     */
    public void handleExpiredItem(DownloadItem item, Download download) {
        int stop = 0;
        int reason = 0;

        // With no Download supplied it is read from the index; a read error abandons the call
        // without touching the item.
        if (download == null) {
            try {
                download = this.downloadManager.getDownloadIndex().getDownload(item.id);
            }
            catch (IOException e) {
                describeDownload(download);
                Objects.toString(item);
                return;
            }
        }

        // updateExpiredReason(true, false) refreshes and returns the item's expiry reason; 0 or
        // less means nothing to do.
        reason = item.updateExpiredReason(true, false);
        expiredReason(reason);

        if (download != null) {
            expiredReason(download.stopReason);
        }

        describeDownload(download);

        if (reason > 0 && download != null) {
            stop = download.stopReason;

            // Nothing happens when the stop reason already equals the expiry reason, for reason
            // 23, or while the download holds stop reason 17 or 18. E.g. reason 21 on a download
            // stopped with 0 proceeds, while reason 21 on one already stopped with 21 does not.
            if (stop != reason && reason != 23 && stop != 17 && stop != 18) {
                if (item.pendingUpdate) {
                    BaseFirebase.getInstance().sendDownloadExpiredEvent(item, true, reason);

                    String id = item.id;

                    try {
                        DownloadService.sendSetStopReason(AppUtil.appContext, ExoDownloaderService.class, id, reason, false);
                    }
                    catch (IllegalStateException e) {
                        DownloadService.sendSetStopReason(AppUtil.appContext, ExoDownloaderService.class, id, reason, true);
                    }
                }
                else {
                    // The item joins activeItems before the remove call below, so
                    // onDownloadRemoved sees it as tracked and does not report it as deleted while
                    // it is being added again. A query that finds it there already leaves the
                    // re-adding to the one under way (a second remove would reach it untracked,
                    // and its record would be deleted).
                    boolean joined;
                    synchronized (activeItems) {
                        joined = !activeItems.contains(item);
                        if (joined) {
                            activeItems.add(item);
                            activeItems.size();
                            item.toString();

                            if (queuedSince == 0) {
                                queuedSince = System.currentTimeMillis();
                            }
                        }
                    }

                    // The current time in syncOffset marks the item as being re-downloaded:
                    // onDownloadChanged then skips its restart handling, and queryDownloads
                    // computes its reason instead of calling back here.
                    if (joined) {
                        item.syncOffset = System.currentTimeMillis();
                        removeDownload(item.id);
                        BaseFirebase.getInstance().sendDownloadExpiredEvent(item, false, reason);

                        addDownload(new DownloadRequest.Builder(item.id, Uri.parse(item.localPath)).build(), reason);
                    }
                }
            }
        }
    }

    /**
     * A cancelled TimerTask can't be scheduled again, so each call cancels the current task and
     * schedules a new DownloadPollTask to run at once and then every second.
     */
    public void restartProgressTimer() {
        if (progressTask != null) {
            progressTask.cancel();
        }

        progressTask = null;

        progressTimer.schedule(progressTask = new DownloadPollTask(this), 0, 1000);
    }

    /**
     * Removes the download from the service before the base class deletes local data;
     * onDownloadChanged calls the base version directly for a download already being removed.
     */
    @Override
    public void removeDownloadData(DownloadItem downloadItem, String action) {
        removeDownload(downloadItem.id);
        super.removeDownloadData(downloadItem, action);
    }

    /**
     * Looks the content id up in the download index; an absent or removing download, or an index
     * error, gives null, otherwise the item from its JSON file.
     */
    @Override
    public DownloadItem findStoredItem(Content target) {
        if (target == null) {
            Objects.toString(target);
            return null;
        }

        try {
            Download download = downloadManager.getDownloadIndex().getDownload(target.id);

            if (download != null && download.state != Download.STATE_REMOVING) {
                target.toString();
                return toDownloadItem(download, target);
            }

            target.toString();
            return null;
        }
        catch (Throwable aThrowable) {
            target.toString();
            return null;
        }
    }

    /**
     * Appends to localItems, or a new list, the items whose downloads are in any of the given
     * states, skipping removing, deleting and repeated ones. type EXPIRED keeps expired items, any
     * other type unexpired ones. A non-null reasons list also requires the stop reason, or the
     * computed expiry reason, to be in it. Each visited item has its expiry state refreshed and
     * saved.
     */
    public List<DownloadItem> queryDownloads(List<DownloadItem> localItems, String type, Integer[] reasons, int ... states) {
        List<DownloadItem> target = null;
        DownloadCursor cursor;

        if (localItems == null) {
            target = new ArrayList<>();
        }
        else {
            target = localItems;
        }

        // Before the manager exists the list is returned as given.
        if (this.downloadManager == null) {
            return target;
        }

        ArrayList<DownloadItem> items = new ArrayList<>();
        boolean expired = "EXPIRED".equalsIgnoreCase(type);
        List<Integer> reasonlist = reasons != null? Arrays.asList(reasons) : null;

        cursor = null;

        try {
            cursor = downloadManager.getDownloadIndex().getDownloads(states);

            if (cursor != null && cursor.getCount() > 0) {
                describeStates(states);
                cursor.getCount();

                DownloadCursor curs = cursor;
                curs.moveToFirst();

                while (!curs.isAfterLast()) {
                    int pos = cursor.getPosition();
                    Download download = cursor.getDownload();

                    describeStates(states);
                    describeDownload(download);

                    String id;
                    DownloadItem den;

                    // deletingItems is checked while holding pendingDeletes, so an item being
                    // registered for deletion in that moment is seen consistently.
                    synchronized (pendingDeletes) {
                        if (download.state == Download.STATE_REMOVING) {
                            cursor.moveToNext();
                            continue;
                        }

                        den = toDownloadItem(download, null);

                        if (den != null && deletingItems.contains(den)) {
                            cursor.moveToNext();
                            continue;
                        }
                    }

                    id = download.request.id;

                    // An item already collected, or a download without a usable file, is skipped.
                    if (den == null || items.contains(den)) {
                        if (den != null) {
                            items.toString();

                            if (target.contains(den)) {
                                target.toString();
                            }
                        }
                    }
                    else {
                        describeStates(states);
                        den.toString();
                        describeDownload(download);

                        if (download.getBytesDownloaded() > 0) {
                            den.currentSize = download.getBytesDownloaded();
                        }

                        int stopReason;
                        int state;
                        Integer expiredReason = null;

                        // Stop reason 20 only refreshes the expiry reason. An item in a
                        // re-download (syncOffset > 0) whose download is restarting gets its
                        // reason computed for the filter below; removing downloads were skipped
                        // earlier. Every other download goes through handleExpiredItem, which may
                        // stop it or start its re-download.
                        if ((stopReason = download.stopReason) == 20) {
                            describeDownload(download);
                            den.updateExpiredReason(false, true);
                        }
                        else if (den.syncOffset > 0 && ((state = download.state) == Download.STATE_REMOVING || state == Download.STATE_RESTARTING)) {
                            expiredReason = den.computeExpiredReason(true);

                            expiredReason(expiredReason);
                            describeDownload(download);
                        }
                        else {
                            handleExpiredItem(den, download);
                        }

                        DownloadJsonCache.saveToCache(AppUtil.appContext, den);

                        // E.g. with reasons {20,21,22,23} and type EXPIRED, an expired download
                        // stopped with 21 is kept, while one stopped with 0 is kept only if its
                        // computed expiry reason is in the list.
                        if (den.isExpired() && expired || !den.isExpired() && !expired) {
                            if (reasonlist != null && !reasonlist.contains(stopReason)) {
                                if (expiredReason == null) {
                                    describeDownload(download);
                                }
                                else if (!reasonlist.contains(expiredReason)) {
                                    describeDownload(download);
                                }
                                else {
                                    describeDownload(download);
                                    items.add(den);
                                }
                            }
                            else {
                                describeDownload(download);
                                items.add(den);
                            }
                        }
                        else {
                            describeDownload(download);
                        }
                    }

                    cursor.moveToNext();
                }
            }
            else {
                describeStates(states);

                if (cursor != null) {
                    cursor.getCount();
                }
            }
        }
        catch (Throwable t) {
            // Any index or cursor error ends the walk; items collected before it are still
            // appended below.
            describeStates(states);
        }
        finally {
            // The finally block closes the cursor on every path and swallows close errors.
            if (cursor != null) {
                try {
                    cursor.close();
                }
                catch (Throwable t) {
                    describeStates(states);
                }
            }
        }

        // Reverses the cursor order before appending, so the last row read comes first.
        Collections.reverse(items);

        describeStates(states);
        items.size();
        target.addAll(items);

        return target;
    }

    @Override
    public List filterRunning(ArrayList items) {
        // Stopped downloads holding stop reason 17 or 18 whose items are not expired, since any
        // type other than EXPIRED selects unexpired items.
        return queryDownloads(items, "DEFERRED", new Integer[] {17, 18}, Download.STATE_STOPPED);
    }

    @Override
    public List filterPending(ArrayList items) {
        // Two passes onto one list: expired completed downloads with any stop reason, then expired
        // stopped downloads whose stop or computed expiry reason is 20 to 23. The list passed in
        // receives both.
        List result = queryDownloads(items, "EXPIRED", null, Download.STATE_COMPLETED);
        return queryDownloads(result, "EXPIRED", new Integer[]{20, 21, 22, 23}, Download.STATE_STOPPED);
    }

    @Override
    public boolean isDownloadAllowed() {
        // Allowed only with battery capacity above 20%, so 20 refuses and 21 allows; with
        // DevSettings present, the download_simulate_bad_battery preference forces a refusal.
        DevSettings devSettings = DevSettings.instance;

        if (devSettings != null && PreferenceManager.getDefaultSharedPreferences(AppUtil.appContext).getBoolean("download_simulate_bad_battery", false) == true) {
            return false;
        }
        else {
            return ((BatteryManager) AppUtil.appContext.getSystemService(Context.BATTERY_SERVICE)).getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY) > 20;
        }
    }

    /**
     * If the foreground retry is also refused, the failure is ignored and downloads stay as they
     * were.
     */
    private void resumeDownloads() {
        try {
            DownloadService.sendResumeDownloads(AppUtil.appContext, ExoDownloaderService.class, false);
        }
        catch (IllegalStateException e) {
            try {
                DownloadService.sendResumeDownloads(AppUtil.appContext, ExoDownloaderService.class, true);
            }
            catch (IllegalStateException illegalStateException) {}
        }
    }

    /**
     * One-line text of a MediaItem: id and title, plus, when a local configuration is present, its
     * uri, MIME type, tag, stream keys, DRM and subtitle configurations; null for a null item.
     */
    public static String describeMediaItem(MediaItem item) {
        if (item == null) {
            return null;
        }
        return new StringBuilder().append(item.mediaId).append(" , mediaMetadata:").append((Object) item.mediaMetadata.title).append(" , playbackProperties:").append(item.localConfiguration != null ? new StringBuilder().append(item.localConfiguration.uri).append(" , mimeType:").append(item.localConfiguration.mimeType).append(" , tag:").append(item.localConfiguration.tag).append(" , streamKeys:").append(item.localConfiguration.streamKeys).append(" , drm:").append(item.localConfiguration.drmConfiguration).append(" , subtitles:").append(item.localConfiguration.subtitleConfigurations).toString() : null).toString();
    }

    /**
     * Null for a null download; the request's data bytes are turned into text with the platform
     * default charset.
     */
    public static String describeDownload(Download download) {
        if (download == null) {
            return null;
        }

        return new StringBuilder().append(download.request.id).append(" , mimeType:").append(download.request.mimeType).append(" , stop:").append(expiredReason(download.stopReason)).append(" , state:").append(describeStates(download.state)).append(" , failure:").append(download.failureReason).append(" , bytesDownloaded:").append(download.getBytesDownloaded()).append(" , percentDownloaded:").append(download.getPercentDownloaded()).append(" , startTime:").append(new Date(download.startTimeMs)).append(" , updateTime:").append(new Date(download.updateTimeMs)).append(" , uri:").append(download.request.uri).append(" , MediaItem:").append(describeMediaItem(download.request.toMediaItem())).append(" , customCacheKey:").append(download.request.customCacheKey).append(" , data:").append(new String(download.request.data)).toString();
    }

    /**
     * Each state becomes a comma-prefixed label and unknown values become NA; e.g. STATE_STOPPED
     * then STATE_COMPLETED gives ",Stopped,Completed".
     */
    public static String describeStates(int... states) {
        StringBuilder builder1 = new StringBuilder();

        for (int state : states) {
            switch (state) {
                case Download.STATE_DOWNLOADING:
                    builder1.append(",Downloading");
                    break;
                case Download.STATE_FAILED:
                    builder1.append(",Failed");
                    break;
                case Download.STATE_QUEUED:
                    builder1.append(",Queued");
                    break;
                case Download.STATE_REMOVING:
                    builder1.append(",Removing");
                    break;
                case Download.STATE_RESTARTING:
                    builder1.append(",Restarting");
                    break;
                case Download.STATE_STOPPED:
                    builder1.append(",Stopped");
                    break;
                case Download.STATE_COMPLETED:
                    builder1.append(",Completed");
                    break;
                default:
                    builder1.append(",NA");
                    break;
            }
        }

        return String.valueOf(builder1);
    }
}
