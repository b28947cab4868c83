package com.alroto.android.starzcommon.util.ui;

/**
 * Shows and hides a waiting indicator.
 */

public interface WaitIndicator {

    /**
     * Hides the wait indicator.
     */
    void hideWait();

    /**
     * Shows the wait indicator.
     */
    void showWait();
}
