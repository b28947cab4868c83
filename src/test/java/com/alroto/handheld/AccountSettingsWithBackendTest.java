package com.alroto.handheld;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

import backend.Backend;
import backend.Host;
import backend.Links;

import app.activation.AuthManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Job 26 with the backend replacement: signed in, the account entry of the settings (MiscActivity
 * 108) asks the replacement for a bridge token and opens the web account settings, in the
 * account's language, with that token, in the browser.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountSettingsWithBackendTest {
    @After
    public void signOut() {
        SurveyWithBackendTest.forget();
    }

    @Test
    public void accountEntryOpensTheWebSettingsWithABridgeToken() {
        Backend backend = Backend.get();
        Host host = new Host();
        LandingActivity landing = SurveyWithBackendTest.signedInLanding(host);
        host.outside.clear();

        MiscActivity.launchMe(108, landing.getNavigator(), landing);
        assertTrue(host.describe(), host.settle(() -> !host.outside.isEmpty(), 10000));
        assertTrue(backend.received().toString(), backend.saw("GET /api/v1/bridgetoken"));
        Intent browser = host.outside.get(0);
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        Uri page = browser.getData();
        assertEquals(backend.base + "web/en/account", page.buildUpon().clearQuery().build().toString());
        assertSame("the token names the signed-in account", backend.sessions.get(AuthManager.getInstance().getUserId()),
                Links.bridged(page.getQueryParameter("token")));
    }
}
