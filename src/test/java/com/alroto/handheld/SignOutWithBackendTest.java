package com.alroto.handheld;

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
 * replacement deactivate the session's token and clears the app's session; the More menu turns at
 * once into the signed-out one and the next start of the app is signed out (Welcome).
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
        // signed in, More offers Log Out
        PurchaseWithBackendTest.tapMoreItem(host, 122);

        assertTrue(host.describe(), host.settle(() -> !AuthManager.getInstance().isAuthenticated(), 10000));
        assertTrue(backend.received().toString(), backend.saw("DELETE /api/v1/token"));
        assertNull("the replacement ended the session", backend.sessions.get(token));
        // the More menu turns into the signed-out one at once: its items without Log Out, no
        // account in its header, the log-in prompt in its footer, no wait over it
        ListView menu = host.current().findViewById(R.id.main_settings_list);
        assertTrue(host.describe(), host.settle(() -> PurchaseWithBackendTest.position(menu, 122) == -1
                && PurchaseWithBackendTest.position(menu, 117) >= 0, 5000));
        assertFalse(host.describe(), host.current().findViewById(R.id.action_profile).isShown());
        assertTrue(host.describe(), host.current().findViewById(R.id.login_link).isShown());
        assertFalse(host.describe(), host.current().findViewById(R.id.wait_layout).isShown());

        Host next = new Host();
        next.launch(SplashActivity.class, Host.launcherIntent(SplashActivity.class));
        assertTrue(next.describe(), next.settle(() -> next.reached(WelcomeActivity.class), 20000));
        assertFalse(AuthManager.getInstance().isAuthenticated());
    }
}
