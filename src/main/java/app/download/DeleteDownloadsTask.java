/*
 * In any mode other than 0 this deletes downloads, and once nothing is left pending it posts a
 * mode 0 copy of itself through AppUtil.postToMain to tell listeners. A null or empty list means
 * delete everything, and listeners then receive that same null or empty list.
 */
package app.download;

import app.content.DownloadItem;
import app.imageloading.PreferencesHelper;

import com.alroto.android.starzcommon.util.AppUtil;

import java.util.Iterator;
import java.util.List;

public final class DeleteDownloadsTask implements Runnable {
    public final DownloadManagerBase manager;
    public final List downloads;
    public final int mode;

    public DeleteDownloadsTask(DownloadManagerBase manager, List list, int mode) {
        this.mode = mode;
        this.manager = manager;
        this.downloads = list;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0:
                synchronized (manager.listeners) {
                    Iterator it = manager.listeners.iterator();
                    while (it.hasNext()) {
                        DownloadManagerBase.SafeListener sl = (DownloadManagerBase.SafeListener) it.next();
                        // Each safe DeleteListener gets the list first; if it also implements
                        // ReadyListener, onReady follows.
                        if (sl.isSafe()) {
                            if (sl instanceof DownloadManagerBase.DeleteListener) {
                                ((DownloadManagerBase.DeleteListener) sl).onDownloadDeleted(downloads);
                            }
                            if (sl instanceof DownloadManagerBase.ReadyListener) {
                                ((DownloadManagerBase.ReadyListener) sl).onReady();
                            }
                        }
                    }
                }
                return;
            default:
                deleteDownloads();
                return;
        }
    }

    private final void deleteDownloads() {
        final DownloadManagerBase manager = this.manager;
        final List<DownloadItem> downloads = this.downloads;

        if (downloads != null && !downloads.isEmpty()) {
            synchronized (manager.pendingDeletes) {
                Iterator it = downloads.iterator();
                while (it.hasNext()) {
                    DownloadItem di = (DownloadItem) it.next();
                    // An item is marked pending only when the manager's stored item for its
                    // content is this very instance, not an equal copy. Null entries are skipped.
                    if (di != null && manager.findStoredItem(di.loadContent(true)) == di) {
                        manager.pendingDeletes.add(di);
                        manager.deletingItems.add(di);
                    }
                }
            }
        }
        if (downloads == null || downloads.isEmpty()) {
            manager.deleteAllDownloads();
        } else {
            for (DownloadItem download : downloads) {
                // The reason tag carries the list size, so deleting three items passes "delete-3"
                // for each of them.
                manager.removeDownloadData(download, "delete-" + downloads.size());
            }
        }
        // When no active downloads are left, the completed-downloads section is hidden.
        if (manager.getActiveDownloads().isEmpty()) {

            PreferencesHelper.setCompletedDownloadsVisible(AppUtil.appContext, false);
        }
        manager.refreshState();

        boolean empty;
        synchronized (manager.pendingDeletes) {
            empty = manager.pendingDeletes.isEmpty();
        }
        // Listeners hear about the delete only if pendingDeletes is empty after refreshState.
        // Otherwise no mode 0 task is posted from here.
        if (empty) {
            AppUtil.postToMain(new DeleteDownloadsTask(manager, downloads, 0));
        }
    }
}
