/*
 * Raw Comparator chosen by mode: 0 calls VideoTrackInfo.f, as VideoFormatComparator mode 0 does,
 * and any other value calls DefaultTrackSelector.a on two Integers.
 */
package com.google.android.exoplayer2.trackselection;

import java.util.Comparator;

/**
 * Compares video track infos (mode 0) or integers (other modes).
 */
public final class VideoRankComparator
        implements Comparator {
    public final int mode;
    public VideoRankComparator(int mode) {
        this.mode = mode;
    }
    @Override
    public final int compare(Object o1, Object o2) {
        switch(this.mode) {
            case 0: return DefaultTrackSelector.VideoTrackInfo.f((DefaultTrackSelector.VideoTrackInfo)o1, (DefaultTrackSelector.VideoTrackInfo)o2);
            // A non-Integer argument throws ClassCastException at this cast.
            default: return DefaultTrackSelector.a((Integer)o1, (Integer)o2);
        }
    }
}
