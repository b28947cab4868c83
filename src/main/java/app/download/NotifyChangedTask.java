/*
 * Tells a controller's listeners about paused downloads, walking the listener set while holding
 * its lock. A safe listener is one whose isSafe() answers true; the others are skipped.
 */
package app.download;

import app.imageloading.PreferencesHelper;

import com.alroto.android.starzcommon.util.AppUtil;

import java.util.Iterator;
import java.util.List;

public final class NotifyChangedTask implements Runnable {
    public final DownloadManagerBase manager;
    public final boolean notifyChanged = false;
    public final boolean notifyPaused;
    public final List downloads;

    public NotifyChangedTask(ExoDownloadController manager, boolean notifyPaused, List downloads) {
        this.manager = manager;
        this.notifyPaused = notifyPaused;
        this.downloads = downloads;
    }

    @Override
    public final void run() {
        DownloadManagerBase manager = this.manager;
        boolean notifyPaused = this.notifyPaused;
        List downloads = this.downloads;
        boolean notifyChanged = this.notifyChanged;
        synchronized (manager.listeners) {
            Iterator iterator = manager.listeners.iterator();
            while (iterator.hasNext()) {
                DownloadManagerBase.SafeListener sl = (DownloadManagerBase.SafeListener) iterator.next();
                if (sl.isSafe()) {

                    // This runs once per safe listener, so the completed-downloads section is
                    // shown whenever at least one safe listener exists, even without a paused
                    // list.
                    PreferencesHelper.setCompletedDownloadsVisible(AppUtil.appContext, true);
                    // Pause notices go only to ItemListeners, only when notifyPaused is set, and
                    // only for a non-null, non-empty list.
                    if (notifyPaused && (sl instanceof DownloadManagerBase.ItemListener) && downloads != null && !downloads.isEmpty()) {
                        ((DownloadManagerBase.ItemListener) sl).onDownloadsPaused(downloads);
                    }
                    if (notifyChanged && (sl instanceof DownloadManagerBase.ReadyListener)) {
                        ((DownloadManagerBase.ReadyListener) sl).onReady();
                    }

                }
            }
        }
    }
}
