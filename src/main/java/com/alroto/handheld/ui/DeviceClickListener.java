/*
 * Handles a tap on a discovered-device row by asking the shared ActivationBroadcaster's NsdManager
 * to resolve that row's service with the shared resolve listener.
 */
package com.alroto.handheld.ui;

import android.view.View;

import app.activation.ActivationBroadcaster;
import app.cards2.DeviceRow;
import com.alroto.handheld.ui.view.DeviceView;

public final class DeviceClickListener implements View.OnClickListener {
    @Override
    public void onClick(View v) {
        DeviceRow row = (DeviceRow) ((DeviceView) v).getModel();
        ActivationBroadcaster broadcaster = ActivationBroadcaster.getInstance();
        // NsdManager throws IllegalArgumentException when the listener is already busy with
        // another resolve; the tap is then ignored.
        try {
            broadcaster.nsdManager.resolveService(row.service, broadcaster.resolveListener);
        } catch (IllegalArgumentException e) {
        }
    }
}
