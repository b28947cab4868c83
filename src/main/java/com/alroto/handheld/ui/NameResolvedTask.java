/*
 * Carries one resolved device name to the main thread and passes it, with the owning fragment, to
 * AddDeviceFragment.confirmDevice.
 */
package com.alroto.handheld.ui;

public final class NameResolvedTask implements Runnable {

    public final DeviceDiscoveryListener outer;
    public final String name;

    public NameResolvedTask(DeviceDiscoveryListener outer, String name) {
        this.outer = outer;
        this.name = name;
    }

    @Override
    public void run() {
        AddDeviceFragment.confirmDevice(outer.fragment, name);
    }
}
