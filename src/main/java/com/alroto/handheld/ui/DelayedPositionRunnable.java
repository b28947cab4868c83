package com.alroto.handheld.ui;

/**
 * Simple runnable that will update the position of this subsetting
 */
public class DelayedPositionRunnable implements Runnable {
    public final SubsettingsContainerFragment target;
    public final int position;

    /**
     * Keeps the target and position so a later post applies the values captured at creation.
     */
    public DelayedPositionRunnable(SubsettingsContainerFragment target, int position) {
        this.target = target;
        this.position = position;
    }

    @Override
    public void run() {
        this.target.showSubsetting(this.position, true);
    }
}
