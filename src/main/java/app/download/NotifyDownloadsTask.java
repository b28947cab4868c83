/*
 * Hands a loaded download list to every listener that reports itself safe and implements
 * ListListener, holding the listener set's lock while iterating.
 */
package app.download;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class NotifyDownloadsTask implements Runnable {
    public final DownloadManagerBase manager;
    public final List downloads;

    public NotifyDownloadsTask(DownloadManagerBase manager, ArrayList downloads, long timestamp) {
        this.manager = manager;
        this.downloads = downloads;
    }

    @Override
    public final void run() {
        DownloadManagerBase manager = this.manager;
        List downloads = this.downloads;
            synchronized (manager.listeners) {
                Iterator it = manager.listeners.iterator();
                while (it.hasNext()) {
                    DownloadManagerBase.SafeListener sl = (DownloadManagerBase.SafeListener) it.next();
                    // Each such listener receives the same list object, so a change one listener
                    // makes is seen by the listeners after it.
                    if (sl.isSafe() && sl instanceof DownloadManagerBase.ListListener) {
                        ((DownloadManagerBase.ListListener) sl).onListLoaded(downloads);
                    }
                }

        }
    }
}
