/*
 * Collects the manager's expiring downloads for a timestamp under the shared static lock, then
 * posts them to listeners through a NotifyDownloadsTask.
 */
package app.download;

import com.alroto.android.starzcommon.util.AppUtil;

import java.util.ArrayList;

public final class LoadDownloadsTask implements Runnable {
    public final DownloadManagerBase manager;
    public final long timestamp;

    public LoadDownloadsTask(DownloadManagerBase manager, long timestamp) {
        this.manager = manager;
        this.timestamp = timestamp;
    }

    @Override
    public final void run() {
        DownloadManagerBase manager = this.manager;
        long timestamp = this.timestamp;
        synchronized (DownloadManagerBase.lock) {
            ArrayList arrayList = manager.getExpiringDownloads(timestamp);
            // The post happens while the lock is still held, and the same list object is handed
            // over.
            AppUtil.postToMain(new NotifyDownloadsTask(manager, arrayList, timestamp));
        }
    }
}
