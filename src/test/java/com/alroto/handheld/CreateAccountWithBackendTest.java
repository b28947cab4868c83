package com.alroto.handheld;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import backend.Backend;
import backend.Host;
import backend.PlayStore;

import com.alroto.handheld.ui.CreateAccountFragment;
import com.alroto.handheld.ui.EmailEntryFragment;
import com.alroto.handheld.ui.LoginFragment;
import com.alroto.starzplay.android.R;

import app.activation.AuthManager;
import app.dialogs.PurchaseSelectorFragment;
import app.dialogs.WebTextDialog;

import java.util.UUID;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Job 7 with the backend replacement: from the launcher, Welcome's "Start free trial" asks for the
 * e-mail and the replacement checks it. A new one goes on to the plans and the store: unpaid, the
 * app offers the plans again and nothing is created; paid (the test's own call), the replacement
 * creates the account with the store's purchase, subscribed, and the app asks for its password,
 * which the replacement keeps; the app is signed in on Landing. A taken e-mail goes to the login
 * form instead, whose sign-in ends the sign-up on Landing. Back on the e-mail form leaves the
 * sign-up for Welcome.
 */
@RunWith(RobolectricTestRunner.class)
public class CreateAccountWithBackendTest {
    private final Backend backend = Backend.get();
    private final String email = "new-" + UUID.randomUUID() + "@example.com";
    private Host host;

    @After
    public void signOut() {
        AuthManager.clearSessionState();
        AuthManager.getInstance().currentTask = null;
    }

    private <F extends Fragment> F shown(Class<F> type) {
        if (!(host.current() instanceof FragmentActivity))
            return null;
        for (Fragment f : ((FragmentActivity) host.current()).getSupportFragmentManager().getFragments())
            if (type.isInstance(f) && f.isResumed())
                return type.cast(f);
        return null;
    }

    /** The launcher, Welcome's "Start free trial": the e-mail form. */
    private EmailEntryFragment openSignUp() {
        backend.clearReceived();
        host.launch(SplashActivity.class, Host.launcherIntent(SplashActivity.class));
        assertTrue(host.describe(), host.settle(() -> host.reached(WelcomeActivity.class), 20000));
        return startFreeTrial();
    }

    private EmailEntryFragment startFreeTrial() {
        Host.tap(host.current().findViewById(R.id.free_trial_btn));
        assertTrue(host.describe(), host.settle(() -> shown(EmailEntryFragment.class) != null, 10000));
        return shown(EmailEntryFragment.class);
    }

    private static void enterEmail(EmailEntryFragment entry, String email) {
        Host.type(entry.emailField, email);
        Button next = entry.continueButton.isShown() ? entry.continueButton : entry.continueButtonRepositioned;
        Host.scrollTo(next);
        Host.tap(next);
    }

    /** The plan selector the app shows once it has the store's plans. */
    private PurchaseSelectorFragment plans() {
        assertTrue(host.describe() + backend.received(), host.settle(() -> !Host.dialogs(host.current()).isEmpty()
                && Host.dialogs(host.current()).get(0) instanceof PurchaseSelectorFragment, 20000));
        return (PurchaseSelectorFragment) Host.dialogs(host.current()).get(0);
    }

    @Test
    public void newEmailBuysInTheStoreThenChoosesItsPassword() {
        host = new Host();
        // the e-mail form's bar: back and close, and close leaves the sign-up
        openSignUp();
        WelcomeActivityTest.assertTopBar(host.current(), null, true, true, host.current().findViewById(R.id.fragment_container));
        Host.tap(host.current().findViewById(R.id.toolbar_close));
        assertTrue(host.describe(), host.settle(() -> host.reached(WelcomeActivity.class), 10000));

        EmailEntryFragment entry = startFreeTrial();
        // the e-mail step shows only the field it reads
        assertFalse("no name field", entry.nameLayout.isShown());
        assertFalse("no password field", entry.passwordLayout.isShown());
        // its Terms of use read on a card of their own over the form; Close shuts them
        Host.scrollTo(entry.termsText);
        Host.tap(entry.termsText);
        assertTrue(host.describe(), host.settle(() -> Host.dialogs(host.current()).stream().anyMatch(d -> d instanceof WebTextDialog
                && ((TextView) d.getDialog().findViewById(R.id.dialog_text)).getText().toString().contains("Terms of use")), 10000));
        View terms = Host.dialogs(host.current()).get(0).getDialog().getWindow().getDecorView();
        ScreensReadWithBackendTest.assertCardReads(terms);
        ScreensReadWithBackendTest.assertCardNotPage(terms);
        Host.tap(terms.findViewById(R.id.dialog_close));
        assertTrue(host.describe(), host.settle(() -> Host.dialogs(host.current()).isEmpty(), 5000));
        enterEmail(entry, email);
        PurchaseSelectorFragment selector = plans();
        assertTrue(backend.received().toString(), backend.saw("GET /api/v1/ott/storeuser/CheckEmailExists/"));
        // the step first, then the plans, Continue and Close (the step stood under Continue)
        ScreensReadWithBackendTest.assertInOrder(selector.getDialog().getWindow().getDecorView(), R.id.step, R.id.title, R.id.sku_selector, R.id.continue_button, R.id.close);
        // its heading, the offer's selector headline (the band under the step was blank)
        assertEquals("Unlimited Streaming", ((TextView) selector.getDialog().findViewById(R.id.title)).getText().toString());

        // unpaid: the store's purchase screen cancels, and the app offers the plans again
        Host.tap(selector.continueButton);
        assertTrue(host.describe(), host.settle(() -> !Host.dialogs(host.current()).isEmpty()
                && Host.dialogs(host.current()).get(0) != selector, 20000));
        assertFalse("no account without a purchase", backend.accounts.containsKey(email));
        assertFalse("signed out", AuthManager.getInstance().isAuthenticated());

        // paid: the replacement creates the account with the purchase; then its password
        PlayStore.get().payNextPurchase();
        Host.tap(plans().continueButton);
        assertTrue(host.describe() + backend.received(), host.settle(() -> shown(CreateAccountFragment.class) != null, 20000));
        Backend.Account account = backend.accounts.get(email);
        assertTrue("subscribed by the purchase", account.subscribed);
        assertNull("no password yet", account.password);
        CreateAccountFragment password = shown(CreateAccountFragment.class);
        // the password step hides the bar, and the form takes its room
        assertFalse(host.current().findViewById(R.id.main_toolbar).isShown());
        assertEquals(0, host.current().findViewById(R.id.fragment_container).getTop());
        assertEquals("the form names the account", email, password.emailAddressText.getText().toString());
        Host.type(password.passwordField, "secret12");
        Host.scrollTo(password.continueButton);
        Host.tap(password.continueButton);

        assertTrue(host.describe() + backend.received(), host.settle(() -> host.reached(LandingActivity.class), 20000));
        assertTrue(backend.received().toString(), backend.saw("PUT /api/v1/ott/storeuser/ChangeLogin"));
        assertEquals("the password the user typed", "secret12", account.password);
        assertSame("signed in as the new account", account, backend.sessions.get(AuthManager.getInstance().getUserId()));
        assertTrue(AuthManager.getInstance().hasActiveSubscription());
    }

    @Test
    public void takenEmailGoesToTheLoginForm() {
        backend.createAccount(email, "secret1");
        host = new Host();
        enterEmail(openSignUp(), email);

        assertTrue(host.describe() + backend.received(), host.settle(() -> shown(LoginFragment.class) != null, 10000));
        LoginFragment login = shown(LoginFragment.class);
        assertEquals(email, login.emailField.getText().toString());
        assertEquals("the notice that the account exists", View.VISIBLE, login.accountExistsView.getVisibility());
        assertFalse("no account created", backend.received().contains("POST /api/v1/ott/storeuser"));

        // signing in there ends the sign-up on Landing
        Host.type(login.passwordField, "secret1");
        Host.tap(login.getView().findViewById(R.id.login_button));
        assertTrue(host.describe() + backend.received(), host.settle(() -> host.reached(LandingActivity.class), 20000));
        assertTrue(AuthManager.getInstance().isAuthenticated());
    }
}
