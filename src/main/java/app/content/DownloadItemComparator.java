/*
 * Orders download items by queue time, oldest first, for DownloadItem.UPDATE_TIME_COMPARATOR. A
 * parent with no queue time of its own is placed by its most recently queued child, and an item
 * with neither sorts as time 0, ahead of later times.
 */
package app.content;

import java.util.Collections;
import java.util.Comparator;

public final class DownloadItemComparator implements Comparator {
    @Override
    public int compare(final Object item1, final Object item2 ) {
        // Both arguments must be DownloadItem; anything else fails with a ClassCastException.
        final DownloadItem downloadItem1 = (((DownloadItem) item1));
        final DownloadItem downloadItem2 = (((DownloadItem) item2));

        // an item without its own queue time takes the latest one among its children
        long queuedTime1 = downloadItem1.queuedTime;
        if( queuedTime1 == 0 && !downloadItem1.children.isEmpty() ){
            queuedTime1 = Collections.max( downloadItem1.children,
                    ( first, second ) -> Long.compare( first.queuedTime, second.queuedTime ) ).queuedTime;
        }

        long queuedTime2 = downloadItem2.queuedTime;
        if( queuedTime2 == 0 && !downloadItem2.children.isEmpty() ){
            queuedTime2 = Collections.max( downloadItem2.children,
                    ( first, second ) -> Long.compare( first.queuedTime, second.queuedTime ) ).queuedTime;
        }

        return Long.compare( queuedTime1, queuedTime2 );
    }
}
