package com.alroto.handheld.ui;

import android.view.View;

/**
 * check discovery resolution string.
 */
public final class StringCheckRunnable implements Runnable {
    /** the string to check. */
    public final String text;
    /** caller instance. */
    public final DeviceDiscoveryListener holder;

    /** ctor.
     * @param io the completion instance.
     * @param s the string to check.
     */
    public StringCheckRunnable(final DeviceDiscoveryListener io, final String s) {
        holder = io;
        text = s;
    }

    @Override
    public void run() {
        // Same as an empty check; a null text would throw. An empty result moves on to the next
        // resolution.
        if ( text.equalsIgnoreCase("") ) {
            holder.resolveNext();
        } else {
            //not "" so we should show buttons
            holder.fragment.stopScanning();
            holder.fragment.addErrorView.setVisibility(View.VISIBLE);
        }
    }
}
