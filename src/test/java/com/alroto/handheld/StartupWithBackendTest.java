package com.alroto.handheld;

import static org.junit.Assert.assertTrue;

import backend.Backend;
import backend.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Job 1 with the backend replacement: a fresh install, launched from the launcher, runs the
 * start-up chain against it (device id, configuration, partner properties, messages, affiliates,
 * and, with the Play Store on the device, the store's plans) and, signed out, reaches the welcome
 * screen.
 */
@RunWith(RobolectricTestRunner.class)
public class StartupWithBackendTest {
    @Test
    public void launcherRunsStartupRequestsAndReachesWelcome() {
        Backend backend = Backend.get();
        backend.clearReceived();
        Host host = new Host();
        host.launch(SplashActivity.class, Host.launcherIntent(SplashActivity.class));

        assertTrue(host.describe(), host.settle(() -> host.reached(WelcomeActivity.class), 20000));
        for (String request : new String[] {"GET /api/v1/device/setup", "GET /api/v1/configuration",
                "GET /catalog/properties?lang=", "GET /api/v1/messages", "GET /api/v1/affiliates",
                "GET /api/v1/ott/provider/google/com.alroto.starzplay.android?language="})
            assertTrue(request + " in " + backend.received(), backend.saw(request));
    }
}
