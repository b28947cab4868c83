/*
 * Raw Comparator whose delegate is fixed by mode at construction: 0 calls
 * VideoTrackInfo.compareSelections, and any other value calls VideoTrackInfo.a.
 */
package com.google.android.exoplayer2.trackselection;

import java.util.Comparator;
import java.util.List;

/**
 * Compares selection lists (mode 0) or video track infos (other modes).
 */
public final class SelectionComparator
        implements Comparator {
    public final int mode;
    public SelectionComparator(int mode) {
        this.mode = mode;
    }
    @Override
    public final int compare(Object list1, Object list2) {
        // The arguments are cast without checks, so objects of the wrong type for the mode throw
        // ClassCastException.
        switch(this.mode) {
            case 0: return DefaultTrackSelector.VideoTrackInfo.compareSelections((List)list1, (List)list2);
            default: return DefaultTrackSelector.VideoTrackInfo.a((DefaultTrackSelector.VideoTrackInfo)list1, (DefaultTrackSelector.VideoTrackInfo)list2);
        }
    }
}
