package com.alroto.handheld;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import backend.Backend;
import backend.Host;
import backend.Providers;

import com.alroto.starzplay.android.R;

import app.activation.AuthManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Job 6 with the backend replacement: from Welcome's log-in, the provider sign-in and a provider
 * that falls back to activation, the activation screen shows the code the replacement issued and
 * keeps checking while it is unconfirmed; once another device confirms the code on the
 * replacement, the app signs in as that account and goes on to Landing.
 */
@RunWith(RobolectricTestRunner.class)
public class ActivationWithBackendTest {
    @After
    public void forget() {
        Providers.reset();
        AuthManager.clearSessionState();
        AuthManager.getInstance().currentTask = null;
        // the language the signed-in app stored (a later start asks for it again)
        android.preference.PreferenceManager.getDefaultSharedPreferences(com.alroto.android.starzcommon.util.AppUtil.appContext)
                .edit().remove("com.lg.starz.locale.Language").commit();
    }

    /** Lets one polling interval pass on the main looper's clock, and the app work. */
    private static void waitPoll(Host host) {
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(app.sku.AccountViewModel.POLL_INTERVAL));
        host.settle(null, 1500);
    }

    @Test
    public void codeShownPolledAndConfirmedByAnotherDevice() {
        Backend backend = Backend.get();
        backend.clearReceived();
        Host host = new Host();
        ProviderLoginWithBackendTest.providerLogin(host);
        ProviderLoginWithBackendTest.pick(host, "Fiber");

        assertTrue(host.describe() + backend.received(), host.settle(() -> {
            TextView code = ProviderLoginWithBackendTest.view(host, R.id.txtActivationCode);
            return code != null && code.getText().length() == 6;
        }, 10000));
        String code = ((TextView) ProviderLoginWithBackendTest.view(host, R.id.txtActivationCode)).getText().toString();
        // the user waits: the screen checks again each interval, and stays while unconfirmed
        waitPoll(host);
        assertTrue(backend.received().toString(), backend.received().stream().filter(r -> r.startsWith("GET /api/v1/token")).count() >= 2);
        assertTrue("still shows the code, signed out", code.equals(((TextView) ProviderLoginWithBackendTest.view(host, R.id.txtActivationCode)).getText().toString())
                && !AuthManager.getInstance().isAuthenticated());

        // a second device, signed in, enters the code
        Backend.Account account = backend.createAccount("tv-" + java.util.UUID.randomUUID() + "@example.com", "secret1");
        assertTrue(Providers.confirm(code, account));
        boolean landed = false;
        for (int i = 0; i < 4 && !landed; i++) {
            waitPoll(host);
            landed = host.settle(() -> host.reached(LandingActivity.class), 5000);
        }
        assertTrue(host.describe() + backend.received(), landed);
        assertSame(account, backend.sessions.get(AuthManager.getInstance().getUserId()));
    }
}
