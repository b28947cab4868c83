/*
 * Runnable that, when run, stops the scanning of the fragment held by the given
 * DeviceDiscoveryListener and shows that fragment's addErrorView.
 */
package com.alroto.handheld.ui;

import android.view.View;

public final class DelayedVisibilityTask implements Runnable {
    public final DeviceDiscoveryListener target;

    public DelayedVisibilityTask(DeviceDiscoveryListener target) {
        this.target = target;
    }

    @Override
    public void run() {
        DeviceDiscoveryListener that = this.target;
        AddDeviceFragment fragment = that.fragment;
        fragment.stopScanning();
        fragment.addErrorView.setVisibility(View.VISIBLE);
    }
}
