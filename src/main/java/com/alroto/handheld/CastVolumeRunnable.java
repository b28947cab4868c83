/*
 * Runnable that moves the cast screen's volume seek bar to the given volume times ten, truncated;
 * for example, 0.57 becomes progress 5.
 */
package com.alroto.handheld;

import android.widget.SeekBar;

import com.alroto.starzplay.android.R;

public final class CastVolumeRunnable implements Runnable {
    public final CastExpandedActivity activity;
    public final double volume;

    public CastVolumeRunnable(CastExpandedActivity activity, double volume) {
        this.activity = activity;
        this.volume = volume;
    }

    @Override
    public final void run() {
        ((SeekBar)activity.findViewById(R.id.volumeSeek)).setProgress((int)(volume * 10.0));
    }
}
