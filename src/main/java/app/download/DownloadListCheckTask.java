/*
 * Reconciles the downloads stored on the device with the list the server approves, in postProcess
 * of a cacheable activation request whose requests are DownloadFeasibilityRequests. While the
 * migration flag is unset and the user is signed in, local downloads the server list does not name
 * are collected into the controller's migrationItems and deleted; with an empty or null list, all
 * downloads are. The method then returns while any of them remain. Otherwise, local items the
 * server no longer lists and that are not running are deleted on this thread. Server items missing
 * locally are sent in a new feasibility request, whose answer goes to the manager's
 * refreshCallback.
 */
package app.download;

import com.alroto.android.starzcommon.reporting.firebase.BaseFirebase;
import com.alroto.android.starzcommon.reporting.firebase.FirebaseProperty;
import com.alroto.android.starzcommon.util.AppUtil;
import com.alroto.android.starzcommon.util.L;

import app.activation.ActivationRequest;
import app.activation.AuthManager;
import app.activation.CallbackAdapter;
import app.activation.ContentTask;
import app.future.FutureResult;
import app.content.Content;
import app.content.DownloadItem;
import app.imageloading.PreferencesHelper;
import app.network2.RequestQueueManager;
import app.request.ActivationCodeRequest;
import app.request.DownloadFeasibilityRequest;

import java.util.ArrayList;
import java.util.List;

public final class DownloadListCheckTask extends ActivationRequest<List<DownloadItem>, DownloadFeasibilityRequest> {

    /**
     * The manager whose lists are reconciled; the migration branch casts it to
     * ExoDownloadController, so it must be one whenever that branch runs.
     */
    public final DownloadManagerBase manager;

    public DownloadListCheckTask(DownloadManagerBase manager) {
        super("checkDownloadList");
        this.manager = manager;
    }

    /**
     * callbackData is the server's approved list; params and isCache are not read here.
     */
    @Override
    public final void postProcess(List<DownloadItem> callbackData, List<DownloadItem> params, boolean isCache) {
        // The flag is read with false as its default, so on a fresh install the migration pass
        // runs before any reconciliation.
        boolean migrated = PreferencesHelper.getBoolean2(AppUtil.appContext,
                "com.alroto.downloads.flag.exo.migration.newrules.done", false);

        L.d(manager.logTag, "#check download. result " + (callbackData == null ? 0 : callbackData.size()) + " migrated flag " + migrated);

        // The migration pass needs a signed-in user; an unauthenticated run skips it and still
        // sets the flag further down.
        if (!migrated && AuthManager.getInstance().isAuthenticated()) {

            ExoDownloadController exo = (ExoDownloadController) manager;
            // The migrationItems lock is held for the whole pass, so the collection cannot change
            // between filling, deleting and the emptiness checks.
            synchronized (exo.migrationItems) {
                exo.migrationStart = System.currentTimeMillis();

                // With a server list, only downloads it does not name are deleted, through the
                // background DeleteDownloadsTask; e.g. local A, B, C and server A leave B and C.
                // With no list, deleteAllDownloads removes everything at once and its returned
                // list becomes the migration set.
                if (callbackData != null && !callbackData.isEmpty()) {
                    exo.migrationItems.addAll(exo.getAllDownloads());
                    // remove the backend approved items
                    exo.migrationItems.removeAll(callbackData);
                    // delete clean up until the next run
                    exo.notifyDownloadDeleted(exo.migrationItems);
                } else {
                    exo.migrationItems.addAll(exo.deleteAllDownloads());
                }
                L.d(manager.logTag, "#migration items " + exo.migrationItems.size());

                // The flag is set only when nothing had to be deleted; otherwise the method
                // returns and no reconciliation happens in this call.
                if (exo.migrationItems.isEmpty()) {
                    PreferencesHelper.putBoolean2(AppUtil.appContext,
                            "com.alroto.downloads.flag.exo.migration.newrules.done", true);
                }

                if (!exo.migrationItems.isEmpty()) {
                    return;
                }
            }
        }
        // Reached when the migration pass found nothing to delete or was skipped; setting the flag
        // sends later calls straight to reconciliation.
        PreferencesHelper.putBoolean2(AppUtil.appContext, "com.alroto.downloads.flag.exo.migration.newrules.done", true);

        ArrayList<DownloadItem> allDownloads = manager.getAllDownloads();
        List<DownloadItem> active = manager.filterRunning(null);

        List<DownloadItem> queued = manager.filterPending(null);

        L.d(manager.logTag, "#check download list server size " + callbackData.size() + " all " + allDownloads.size() + " queued " + queued.size() + " active " + active.size());

        // An empty server list while more downloads exist than are queued is reported as a
        // device-bump deletion.
        if (callbackData.isEmpty() && allDownloads.size() > queued.size()) {
            BaseFirebase.getInstance().sendDownloadDeletedEvent(null, false, FirebaseProperty.delete_reason_device_bump.getTag());
        }

        // remove local downloads the server no longer lists
        ArrayList<DownloadItem> purge = new ArrayList<DownloadItem>(allDownloads);
        // Items the server still lists and items currently running are kept; e.g. local A, B, C
        // with server A and C running leaves only B to delete.
        purge.removeAll(callbackData);
        purge.removeAll(active);
        L.d(manager.logTag, "#check download, also purging " + purge);
        // The task runs on this thread, so the purge finishes before the repair request below is
        // queued.
        if (!purge.isEmpty()) {
            // blocking
            new DeleteDownloadsTask(manager, purge, 1).run();
        }

        // server entries that are missing locally
        List<DownloadItem> repair = new ArrayList<DownloadItem>(callbackData);
        // Server items not found locally; e.g. server A, D against local A, B gives D.
        repair.removeAll(allDownloads);
        if (!repair.isEmpty()) {

            ArrayList<Content> items = new ArrayList<>();
            for (DownloadItem i : repair) {
                // Null entries in the server list are skipped; each remaining item contributes its
                // loaded Content.
                if (i != null) {
                    items.add(i.loadContent(true));
                }
            }

            // On success refreshCallback reloads this task, so the list is reconciled again after
            // the repair.
            DownloadFeasibilityRequest request = new DownloadFeasibilityRequest(AppUtil.appContext, manager.refreshCallback,
                    new DownloadFeasibilityRequest.DownloadFeasibilityParams(1, items, null, null));
            L.d(manager.logTag, "#check download " + items);

            RequestQueueManager.instance.enqueue(request);
        }

    }

    /**
     * Both factories build the same feasibility request, with 2 as its first parameter and no
     * content list; this one ignores data and request.
     */
    @Override
    public final ContentTask createRequest(CallbackAdapter c, ActivationCodeRequest.ActivationCodeParams data, DownloadFeasibilityRequest request) {
        return new DownloadFeasibilityRequest(AppUtil.appContext, c, new DownloadFeasibilityRequest.DownloadFeasibilityParams(2, null, null, null));
    }

    @Override
    public final ContentTask createRequest(FutureResult future) {
        return new DownloadFeasibilityRequest(AppUtil.appContext, future, new DownloadFeasibilityRequest.DownloadFeasibilityParams(2, null, null, null));
    }

    @Override
    public final boolean isCacheable() {
        return true;
    }

}
