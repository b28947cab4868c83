/*
 * Receives discovery updates from ActivationBroadcaster for AddDeviceFragment and copies them into
 * the fragment's discoveredServices. It resolves those services one at a time and posts each
 * resolved name to the main thread as a NameResolvedTask, which hands it to
 * AddDeviceFragment.confirmDevice.
 */
package com.alroto.handheld.ui;

import android.net.nsd.NsdServiceInfo;

import app.activation.ActivationBroadcaster;
import app.cards2.DeviceRow;
import com.alroto.android.starzcommon.util.AppUtil;

import java.util.ArrayList;

public final class DeviceDiscoveryListener implements ActivationBroadcaster.BroadcastListener {

    public final AddDeviceFragment fragment;
    /**
     * Next position in discoveredServices to resolve. Nothing in this class resets it, so a
     * refreshed list continues from here. Example: after two services are resolved and the list
     * grows to three, the next call resolves index 2.
     */
    public int resolveIndex = 0;

    public DeviceDiscoveryListener(AddDeviceFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onServicesUpdated(ArrayList<NsdServiceInfo> deviceServices) {
        fragment.discoveredServices.clear();
        for (NsdServiceInfo service : deviceServices) {
            fragment.discoveredServices.add(new DeviceRow(service));
        }
        resolveNext();
    }

    public void resolveNext() {
        // No new resolve starts while a name awaits confirmation; stopScanning clears deviceName.
        if (fragment.deviceName != null) {
            return;
        }
        if (fragment.discoveredServices.size() > resolveIndex) {
            NsdServiceInfo service = fragment.discoveredServices.get(resolveIndex).service;
            resolveIndex++;
            ActivationBroadcaster broadcaster = ActivationBroadcaster.getInstance();
            try {
                broadcaster.nsdManager.resolveService(service, broadcaster.resolveListener);
            } catch (IllegalArgumentException e) {
                // The shared resolve listener is busy; step back so this service is tried again.
                resolveIndex--;
            }
        }
    }

    @Override
    public void onDeviceNameResolved(String deviceName) {
        // Moves to the main thread, since confirmDevice updates views.
        AppUtil.postToMain(new NameResolvedTask(this, deviceName));
    }
}
