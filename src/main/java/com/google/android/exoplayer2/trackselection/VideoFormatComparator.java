/*
 * Raw Comparator that picks its delegate by mode: 0 calls VideoTrackInfo.f, and any other value
 * calls BaseTrackSelection.a.
 */
package com.google.android.exoplayer2.trackselection;

import com.google.android.exoplayer2.Format;

import java.util.Comparator;

/**
 * Compares video track infos (mode 0) or formats (other modes).
 */
public final class VideoFormatComparator
        implements Comparator {
    public final int mode;
    public VideoFormatComparator(int mode) {
        this.mode = mode;
    }
    @Override
    public final int compare(Object o1, Object o2) {
        // Unchecked casts mean that arguments of the wrong type for the mode throw
        // ClassCastException.
        switch(this.mode) {
            case 0: return DefaultTrackSelector.VideoTrackInfo.f((DefaultTrackSelector.VideoTrackInfo)o1, (DefaultTrackSelector.VideoTrackInfo)o2);
            default: return com.google.android.exoplayer2.trackselection.BaseTrackSelection.a((Format)o1, (Format)o2);
        }
    }
}
