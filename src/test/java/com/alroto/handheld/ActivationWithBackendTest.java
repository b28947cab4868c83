package com.alroto.handheld;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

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
        new ProviderLoginWithBackendTest().forget();
    }

    /** Lets one polling interval pass on the main looper's clock, and the app work. */
    private static void waitPoll(Host host) {
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(app.sku.AccountViewModel.POLL_INTERVAL));
        host.settle(null, 1500);
    }

    /**
     * The screen shows the code the replacement issued last: the provider step's code, then the
     * activation screen's own.
     */
    private static boolean showsLastCode(Host host, Backend backend) {
        TextView code = ProviderLoginWithBackendTest.view(host, R.id.txtActivationCode);
        return code != null && backend.received().stream().filter(r -> r.equals("POST /api/v1/activationcode")).count() >= 2
                && code.getText().toString().equals(Providers.lastIssued());
    }

    /** A provider that falls back to activation: the screen showing the code the replacement issued last. */
    private static TextView openActivation(Host host, Backend backend) {
        backend.clearReceived();
        ProviderLoginWithBackendTest.providerLogin(host);
        ProviderLoginWithBackendTest.pick(host, "Fiber");
        assertTrue(host.describe() + backend.received(), host.settle(() -> showsLastCode(host, backend), 10000));
        return ProviderLoginWithBackendTest.view(host, R.id.txtActivationCode);
    }

    @Test
    public void codeShownPolledAndConfirmedByAnotherDevice() {
        Backend backend = Backend.get();
        Host host = new Host();
        String code = openActivation(host, backend).getText().toString();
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

    /**
     * The code's time runs out: the replacement refuses it, as it does an unknown code; the
     * screen's "Get a new code" shows a fresh code from the replacement, which a second device can
     * confirm.
     */
    @Test
    public void expiredCodeIsRefusedAndTheScreenGetsANewOne() {
        Backend backend = Backend.get();
        Host host = new Host();
        TextView shown = openActivation(host, backend);
        String code = shown.getText().toString();

        Providers.expire(code);
        Backend.Account account = backend.createAccount("tv-" + java.util.UUID.randomUUID() + "@example.com", "secret1");
        assertFalse("a late confirmation", Providers.confirm(code, account));
        assertFalse("an unknown code", Providers.confirm("000000".equals(code) ? "000001" : "000000", account));
        waitPoll(host);
        assertFalse("signed out", AuthManager.getInstance().isAuthenticated());

        backend.clearReceived();
        Host.tap(ProviderLoginWithBackendTest.view(host, R.id.btnRegenerateActivationCode));
        assertTrue(host.describe() + backend.received(), host.settle(() -> !code.equals(shown.getText().toString())
                && shown.getText().toString().equals(Providers.lastIssued()), 10000));
        assertTrue(backend.received().toString(), backend.saw("POST /api/v1/activationcode"));
        assertTrue("the new code is live", Providers.confirm(shown.getText().toString(), account));
    }

    /** The code's minute passes unconfirmed: the screen stops checking and says so in its own dialog. */
    @Test
    public void codeLeftUnconfirmedForItsMinuteEndsInTheActivationError() {
        Backend backend = Backend.get();
        Host host = new Host();
        String code = openActivation(host, backend).getText().toString();
        Providers.expire(code);
        // as a minute passing would: the app's code is older than its time
        AuthManager.getInstance().registrationCodeStep.loadTime -= AuthManager.getInstance().registrationCodeStep.getCacheDuration() + 1;
        waitPoll(host);
        assertTrue(host.describe(), host.settle(() -> Host.dialogs(host.current()).stream().anyMatch(d -> d.getDialog() != null
                && Host.visibleTexts(d.getDialog().getWindow().getDecorView()).contains(host.current().getString(R.string.activation))), 5000));
        backend.clearReceived();
        waitPoll(host);
        assertFalse("no more checks: " + backend.received(), backend.saw("GET /api/v1/token"));
        assertFalse("signed out", AuthManager.getInstance().isAuthenticated());
    }
}
