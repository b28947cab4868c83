/*
 * Drives the signed-in app against the backend replacement. signedInLanding reaches Landing, and
 * openSetting walks from More into the settings list and taps a row by its item id. The test then
 * waits for an intent to appear in the Host's outside list. It checks that the replacement
 * received a bridge-token request and that the opened page's token maps back to the signed-in
 * account's session. Other tests reuse openSetting because it is public and static.
 */
package com.alroto.handheld;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.widget.ListView;

import backend.Backend;
import backend.Host;
import backend.Links;

import com.alroto.handheld.ui.SettingsAdapter;
import com.alroto.starzplay.android.R;

import app.activation.AuthManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Job 26 with the backend replacement: signed in, More's Settings and its "Account" entry (MiscActivity
 * 108) asks the replacement for a bridge token and opens the web account settings, in the
 * account's language, with that token, in the browser.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountSettingsWithBackendTest {
    @After
    public void signOut() {
        SurveyWithBackendTest.forget();
    }

    /** More's Settings, then its entry with this id (SettingsListFragment's ids). */
    public static void openSetting(Host host, int id) {
        PurchaseWithBackendTest.tapMoreItem(host, 101);
        assertTrue(host.describe(), host.settle(() -> host.reached(MiscActivity.class)
                && host.current().findViewById(R.id.main_settings_list) != null, 10000));
        ListView list = host.current().findViewById(R.id.main_settings_list);
        // The list fills asynchronously and this wait's result is ignored. A list that never grows
        // past two rows falls through to the search and then to the AssertionError below.
        host.settle(() -> list.getAdapter().getCount() > 2, 5000);
        // Rows that are not SettingsItem are skipped, and only the first row whose itemId matches
        // is tapped.
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (list.getAdapter().getItem(i) instanceof SettingsAdapter.SettingsItem
                    && ((SettingsAdapter.SettingsItem) list.getAdapter().getItem(i)).itemId == id) {
                PurchaseWithBackendTest.tapRow(list, i);
                return;
            }
        throw new AssertionError("no setting " + id + ": " + host.describe());
    }

    @Test
    public void accountEntryOpensTheWebSettingsWithABridgeToken() {
        Backend backend = Backend.get();
        Host host = new Host();
        SurveyWithBackendTest.signedInLanding(host);
        // Dropping the intents collected during sign-in makes index 0 below the one the Account
        // entry opens.
        host.outside.clear();

        openSetting(host, 108);
        assertTrue(host.describe(), host.settle(() -> !host.outside.isEmpty(), 10000));
        assertTrue(backend.received().toString(), backend.saw("GET /api/v1/bridgetoken"));
        Intent browser = host.outside.get(0);
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        Uri page = browser.getData();
        // The query is stripped, so only the base, the language segment and the path are compared,
        // for example base plus web/en/account.
        assertEquals(backend.base + "web/en/account", page.buildUpon().clearQuery().build().toString());
        // assertSame requires the very object the replacement keeps under this user id, not merely
        // an equal one.
        assertSame("the token names the signed-in account", backend.sessions.get(AuthManager.getInstance().getUserId()),
                Links.bridged(page.getQueryParameter("token")));
    }
}
