package com.alroto.handheld;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import backend.Backend;
import backend.Host;

import com.alroto.starzplay.android.R;

import app.activation.AuthManager;

import java.util.UUID;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Job 29 with the backend replacement: signed in, the More tab offers "Log Out"; it has the
 * replacement deactivate the session's token and clears the app's session; the More menu is then
 * the signed-out one and the next start of the app is signed out (Welcome).
 */
@RunWith(RobolectricTestRunner.class)
public class SignOutWithBackendTest {
    private final Backend backend = Backend.get();
    private final String email = "out-" + UUID.randomUUID() + "@example.com";

    @After
    public void signOut() {
        AuthManager.clearSessionState();
        AuthManager.getInstance().currentTask = null;
    }

    @Test
    public void logOutDeactivatesTheTokenAndTheNextStartIsSignedOut() {
        backend.createAccount(email, "secret1");
        Host host = new Host();
        PurchaseWithBackendTest.signIn(host, email, "secret1");
        String token = AuthManager.getInstance().getUserId();
        int logOut = PurchaseWithBackendTest.moreItem(host, 122);
        assertTrue("signed in, More offers Log Out", logOut >= 0);

        ((ListView) host.current().findViewById(R.id.main_settings_list)).performItemClick(null, logOut, 122);

        assertTrue(host.describe(), host.settle(() -> !AuthManager.getInstance().isAuthenticated(), 10000));
        assertTrue(backend.received().toString(), backend.saw("DELETE /api/v1/token"));
        assertNull("the replacement ended the session", backend.sessions.get(token));
        // the More menu, opened again, is the signed-out one
        host.current().findViewById(R.id.action_home).performClick();
        host.settle(() -> host.current().findViewById(R.id.main_settings_list) == null, 5000);
        assertTrue("signed out, More still lists its items", PurchaseWithBackendTest.moreItem(host, 117) >= 0);
        assertEquals("and no Log Out", -1, PurchaseWithBackendTest.moreItem(host, 122));

        Host next = new Host();
        next.launch(SplashActivity.class, Host.launcherIntent(SplashActivity.class));
        assertTrue(next.describe(), next.settle(() -> next.reached(WelcomeActivity.class), 20000));
        assertFalse(AuthManager.getInstance().isAuthenticated());
    }
}
