/*
 * Runs one of two jobs on a download manager, picked by mode: mode 0 queues an item and starts it,
 * and any other mode tells the manager's listeners that the item changed. Both jobs touch the
 * manager's shared collections only while holding a lock on that collection.
 */
package app.download;

import app.content.DownloadItem;

import com.alroto.android.starzcommon.util.AppUtil;

import java.util.Iterator;

public final class AddDownloadTask implements Runnable {
    public final DownloadManagerBase manager;
    public final DownloadItem download;
    public final int mode;

    public AddDownloadTask(DownloadManagerBase manager, DownloadItem download, int mode) {
        this.mode = mode;
        this.manager = manager;
        this.download = download;
    }

    @Override
    public final void run() {
        // Mode 0 adds the item to pendingItems before starting it, then records it in the JSON
        // cache. The cast means the manager must be an ExoDownloadController here.
        switch (mode) {
            case 0:
                DownloadManagerBase manager = this.manager;
                DownloadItem download = this.download;
                synchronized (manager.pendingItems) {
                    manager.pendingItems.add(download);
                }
                ((ExoDownloadController) manager).startDownload(download, null);
                DownloadJsonCache.saveToCache(AppUtil.appContext, download);
                return;
            default:
                notifyListeners();
                return;
        }
    }

    private final void notifyListeners() {
        DownloadManagerBase manager = this.manager;
        DownloadItem download = this.download;
        synchronized (manager.listeners) {
            Iterator it = manager.listeners.iterator();
            while (it.hasNext()) {
                DownloadManagerBase.SafeListener sl = (DownloadManagerBase.SafeListener) it.next();
                // Listeners whose isSafe() answers false are skipped. A listener that implements
                // both interfaces gets onItemUpdated before onReady.
                if (sl.isSafe()) {
                    if (sl instanceof DownloadManagerBase.ItemListener) {
                        ((DownloadManagerBase.ItemListener) sl).onItemUpdated(download);
                    }
                    if (sl instanceof DownloadManagerBase.ReadyListener) {
                        ((DownloadManagerBase.ReadyListener) sl).onReady();
                    }
                }
            }
        }
    }
}
