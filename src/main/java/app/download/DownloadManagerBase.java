/*
 * Keeps the shared state and flow of offline downloads on top of an ExoPlayer DownloadManager;
 * many methods cast this to ExoDownloadController, so the running instance must be one.
 * startDownload checks the preconditions (whether download is allowed, the quality-tier dialog,
 * disk space), saves the item to the JSON cache and submits a playback operation through
 * startOperation. processDownloadRequest, which downloadCallback calls with a parsed PlaySession,
 * builds the stream keys and adds the download. The listener list, the pendingTierItem/activeItem
 * pair and the dialog flag sets are shared by these steps. Each successful, authenticated
 * activation triggers a server list check through checkListTask.
 */
package app.download;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Observer;

import com.android.volley.VolleyError;
import com.google.android.exoplayer2.offline.DownloadManager;
import com.google.android.exoplayer2.offline.DownloadRequest;
import com.google.android.exoplayer2.offline.StreamKey;
import com.google.android.exoplayer2.scheduler.Requirements;
import com.alroto.android.starzcommon.operationhelper.OperationPlayback;
import com.alroto.android.starzcommon.operationhelper.OperationViewModel;
import com.alroto.android.starzcommon.reporting.firebase.BaseFirebase;
import com.alroto.android.starzcommon.reporting.firebase.FirebaseProperty;
import com.alroto.android.starzcommon.reporting.tealium.BaseEventStream;
import com.alroto.android.starzcommon.reporting.tealium.EventStreamProperty;
import com.alroto.android.starzcommon.reporting.tealium.EventStreamScreen;
import com.alroto.android.starzcommon.thread.ApiRequest;
import com.alroto.android.starzcommon.thread.ResponseCallback;
import com.alroto.android.starzcommon.util.AppUtil;
import com.alroto.android.starzcommon.util.ImageUrlHelper;
import com.alroto.android.starzcommon.util.L;
import com.alroto.starzplay.android.R;

import app.activation.ActivationRequest;
import app.activation.AuthManager;
import app.activation.LoaderRegistry;
import app.activation.UserDataManager;
import app.content.BaseModel;
import app.content.Content;
import app.content.ContentCache;
import app.content.DownloadItem;
import app.content.JsonEntity;
import hd.PlaySession;
import app.content.DownloadFeasibility;
import reporting.ErrorReporter;
import sd.DevSettings;
import app.imageloading.PreferencesHelper;
import app.network2.RequestQueueManager;
import app.player.BasePlayer;
import app.request.DownloadFeasibilityRequest;
import app.tracking.EventTracker;
import app.tracking.EventKey;
import types.ContentType;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public abstract class DownloadManagerBase {

    /**
     * DownloadUtils and findDownloadItem read this and treat null as no running manager.
     */
    public static DownloadManagerBase instance;

    public static DownloadManagerBase getInstance() {
        return instance;
    }

    /**
     * Every listener kind extends this; the dispatch methods here skip a listener whose isSafe
     * returns false.
     */
    public interface SafeListener {
        boolean isSafe();
    }

    public interface ReadyListener extends SafeListener {
        void onReady();
    }

    /**
     * onItemUpdated is delivered by postItemUpdate on the main thread.
     */
    public interface ItemListener extends SafeListener {
        void onItemUpdated(DownloadItem item);

        void onItemsDeleted(List<DownloadItem> items);

        /**
         * The downloads were paused; by default each is reported as updated.
         */
        default void onDownloadsPaused(List<DownloadItem> items) {
            for (DownloadItem item : items)
                onItemUpdated(item);
        }
    }

    /**
     * checkDownloadPreconditions accepts a screen only when its fragment implements this; it
     * raises the low-battery, quality-tier and no-space dialogs.
     */
    public interface TierSelectionListener extends SafeListener {
        void showLowBatteryDialog(String title);

        void showTierDialog(long duration);

        void showNoSpaceDialog();
    }

    public interface DeleteListener extends SafeListener {
        void onDownloadDeleted(List<DownloadItem> items);
    }

    public interface ListChangeListener extends SafeListener {
        void onItemsChanged(List<DownloadItem> added, List<DownloadItem> removed);
    }

    public interface ProgressListener extends SafeListener {
        void onDownloadProgress(DownloadItem item);
    }

    public interface ListListener extends SafeListener {
        void onListLoaded(List items);
    }

    public interface PlayProgressListener extends SafeListener {
        void onDownloadPlayProgress(DownloadItem item);
    }

    public final String logTag = AppUtil.describeObject(this) + "-" + 2;
    public static final Object lock = new Object();
    public boolean loaded = false;
    /**
     * Every access here synchronizes on the list itself; notifyDownloadsChanged and
     * refreshLocalItems walk a copy, while postItemUpdate walks the list.
     */
    public final ArrayList<SafeListener> listeners = new ArrayList<SafeListener>();
    /**
     * Set once the download index is loaded.
     */
    public boolean initialized = false;
    /**
     * Content waiting for a dialog answer; getCurrentItem prefers it over activeItem, and
     * startOperation clears it on every return path.
     */
    public Content pendingTierItem = null;
    /**
     * Content whose operation startOperation submitted; startDownload refuses it, or a sibling
     * with the same parent, while it is set. processDownloadRequest and deleteDownload clear it.
     */
    public Content activeItem = null;
    /**
     * Result of the last refreshState: null with no active downloads, true when at least one item
     * is really downloading, false otherwise.
     */
    public Boolean cachedState = null;
    /**
     * Names of dialogs raised ("ChooseDownloadTier", "DeferredDownload"); allFlagsSettled compares
     * its size with shownFlags, so a dialog still unanswered blocks starting an operation.
     */
    public final HashSet<String> dialogFlags = new HashSet<String>();
    /**
     * Names of dialogs answered; onTierSelected adds "ChooseDownloadTier", and startDownload
     * clears both sets for each attempt.
     */
    public final HashSet<String> shownFlags = new HashSet<String>();

    public final ArrayList<DownloadItem> pendingItems = new ArrayList<DownloadItem>();
    /**
     * Ids awaiting deletion; both this list and deletingItems are guarded by this list's monitor.
     */
    public final ArrayList<DownloadItem> pendingDeletes = new ArrayList<DownloadItem>();
    /**
     * The current delete batch; finishPendingDeletion releases it once pendingDeletes empties, and
     * addListener does not prime a listener for an item in it.
     */
    public final ArrayList<DownloadItem> deletingItems = new ArrayList<DownloadItem>();

    /**
     * observeForever keeps the observer for the life of the process. Each successful result with a
     * signed-in user ensures the DownloadFeasibility model and forces a server list check.
     */
    public DownloadManagerBase() {
        UserDataManager.getInstance().info.observeForever(new Observer<ActivationRequest.ActivationResult>() {
            @Override
            public void onChanged(ActivationRequest.ActivationResult data) {
                L.d(logTag, "handle " + data);
                VolleyError e = data.error;
                if (data.isSuccessful()) {
                    try {
                        if (AuthManager.getInstance().isAuthenticated()) {

                            initRepository();

                            checkListTask.load(null, null, true, null);
                        }
                    } catch (Exception loadException) {
                        L.d(logTag, "failed to load " + data);
                    }
                }
            }
        });
    }

    @Deprecated
    public static void initRepository() {
        BaseModel.getOrCreate(null, DownloadFeasibility.class, null, false);
    }

    /**
     * reason is only logged; a non-null item goes to postItemUpdate, so callers must be on the
     * main thread.
     */
    public final void notifyItemUpdated(final DownloadItem item, String reason) {
        L.d(logTag, "notify " + reason + " " + item);
        if (item == null) {
            return;
        }
        postItemUpdate(item);
    }

    /**
     * Deletes the item's sidecar files (.cc, .json, .jpg) whose names start with the content id
     * and a dot.
     * It then drops the cache entry and the item's id from the unseen index.
     */
    public void removeDownloadData(DownloadItem item, String reason) {

        // The id of the item's loaded Content is the prefix of its sidecar files; e.g. id 123
        // matches 123.json and 123.meta.jpg but not 1234.json.
        String localPath = item.loadContent(true).id;
        Context context = AppUtil.appContext;
        // clean up the files
        for (File f : context.getFilesDir().listFiles()) {
            String name = f.getName();
            if (name.startsWith(localPath + ".") && name.endsWith(".cc")) {
                //noinspection ResultOfMethodCallIgnored
                context.deleteFile(name);
            }
            if (name.startsWith(localPath + ".") && name.endsWith(".json")) {
                //noinspection ResultOfMethodCallIgnored
                context.deleteFile(name);
            }
            if (name.startsWith(localPath + ".") && name.endsWith(".jpg")) {
                //noinspection ResultOfMethodCallIgnored
                context.deleteFile(name);
            }
        }
        // clean up the cache
        DownloadItem persisted = DownloadItem.fromString(localPath);
        // The cache entry is found through the content id, not through item.id.
        ContentCache.getInstance().remove(persisted);

        // clean up the index
        Set<String> stored = PreferenceManager.getDefaultSharedPreferences(context)
                .getStringSet("com.alroto.mobile.downloads.unseen", null);
        // The stored set is copied before editing, because a set returned by SharedPreferences
        // must not be modified in place.
        Set<String> unseen = stored == null ? null : new HashSet<String>(stored);
        if (unseen == null) {
            unseen = new HashSet<String>();
        }
        // remove unseen entry
        if (unseen.contains(item.id)) {
            unseen.remove(item.id);
        }

        // commit writes synchronously, so the index is updated before the method returns.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putStringSet("com.alroto.mobile.downloads.unseen", unseen).commit();

        L.d(logTag, "after cleaning " + item + " " + ContentCache.getInstance().get(localPath, DownloadItem.class));
    }

    /**
     * Picks the first tier with the smallest level; e.g. levels 3, 1, 1 give the tier at index 1.
     */
    public static DownloadItem.DownloadTier lowestTier() {
        int level = Integer.MAX_VALUE;
        int idx = 0;
        for (DownloadItem.DownloadTier p : DownloadItem.downloadTiers) {
            if (level > p.level) {
                level = p.level;
                idx = DownloadItem.downloadTiers.indexOf(p);
            }
        }
        return DownloadItem.downloadTiers.get(idx);
    }

    /**
     * The low-quality preference reads as true when never set, so the lowest tier is chosen by
     * default; onTierSelected writes it. Otherwise the first tier with the highest level wins,
     * e.g. levels 1, 3, 2 give index 1, and levels all at or below 0 leave index 0.
     */
    public static DownloadItem.DownloadTier chooseTier() {

        // the low quality preference overrides the default
        if (PreferencesHelper.getBoolean2(AppUtil.appContext, "com.alroto.mobile.settings.dq.islow", true)) {
            return lowestTier();
        }

        // highest by default
        int level = 0;
        int idx = 0;
        for (DownloadItem.DownloadTier p : DownloadItem.downloadTiers) {
            if (level < p.level) {
                level = p.level;
                idx = DownloadItem.downloadTiers.indexOf(p);
            }
        }
        return DownloadItem.downloadTiers.get(idx);
    }

    // removes items that have neither finished unexpired content nor such children
    public static void pruneUnfinished(ArrayList list) {
        // Removal goes through the iterator, so the list can shrink while it is walked.
        Iterator iterator = list.iterator();
        while (iterator.hasNext()) {
            DownloadItem item = (DownloadItem) iterator.next();
            if (item.children.isEmpty()) {
                if (item.progressPercent >= 100 && !item.isExpired()) {
                    continue;
                }
                iterator.remove();
                continue;
            }
            // A parent's own progress is not checked: its children are pruned in place, and the
            // parent goes once none survives.
            ArrayList children = item.children;
            pruneUnfinished(children);
            if (children.isEmpty()) {
                iterator.remove();
            }
        }
    }

    public final void removeListener(SafeListener listener) {
        synchronized (listeners) {
            listeners.remove(listener);
            L.d(logTag, "removed listener " + listener);
        }
    }

    /**
     * Returns before the deletion runs, because the DeleteDownloadsTask is handed to the
     * background executor.
     */
    public final void notifyDownloadDeleted(final List list) {
        DeleteDownloadsTask task = new DeleteDownloadsTask(this, list, 1);
        AppUtil.backgroundExecutor.execute(task);
    }

    /**
     * The partner value is multiplied by 3,600,000, so it counts hours; e.g. 48 gives 172,800,000
     * ms. A zero or negative result schedules no scan for expiring downloads.
     */
    public final void scheduleExpirationWarning() {
        long escrowWarnInterval = LoaderRegistry.getInstance().partnerPropertiesLoader.getResult()
                .getIntExtra(48, "warnDownloadExpirationAt") * 60 * 60 * 1000L;
        if (escrowWarnInterval > 0L) {
            AppUtil.backgroundExecutor.execute(new LoadDownloadsTask(this, escrowWarnInterval));
        }
    }

    /**
     * Usable means a stored item with a non-empty playbackUrl; anything else gives null.
     */
    public final DownloadItem findPlayableDownload(Content m) {
        DownloadItem item = findDownloadItem(m);
        if (item != null && !TextUtils.isEmpty(item.playbackUrl)) {
            L.d(logTag, "findPlayableDownload " + m + " useable");
            return item;
        } else {
            L.d(logTag, "findPlayableDownload " + m + " not useable");
            return null;
        }
    }

    /**
     * Returns -1 when refused (within ten seconds of playing, a fragment that is not a
     * TierSelectionListener, or download not allowed), 2 when already started, 5 after raising the
     * tier dialog, 3 when space is short, and 1 when the download may start. The checks run in
     * that order, and each early exit skips the later ones.
     */
    public final int checkDownloadPreconditions(Content m, Fragment fragment, FragmentActivity activity, boolean isOnlyIfVisible) {
        L.d(logTag, "checkDownloadPreconditions begin " + m + " " + fragment + " " + activity);
        logState();

        AuthManager.getInstance().isAuthenticated();

        initRepository();
        // Records whether the caller named a screen; only then does an implicitly found fragment
        // without TierSelectionListener cause -1.
        boolean hasFragment = fragment != null || activity != null;

        DownloadItem item = findDownloadItem(m);
        if (isOnlyIfVisible) {
            // do not create the dialog within 10 seconds of the playing state
            long sincePlaying = System.currentTimeMillis() - 0L;
            if (sincePlaying < 10000L) {
                return -1; // bail early
            }
        }

        if (fragment != null) {
            if (!(fragment instanceof TierSelectionListener)) {
                L.d(logTag, "checkDownloadPreconditions has invalid fragment error fragment " + m + " " + fragment + " " + " " + fragment.getActivity() + " " + item);
                return -1; // bail early
            }

            if (activity == null) {
                activity = fragment.getActivity();
            }
        } else {
            // Without a fragment, one is looked up from the given activity, or else from the
            // tracker's current activity when that is a FragmentActivity; it may still end up
            // null.
            if (activity != null) {
                fragment = AppUtil.findFragment(activity);
            } else {
                // top fragment
                Activity current = ((AppUtil.TrackerProvider) AppUtil.appContext).getTracker().findActivity(false);
                if (current instanceof FragmentActivity) {
                    fragment = AppUtil.findFragment((FragmentActivity) current);
                } else {
                    fragment = null;
                }
            }
            // When the caller passed nothing, a fragment that is not a TierSelectionListener is
            // tolerated, and the instanceof checks below then skip its dialogs.
            if (hasFragment && !(fragment instanceof TierSelectionListener)) {
                L.d(logTag, "checkDownloadPreconditions has invalid fragment error implicit " + m + " " + fragment + " " + activity + " " + " " + item);
                return -1; // bail early
            }
        }

        if (isDownloadStarted(m, isOnlyIfVisible)) {
            L.d(logTag, "checkDownloadPreconditions already started " + m + " " + fragment + " " + item);
            return 2;  // bail early
        }

        if (!isDownloadAllowed()) {
            // The dialog title is the synopsis, else the name, else an empty string.
            if (fragment instanceof TierSelectionListener && ((TierSelectionListener) fragment).isSafe()) {
                ((TierSelectionListener) fragment).showLowBatteryDialog(TextUtils.isEmpty(m.synopsis) ?
                        (TextUtils.isEmpty(m.getName()) ? "" : m.getName()) : m.synopsis);
            }
            L.d(logTag, "checkDownloadPreconditions not allowed " + m + " " + fragment + " " + item);

            return -1; // bail early
        }

        // The tier dialog is raised only until a data-saver setting exists; returning 5 leaves
        // pendingTierItem for onTierSelected to resume.
        if ((!PreferencesHelper.hasDataSaverSetting(AppUtil.appContext)) &&
                (fragment instanceof TierSelectionListener && ((TierSelectionListener) fragment).isSafe())) {
            dialogFlags.add("ChooseDownloadTier");
            ((TierSelectionListener) fragment).showTierDialog(m.durationMillis);
            pendingTierItem = m;
            return 5; // bail early
        }

        boolean supressDownload = false;
        // A debug setting forces the no-space path, but only while DevSettings.instance exists.
        if (DevSettings.instance == null || !PreferenceManager.getDefaultSharedPreferences(AppUtil.appContext)
                .getBoolean("download_simulate_bad_space", false)) {
            // A null tier skips the space check, and the download goes ahead.
            DownloadItem.DownloadTier tier = chooseTier();
            if (tier != null) {
                // Bytes for the chosen tier's level and the content duration, plus what the QUEUED
                // and DOWNLOADS queries still need (expected minus current size), are compared
                // with free space on external storage, or internal when that is missing. Example:
                // 500 MB required plus 300 MB outstanding against 700 MB free suppresses the
                // download.
                float spaceRequired = DownloadItem.tierBytes(tier.level, m.durationMillis);
                ArrayList<DownloadItem> downloads = new ArrayList<DownloadItem>();
                ExoDownloadController controller = (ExoDownloadController) this;
                controller.queryDownloads(downloads, "QUEUED", null, 0);
                controller.queryDownloads(downloads, "DOWNLOADS", null, 2);
                float spaceUsed = 0.0F;
                for (DownloadItem d : downloads) {
                    spaceUsed += (float) (d.expectedSize - d.currentSize);
                }
                L.d(logTag, "checkDownloadPreconditions pending " + downloads);
                File dir = AppUtil.appContext.getExternalFilesDir(null);
                if (dir == null) {
                    dir = AppUtil.appContext.getFilesDir();
                }
                float spaceAvailable = dir.getFreeSpace();

                L.d(logTag, "checkDownloadPreconditions diskspace " + m + " tier " + tier);

                if ((spaceRequired + spaceUsed) > spaceAvailable) {
                    supressDownload = true;
                }
            }
        } else {
            supressDownload = true;
        }

        if (supressDownload) {
            // The stored item is marked deferred and saved even when no dialog can be shown.
            DownloadItem deferred = DownloadItem.fromString(m.id);
            if (deferred != null) {
                deferred.setDeferred(true);
            }
            DownloadJsonCache.saveToCache(AppUtil.appContext, deferred);
            // With a usable listener the no-space dialog is raised and events are sent. Recording
            // "DeferredDownload" makes startOperation later take its deferred branch for
            // pendingTierItem.
            if (fragment instanceof TierSelectionListener && ((TierSelectionListener) fragment).isSafe() &&
                    !shownFlags.contains("DeferredDownload")) {
                BaseFirebase.getInstance().sendDownloadErrorEvent(m, FirebaseProperty.error_not_enough_space.getTag());

                dialogFlags.add("DeferredDownload");
                String finalTitle = TextUtils.isEmpty(m.synopsis) ? (TextUtils.isEmpty(m.getName()) ? "" : m.getName()) : m.synopsis;
                L.d(logTag, "checkDownloadPreconditions no space for " + finalTitle);
                ((TierSelectionListener) fragment).showNoSpaceDialog();
                pendingTierItem = m;

                BaseEventStream.getInstance().sendViewedScreenEvent(EventStreamScreen.downloads_no_space);
            }

            L.d(logTag, "checkDownloadPreconditions not enough space " + m + " " + fragment + " " + item);
            return 3; // bail early
        }

        L.d(logTag, "checkDownloadPreconditions ok " + fragment + " " + activity);
        return 1;
    }

    /**
     * Tells list listeners that the download list changed: changed holds the items that changed;
     * fresh marks the first list after start-up, which ListListeners receive as a whole.
     */
    public final void notifyDownloadsChanged(boolean fresh, List<DownloadItem> changed) {
        L.d(logTag, "notify downloads changed fresh? " + fresh + " " + changed);
        // ListChangeListeners always get an empty removed list from this method.
        List<DownloadItem> none = new ArrayList<>();
        synchronized (listeners) {
            // A copy is walked, so callbacks may add or remove listeners without breaking the
            // loop.
            for (SafeListener l : new ArrayList<>(listeners)) {
                if (l == null || !l.isSafe())
                    continue;
                if (l instanceof ListChangeListener)
                    ((ListChangeListener) l).onItemsChanged(changed, none);
                if (fresh && l instanceof ListListener)
                    ((ListListener) l).onListLoaded(getAllDownloads());
            }
        }
    }

    /**
     * Tells item listeners of each download that finished (completed) and of those still running
     * (active).
     */
    public final void notifyDownloadsCompleted(List<DownloadItem> completed, List<DownloadItem> active) {
        L.d(logTag, "notify downloads completed " + completed + " active " + active);
        // Each item goes through notifyItemUpdated and so postItemUpdate, which must run on the
        // main thread.
        for (DownloadItem item : completed)
            notifyItemUpdated(item, "completed");
        for (DownloadItem item : active)
            notifyItemUpdated(item, "active");
    }

    /**
     * Tells list listeners that item was added; count is the number of items added with it.
     */
    public final void notifyItemAdded(DownloadItem item, int count) {
        L.d(logTag, "notify item added " + item + " count " + count);
        // count is only logged; fresh is false, so ListListeners are not called, only
        // ListChangeListeners.
        List<DownloadItem> added = new ArrayList<>();
        added.add(item);
        notifyDownloadsChanged(false, added);
    }

    /**
     * Sends the whole local download list to the list listeners again.
     */
    public final void refreshLocalItems() {
        synchronized (listeners) {
            for (SafeListener l : new ArrayList<>(listeners)) {
                if (l != null && l.isSafe() && l instanceof ListListener)
                    ((ListListener) l).onListLoaded(getAllDownloads());
            }
        }
    }

    public final void postItemUpdate(final DownloadItem item) {
        postItemUpdate(item, null);
    }

    /** With a listener given, only that listener hears of the update. */
    public final void postItemUpdate(final DownloadItem item, final SafeListener only) {
        if (item == null) {
            return;
        }
        L.d(logTag, "scheduling item update " + " result " + item);
        // Callers must already be on the main thread; the dispatch is still posted, so listeners
        // hear of the update after the current main-thread work.
        AppUtil.assertMainThread();

        AppUtil.postToMain(new Runnable() {
            @Override
            public void run() {
                L.d(logTag, "handling item update " + item);
                // cachedState is recomputed before any listener runs; the changed result of
                // refreshState is not used here.
                refreshState();
                synchronized (listeners) {
                    // A listener implementing several interfaces receives each matching callback,
                    // in the order play progress, progress, item.
                    for (SafeListener l : listeners) {
                        if (l != null && l.isSafe() && (only == null || l == only)) {
                            if (l instanceof PlayProgressListener) {
                                L.d(logTag, "listener play progress " + l);
                                ((PlayProgressListener) l).onDownloadPlayProgress(item);
                            }
                            if (l instanceof ProgressListener) {
                                L.d(logTag, "listener progress " + l);
                                ((ProgressListener) l).onDownloadProgress(item);
                            }
                            if (l instanceof ItemListener) {
                                L.d(logTag, "listener item " + l);
                                ((ItemListener) l).onItemUpdated(item);
                            }
                        }
                    }
                }
            }
        });
    }

    /**
     * Returns true only when the preconditions report the download started for an item other than
     * activeItem; every other path returns false, and the result of startOperation is not passed
     * on.
     */
    public final boolean startDownload(Fragment fragment, Observer owner, Content item) {
        L.d(logTag, "attempt to start download " + item);
        logState();
        L.d(logTag, "attempt to start download " + item + " ... " + pendingTierItem + " " + activeItem + " " + fragment + " " + owner);

        // A repeated request for the item awaiting a dialog answer is ignored while some dialog is
        // still unanswered.
        if (!allFlagsSettled() && pendingTierItem == item) {
            // op already pending
            return false;
        }
        if (activeItem != null && (activeItem == item
                || (activeItem.getParent() != null && activeItem.getParent() == item.getParent()))) {
            return false;
        }

        // Clearing both sets makes allFlagsSettled true for this attempt.
        shownFlags.clear();
        dialogFlags.clear();

        int check;
        // check some preconditions up front
        if (AuthManager.getInstance().isAuthenticated()) {
            check = checkDownloadPreconditions(item, fragment, null, true);
            if (check == 2) {
                return activeItem != item;
            }
            if (check != 1) {
                if (check == -1) {
                    BaseFirebase.getInstance().sendDownloadErrorEvent(item, FirebaseProperty.error_cannot_proceed.getTag());
                }
                return false;
            }
        } else {
            L.d(logTag, "allow download(unauthenticated) " + item + " " + fragment);
            check = 1;
        }

        // The item is attached to the chosen tier and saved before the operation starts; if the
        // start fails, the data of an unexpired item is removed again.
        DownloadItem operation = DownloadItem.attachContent(item, chooseTier(), true);
        DownloadJsonCache.saveToCache(AppUtil.appContext, operation);

        if (allFlagsSettled() && check == 1) {
            if (!startOperation(fragment, item, owner)) {
                if (!operation.isExpired()) {
                    removeDownloadData(operation, "startDownload-Operation Halted");
                }
            }
        }

        L.d(logTag, "attempt started download " + item);
        logState();
        L.d(logTag, "attempt started download " + item + " ... " + pendingTierItem + " " + fragment + " " + owner);

        return false;
    }

    /**
     * Normally submits a playback request for the content through OperationViewModel. After a
     * no-space dialog ("DeferredDownload" raised and every dialog answered), it instead adds the
     * download to ExoPlayer with a stop reason, marks it deferred and saves its images.
     * pendingTierItem is cleared on every return path.
     */
    public final boolean startOperation(androidx.lifecycle.LifecycleOwner lifecycle, Content m,
            Observer<OperationViewModel.State> owner) {
        L.d(logTag, "start operation " + m + " ... " + lifecycle + " " + activeItem + " " + pendingTierItem);
        logState();
        boolean result = false;
        // Proceeds when the user is unauthenticated or the content is not already downloading.
        if (m != null && (!AuthManager.getInstance().isAuthenticated() || !isDownloadStarted(m, false))) {
            if (dialogFlags.contains("DeferredDownload") && allFlagsSettled()) {
                ExoDownloadController controller = (ExoDownloadController) this;
                DownloadItem d = controller.findDownloadItem(m);
                // The request URI is built from the app_name_com resource; the download is keyed
                // by the stored item's id.
                String newTarget = "https://" + AppUtil.appContext.getString(R.string.app_name_com);
                // added with a stop reason so it waits until resumed
                ExoDownloadController.addDownload(new DownloadRequest.Builder(d.id, Uri.parse(newTarget)).build(), 17);
                pendingTierItem = null;

                d.setDeferred(true);
                DownloadJsonCache.saveToCache(AppUtil.appContext, d);

                L.d(logTag, "+++ deferred download started " + d);
                notifyItemUpdated(d, "startOperation-deferred");
                initRepository();

                // Images of the item and, when it has a parentId, of its parent are saved through
                // ImageUrlHelper.
                ImageUrlHelper.saveImage(d, AppUtil.appContext, logTag);
                if (!TextUtils.isEmpty(d.loadContent(true).parentId)) {
                    ImageUrlHelper.saveImage(DownloadItem.fromString(d.loadContent(true).parentId), AppUtil.appContext, logTag);
                }
                return true;
            } else if (allFlagsSettled()) {

                // Only content that resolvePlayable turns into something is submitted; on success
                // it becomes activeItem and listeners are told.
                Content resolved = OperationPlayback.resolvePlayable(m, true);
                if (resolved != null) {
                    result = OperationViewModel.submitParam(lifecycle, owner, OperationPlayback.class,
                            new OperationPlayback.PlaybackRequest(resolved, Boolean.FALSE, 1, null, -1, null));
                }
                if (result) {
                    activeItem = m;
                    notifyItemUpdated(findDownloadItem(m), "startOperation");
                }
                pendingTierItem = null;
                return result;
            }
        }
        pendingTierItem = null;
        return false;
    }

    /**
     * "ChooseDownloadTier" is marked shown first, so allFlagsSettled can become true. A null tier
     * is a cancel: the pending item is reset and its data removed. A chosen tier sets the
     * low-quality preference (true only for the lowest tier) and is attached to the pending
     * content. Once no dialog is open, the preconditions are rerun and a result of 1 starts the
     * operation.
     */
    public final void onTierSelected(Fragment fragment, Observer<OperationViewModel.State> owner,
            DownloadItem.DownloadTier tier) {
        L.d(logTag, "onTierSelected " + fragment + " " + tier);
        logState();
        shownFlags.add("ChooseDownloadTier");
        if (tier == null) {
            // cancelled
            if (pendingTierItem != null) {
                DownloadItem d = findDownloadItem(pendingTierItem);
                pendingTierItem = null;
                d.resetState();
                removeDownloadData(d, "processTierSelection");
            }

        } else {

            PreferencesHelper.putBoolean2(AppUtil.appContext, "com.alroto.mobile.settings.dq.islow", tier == lowestTier());

            DownloadItem attached = DownloadItem.attachContent(pendingTierItem, tier, true);
            DownloadJsonCache.saveToCache(AppUtil.appContext, attached);

            if (allFlagsSettled()) {
                if (pendingTierItem != null) {
                    if (checkDownloadPreconditions(pendingTierItem, fragment, null, false) == 1) {
                        startOperation(fragment, pendingTierItem, owner);
                    }
                }
            }
        }
    }

    /**
     * Registers a listener once. Given content with a stored download not in the delete batch, it
     * primes the listener: an item not yet playable is posted to this listener alone, which needs
     * the main thread, and a playable one goes to AddDownloadTask on the background executor.
     */
    public final void addListener(SafeListener listener, Content item) {
        boolean added = false;
        synchronized (listeners) {
            // avoid adding duplicates (since we're facing flip-flops from dialog dismiss/show)
            if (!listeners.contains(listener)) {
                added = listeners.add(listener);
            }
        }
        L.d(logTag, "adding listener " + item + " " + listener);
        if (item != null && added) {
            final DownloadItem repoItem = findDownloadItem(item);
            boolean itemPending;
            // deletingItems is read under the monitor that finishPendingDeletion also holds.
            synchronized (pendingDeletes) {
                itemPending = repoItem != null && !deletingItems.contains(repoItem);
            }
            if (itemPending) {
                if (!repoItem.isPlayable()) {
                    L.d(logTag, "postItem item listener " + listener);
                    // only the new listener is primed: the downloads list rebuilds its cards on
                    // an update, and each card registers again as it is bound
                    postItemUpdate(repoItem, listener);
                } else {
                    AppUtil.backgroundExecutor.execute(new AddDownloadTask(this, repoItem, 0));
                }
            }
        }
    }

    /**
     * Synchronized on the manager; returns true only when cachedState changes. Example: previous
     * false and one item now downloading gives true, and previous null with still no downloads
     * gives false.
     */
    public final synchronized boolean refreshState() {
        ArrayList<DownloadItem> downloads = getActiveDownloads();
        Boolean previous = cachedState;

        if (!downloads.isEmpty()) {
            cachedState = false;
            // The loop stops at the first item really downloading (not complete, not deferred, not
            // expired, active and started); otherwise the last item's false remains.
            for (DownloadItem i : downloads) {
                boolean downloading = !i.isFullyDownloaded(false) && !i.deferDownload &&
                        !i.isExpired() && i.isActive2() && i.startedDownload; // we need to filter out the items that haven't downloaded anything
                cachedState = downloading;
                L.d(logTag, "state compute result " + i + " " + cachedState);
                if (cachedState) {
                    break;
                }
            }
            if (previous == null || previous != cachedState) {
                return true;
            }
        } else {
            cachedState = null;
            if (previous != null) {
                return true;
            }
        }
        return false;
    }

    public final void logState() {
        L.d(logTag, "dialogs " + dialogFlags + " shown " + shownFlags);
    }

    /**
     * Only the sizes are compared, not the names in the two sets.
     */
    public final boolean allFlagsSettled() {
        return dialogFlags.size() == shownFlags.size();
    }

    /**
     * Removes every entry equal to the item created from this id; while others remain, nothing
     * else happens. Example: pending A and B; finishing A returns, finishing B releases the batch.
     * The batch is copied and cleared under the lock, then reported by a DeleteDownloadsTask
     * posted to the main thread.
     */
    public final void finishPendingDeletion(final String item) {
        ArrayList<DownloadItem> clean;
        synchronized (pendingDeletes) {
            DownloadItem i = DownloadItem.create(item);
            L.d(logTag, "finish pending delete items " + pendingDeletes.size() + " " + deletingItems.size());
            pendingDeletes.removeAll(Collections.singleton(i));
            L.d(logTag, "finish pending delete items " + pendingDeletes.size());
            if (!pendingDeletes.isEmpty()) {
                return;
            }
            clean = new ArrayList<DownloadItem>(deletingItems);
            deletingItems.clear();
        }
        // must be to propagate events out
        AppUtil.postToMain(new DeleteDownloadsTask(this, clean, 0));
    }

    /**
     * Compared by reference, so only the same Content instance as the pending or active item
     * matches.
     */
    public final boolean isCurrentItem(final DownloadItem item) {
        return item != null && item.loadContent(true) == getCurrentItem();
    }

    public abstract ArrayList loadDownloads();

    public abstract void showDownloadDialog(Fragment fragment, Observer<OperationViewModel.State> owner,
            boolean isCheckOnlyWhenVisible);

    public abstract DownloadItem prepareDownload(DownloadItem item);

    public abstract DownloadItem findStoredItem(Content m);

    /**
     * Callers pass null and use the returned list, or pass a list and ignore the result, as
     * getAllDownloads does.
     */
    public abstract List filterRunning(ArrayList items);

    public abstract List filterPending(ArrayList items);

    public abstract boolean isDownloadAllowed();

    /**
     * Acts only on a PlaySession marked for download. It saves the stored item, gives it a tier if
     * it has none and reruns the preconditions. Unless they refuse (-1) or report it started (2),
     * it sets the network requirement, builds stream keys and adds the download to ExoPlayer,
     * stopped when space is short (3). A refusal resets, reports and removes the item's data.
     */
    public final void processDownloadRequest(final PlaySession result) {

        if (result != null && result.isForDownload) {
            DownloadItem item = findDownloadItem(result.content);
            if (item == null) {
                L.d(logTag, "unable to find download item " + result + " " + item);
                return;
            }

            DownloadJsonCache.saveToCache(AppUtil.appContext, item);

            // verify the saved item
            if (item.isFullyDownloaded(false)) {
                L.d(logTag, "ignoring already downloaded content? " + item);
                return;
            }
            if (item.tier == null) {
                DownloadItem.attachContent(item.loadContent(true), chooseTier(), false);
                DownloadJsonCache.saveToCache(AppUtil.appContext, item);
            }

            int check = checkDownloadPreconditions(item.loadContent(true), null, null, false);
            logState();

            boolean downloading;
            if (check == -1 || check == 2) { // not allowed or already started
                downloading = false;
            } else {
                if (check != 5 && check != 4) {
                    // without enough space the download is added stopped
                    boolean hasSpace = check != 3;

                    // Start analytics are sent only when the download will run now.
                    if (hasSpace) {
                        EventTracker tracker = EventTracker.instance;
                        Content content = item.loadContent(true);
                        DownloadItem.DownloadTier tier = item.tier;
                        String label = tier.label;
                        tracker.track("DOWNLOAD_STARTED", null, EventKey.CONTENT_ID.key,
                                content == null ? "" : content.id, EventKey.CONTENT_QUALITY.key, label,
                                EventKey.TARGET_QUALITY_RESOLUTION.key, "na",
                                EventKey.TARGET_QUALITY_BITRATE.key, Integer.toString(tier.level));
                        BaseEventStream.getInstance().sendStartedDownloadEvent(item.loadContent(true),
                                item.tier.label, EventStreamProperty.n_a.getTag(),
                                Integer.toString(item.tier.level));
                        BaseFirebase.getInstance().sendCustomTagNameEvent(item.loadContent(true), "_Download");
                    }

                    // The Wi-Fi-only setting selects an unmetered-network requirement, otherwise
                    // any network; the requirement applies to the whole ExoPlayer manager.
                    boolean mobileDownload = !PreferencesHelper.isWifiOnly(AppUtil.appContext);
                    DownloadManager downloadManager = ((ExoDownloadController) this).downloadManager;
                    if (downloadManager != null) {
                        downloadManager.setRequirements(new Requirements(
                                mobileDownload ? Requirements.NETWORK : Requirements.NETWORK_UNMETERED));
                    }

                    L.d(logTag, "download item, dm available. " + item);

                    ArrayList<StreamKey> keys;
                    // One video track plus every chosen audio and text track each give a key from
                    // the group and track index (idxG, idxGI) in its JSON, with -1 for a missing
                    // index. Example: video 0/2 and audio 1/0 give keys (0,2) and (1,0).
                    if (item.sourceRef != null && item.observers != null && !item.observers.isEmpty()) {

                        keys = new ArrayList<StreamKey>();
                        final BasePlayer.VideoTrack source = item.sourceRef;
                        final ArrayList<BasePlayer.AudioTrack2> audios = item.observers;
                        final ArrayList<BasePlayer.TextTrack> texts = item.listeners;
                        final int setG = source.json.optInt("idxG", -1);
                        final int setGI = source.json.optInt("idxGI", -1);

                        keys.add(new StreamKey(setG, setGI));

                        for (BasePlayer.AudioTrack2 a : audios) {
                            final int audioIdxG = a.json.optInt("idxG", -1);
                            final int audioIdxGI = a.json.optInt("idxGI", -1);
                            keys.add(new StreamKey(audioIdxG, audioIdxGI));
                        }
                        if (texts != null) {
                            for (BasePlayer.TextTrack t : texts) {
                                final int textIdxG = t.json.optInt("idxG", -1);
                                final int textIdxGI = t.json.optInt("idxGI", -1);
                                keys.add(new StreamKey(textIdxG, textIdxGI));
                            }
                        }
                        L.d(logTag, "download keys " + source + " " + audios + " " + texts + " " + item + " " + keys);
                    } else {
                        // Without track selections a debug build throws; a release build reports
                        // the problem and adds the download with null keys.
                        if (AppUtil.isDebug) {
                            initRepository();
                            throw new RuntimeException("DEV ERROR isDeviceEnabled?true ,,, " + item.sourceRef + " ,,, " + item.observers + " ,,, " + item.listeners + " ,,, " + item);
                        }
                        ErrorReporter reporter = ErrorReporter.getInstance();
                        initRepository();
                        reporter.report(new L.UnExpectedBehavior("DEV ERROR isDeviceEnabled?true ,,, " + item.sourceRef + " ,,, " + item.observers + " ,,, " + item.listeners + " ,,, " + item));
                        keys = null;
                    }

                    String target;
                    // The item's localPath is used only when space suffices and the path is set;
                    // otherwise the URI is built from the app_name_com resource.
                    if (!hasSpace || (target = item.localPath) == null) {
                        target = "https://" + AppUtil.appContext.getString(R.string.app_name_com);
                    }
                    String targetId = item.id;
                    Uri uri = Uri.parse(target);

                    // without space the download is added with a stop reason
                    ExoDownloadController.addDownload(new DownloadRequest.Builder(targetId, uri).setStreamKeys(keys).build(),
                            hasSpace ? 0 : 17);

                    BaseFirebase.getInstance().sendDownloadStartedEvent(item, FirebaseProperty.downloader_exoplayer.getTag());
                } else {
                    logState();
                }
                downloading = true;
            }

            L.d(logTag, "" + item + " " + check);
            if (!downloading) {
                // stop tracking
                L.d(logTag, "" + item + " not downloading");
                item.resetState();
                notifyItemUpdated(item, "processDownloadRequest-downloadItemFail");
                BaseFirebase.getInstance().sendDownloadDeletedEvent(item.loadContent(true), false, FirebaseProperty.delete_reason_download_process_fail.getTag());
                removeDownloadData(item, "processDownloadRequest-downloadItem-failed");
            }
            activeItem = null;
        } else {
            L.d(logTag, "skipped download request " + result);
        }
    }

    /**
     * Every response is accepted as valid; only onParsed acts, success and error are just logged.
     */
    public final ResponseCallback downloadCallback = new ResponseCallback<PlaySession>() {
        @Override
        public boolean isValid(boolean cacheHit) {
            return true;
        }

        @Override
        public void onSuccess(PlaySession result, ApiRequest.RequestParams data) {
            L.d(logTag, "download requested " + result + " " + data);
        }

        @Override
        public void onParsed(PlaySession result, boolean cached, ApiRequest.RequestParams data) {
            L.d(logTag, "download requested parsed " + result + " " + data);
            processDownloadRequest(result);
        }

        @Override
        public void onError(VolleyError error, ApiRequest.RequestParams data) {
            L.d(logTag, "download request failed " + data);
        }
    };

    /**
     * Built, like every field initializer, before the constructor body runs, so the activation
     * observer registered there can use it.
     */
    public final DownloadListCheckTask checkListTask = new DownloadListCheckTask(this);

    /**
     * DownloadListCheckTask hands this to its repair request; on success it reloads checkListTask.
     */
    public final RefreshCallback refreshCallback = new RefreshCallback(this);

    /**
     * With null, groups the top level: non-episodes as they are, and each episode under a
     * container from its parentId, one container per parent. With content, returns only episodes
     * whose parent resolves to that same Content instance. Example: episodes E1, E2 of series S
     * and movie M give S holding E1 and E2 plus M for null, and E1, E2 for S.
     */
    public final ArrayList getDownloadsForItem(Content m) {
        ArrayList<DownloadItem> all = getAllDownloads();
        ArrayList<DownloadItem> out = new ArrayList<DownloadItem>();
        for (DownloadItem i : all) {
            if (i.loadContent(true).contentType == ContentType.Episode) {
                if (m == null) {
                    // if its top level its an item
                    DownloadItem container = DownloadItem.fromString(i.loadContent(true).parentId);
                    if (container != null) {
                        if (!out.contains(container)) {
                            // Children are cleared when a container first joins the result, so it
                            // lists only this call's episodes.
                            container.children.clear();
                            if (!container.children.contains(i)) {
                                container.children.add(i);
                            }

                            out.add(container);
                        } else {
                            container = out.get(out.indexOf(container));
                            if (!container.children.contains(i)) {
                                container.children.add(i);
                            }
                        }
                    }
                } else if (!TextUtils.isEmpty(i.loadContent(true).parentId)) {
                    Content root = null;
                    try {
                        root = BaseModel.getOrCreate(null, Content.class, i.loadContent(true).parentId, false);
                    } catch (Exception e) {
                        // an unresolvable parent never matches
                    }
                    if (root == m) {
                        out.add(i);
                    }
                }
            } else if (m == null) {
                // all movies
                out.add(i);
            }
        }
        return out;
    }

    /**
     * Complete, unexpired downloads with syncOffset at most 0 whose earliest expiry is within
     * warnInterval ms from now. Example: a 48-hour interval includes an expiry 30 hours away but
     * not one 60 hours away.
     */
    public final ArrayList getExpiringDownloads(long warnInterval) {
        ArrayList<DownloadItem> all = getAllDownloads();
        ArrayList<DownloadItem> out = new ArrayList<DownloadItem>();
        Date d = new Date();
        for (DownloadItem i : all) {
            if (i.isFullyDownloaded(true) && i.syncOffset <= 0 && !i.isExpired()) {
                Date expiry = i.earliestExpiry();
                if (expiry != null && expiry.getTime() - d.getTime() <= warnInterval) {
                    out.add(i);
                }
            }
        }
        return out;
    }

    /**
     * Any value not listed gives "NAExpired-" plus the number, e.g. 7 gives "NAExpired-7".
     */
    public static String expiredReason(int reason) {
        String expired = "";
        switch (reason) {
            case -1:
                expired = "UNKnownExpired";
                break;
            case 0:
                expired = "NotExpired";
                break;
            case 20:
                expired = "MigratedExpired";
                break;
            case 21:
                expired = "AfterDownloadExpired";
                break;
            case 22:
                expired = "AfterPlayExpired";
                break;
            case 23:
                expired = "DRMExpired";
                break;
            case 24:
                expired = "OfflineExpired";
                break;
            case 25:
                expired = "3rdExpired";
                break;
            default:
                expired = "NAExpired-" + reason;
                break;
        }
        return expired;
    }

    /**
     * When nothing is stored and m is the current pending or active content, falls back to an item
     * built from the current content's id through the static instance, logged as a warning.
     */
    public final DownloadItem findDownloadItem(Content m) {
        DownloadItem item = findStoredItem(m);
        if (item == null && getCurrentItem() == m) {
            // fall back to the item of the pending or active download
            DownloadManagerBase manager = instance;
            if (manager != null && manager.getCurrentItem() != null) {
                item = DownloadItem.fromString(instance.getCurrentItem().id);
            } else {
                item = null;
            }

            L.w(logTag, "falling back to tier/video item " + m + " " + item + " " + pendingTierItem + " " + activeItem);
        } else {
            L.d(logTag, "item lookup " + m + " " + item + " " + pendingTierItem + " " + activeItem);
        }
        return item;
    }

    /**
     * A deferred or expired item is only reset, saved and posted, which needs the main thread. Any
     * other item is reset, reported as deleted and deleted in the background, and a feasibility
     * request with no callback is sent for its content. activeItem is cleared in every case.
     */
    public final void deleteDownload(DownloadItem item) {
        L.d(logTag, "attempt to delete download " + item);
        if (item != null) {
            item.resetState();
        }
        if ((item == null) || item.deferDownload || item.isExpired()) {
            if (item != null) {
                DownloadJsonCache.saveToCache(AppUtil.appContext, item);
                postItemUpdate(item);
            }
        } else {
            // notify 1st
            BaseFirebase.getInstance().sendDownloadDeletedEvent(item.loadContent(true), false,
                    FirebaseProperty.delete_reason_download_process_fail.getTag());
            notifyDownloadDeleted(Arrays.asList(item));
            ArrayList<Content> items = new ArrayList<Content>();
            items.add(item.loadContent(true));
            RequestQueueManager.instance.enqueue(new DownloadFeasibilityRequest(AppUtil.appContext, (ResponseCallback) null,
                    new DownloadFeasibilityRequest.DownloadFeasibilityParams(1, items, null, null)));
        }
        activeItem = null;
    }

    /**
     * With stored downloads, each one's data is removed. With none, files named digits plus a dot
     * and ending in .json, .jpg or .cc are deleted (e.g. 123.json, not a1.json) and the
     * DownloadItem cache refreshed. removeDownload(null) runs in both cases; the returned list is
     * the one found at the start.
     */
    public final ArrayList<DownloadItem> deleteAllDownloads() {
        ArrayList<DownloadItem> allD = getAllDownloads();
        L.d(logTag, "delete all downloads " + allD.size());
        if (allD.isEmpty()) {
            // this is the case where the uri's are missing but we still have files around?
            Context context = AppUtil.appContext;
            for (File f : context.getFilesDir().listFiles()) {
                String name = f.getName();
                if (name.matches("[0-9]+\\..*")) {
                    if (name.endsWith(".json") || name.endsWith(".jpg") || name.endsWith(".cc")) {
                        //noinspection ResultOfMethodCallIgnored
                        context.deleteFile(name);
                    }
                }
            }
            ContentCache.getInstance().refreshSubclasses(AppUtil.appContext, DownloadItem.class);
        } else {
            for (DownloadItem item : allD) {
                L.d(logTag, "removing " + item);
                removeDownloadData(item, "deleteAllDownloads");
            }
        }
        ExoDownloadController.removeDownload(null);
        return allD;
    }

    /**
     * Merges the DOWNLOADS query for states 2 and 3 with the QUEUED query for state 0, then lets
     * filterRunning and filterPending work on the list, ignoring their return values.
     */
    public final ArrayList<DownloadItem> getAllDownloads() {
        ArrayList<DownloadItem> downloads = new ArrayList<DownloadItem>();
        ExoDownloadController controller = (ExoDownloadController) this;
        controller.queryDownloads(downloads, "DOWNLOADS", null, 2, 3);
        L.d(logTag, "getAllDownloads count " + downloads.size());
        controller.queryDownloads(downloads, "QUEUED", null, 0);
        L.d(logTag, "getAllDownloads queue " + downloads.size());

        filterRunning(downloads);
        L.d(logTag, "getAllDownloads count filtered " + downloads.size());
        filterPending(downloads);
        L.d(logTag, "getAllDownloads count sans pending " + downloads.size());

        return downloads;
    }

    /**
     * Same queries as getAllDownloads, but without filterPending.
     */
    public final ArrayList<DownloadItem> getActiveDownloads() {
        ArrayList<DownloadItem> downloads = new ArrayList<DownloadItem>();
        ExoDownloadController controller = (ExoDownloadController) this;
        controller.queryDownloads(downloads, "DOWNLOADS", null, 2, 3);
        L.d(logTag, "getActiveDownloads count " + downloads.size());
        controller.queryDownloads(downloads, "QUEUED", null, 0);
        L.d(logTag, "getActiveDownloads queue " + downloads.size());

        filterRunning(downloads);
        L.d(logTag, "getActiveDownloads count filtered " + downloads.size());
        return downloads;
    }

    /**
     * A non-null pendingTierItem wins over activeItem.
     */
    public final Content getCurrentItem() {
        return pendingTierItem != null ? pendingTierItem : activeItem;
    }

    /**
     * Started means among the active downloads or, with isOnlyIfVisible, being the current pending
     * or active content; a deferred item never counts. With isOnlyIfVisible, an item neither found
     * nor queued has its data removed as a side effect.
     */
    public final boolean isDownloadStarted(Content item, boolean isOnlyIfVisible) {
        boolean found = false;
        boolean pending = false;
        DownloadItem m = item == null ? null : findDownloadItem(item);
        if (m == null) {
            return false;
        }
        ArrayList<DownloadItem> downloads = getActiveDownloads();

        List<DownloadItem> downloadQueue = filterPending(null);
        found = downloads.contains(m) ||
                (isOnlyIfVisible && m.loadContent(true) == getCurrentItem());

        if (isOnlyIfVisible && !found && !downloadQueue.contains(m)) {
            // clean up after failure
            removeDownloadData(m, "isDownloadAlreadyStarted");
        }
        // deferred downloads do not count as started
        if (m.deferDownload) {
            return false;
        }

        pending = downloadQueue.contains(m);
        L.d(logTag, "isDownloadAlreadyStarted diag started " + found + " counts " + downloads.size() + " pending " + pending);
        L.d(logTag, "startedDownload execute " + item + " " + m + " " + pendingTierItem + " " + activeItem);

        return found;
    }

    /**
     * Static shortcuts to the running download manager for views that show download state. Each
     * does nothing, or answers null / false, while no manager is running.
     */
    public static final class DownloadUtils {

        private DownloadUtils() {
        }

        /**
         * see {@link DownloadManagerBase#addListener}
         */
        public static void addListener(SafeListener listener, Content item) {
            if (instance != null) {
                instance.addListener(listener, item);
            }
        }

        /**
         * see {@link DownloadManagerBase#removeListener}
         */
        public static void removeListener(SafeListener listener) {
            if (instance != null) {
                instance.removeListener(listener);
            }
        }

        /**
         * The stored download of the content, see {@link DownloadManagerBase#findDownloadItem}.
         */
        public static DownloadItem getDownload(Content content) {
            return instance == null || content == null ? null : instance.findDownloadItem(content);
        }

        /**
         * The current record of a download item that may be stale; the item itself when the
         * repository has none.
         */
        public static DownloadItem getLatest(DownloadItem item) {
            if (item == null || instance == null) {
                return item;
            }
            DownloadItem latest = instance.findDownloadItem(item.loadContent(true));
            return latest != null ? latest : item;
        }

        /**
         * True when the item waits in the download queue (state queued).
         */
        public static boolean isQueued(DownloadItem item) {
            // Answers false unless the running manager is an ExoDownloadController; the returned
            // list of the QUEUED query is used, as no target list is passed.
            if (item == null || !(instance instanceof ExoDownloadController)) {
                return false;
            }
            List<DownloadItem> queued = ((ExoDownloadController) instance).queryDownloads(null, "QUEUED", null,
                    com.google.android.exoplayer2.offline.Download.STATE_QUEUED);
            return queued.contains(item);
        }

        /**
         * see {@link DownloadManagerBase#startDownload}
         */
        public static boolean startDownload(Fragment fragment, Observer owner, Content item) {
            return instance != null && instance.startDownload(fragment, owner, item);
        }
    }
}
