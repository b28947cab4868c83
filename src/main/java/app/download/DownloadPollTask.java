/*
 * A TimerTask that, on each tick, passes every download the ExoPlayer DownloadManager currently
 * reports to the controller's state handler. Ticks that arrive before the controller is
 * initialized do nothing.
 */
package app.download;

import com.google.android.exoplayer2.offline.Download;

import java.util.Iterator;
import java.util.List;
import java.util.TimerTask;

public final class DownloadPollTask extends TimerTask {
    public final ExoDownloadController manager;

    public DownloadPollTask(ExoDownloadController manager) {
        this.manager = manager;
    }

    @Override
    public final void run() {
        ExoDownloadController manager = this.manager;
        if (manager.initialized) {
            List<Download> downloads = manager.downloadManager.getCurrentDownloads();
            Iterator it = downloads.iterator();
            while (it.hasNext()) {
                ExoDownloadController.handleDownloadState(manager, (Download) it.next());
            }
        }
    }
}
