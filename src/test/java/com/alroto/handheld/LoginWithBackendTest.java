/*
 * Robolectric tests that drive the app from the launcher through Welcome's "Log in" link to the
 * login form, against the in-process Backend that keeps accounts and sessions and records each
 * request line. Each test calls openLoginForm() first, which creates the account and the Host the
 * test then uses. Results are checked three ways: the screen reached, AuthManager's state, and
 * backend.saw for the requests sent. signOut runs after every test because AuthManager's session
 * outlives a single test.
 */
package com.alroto.handheld;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.TextView;

import backend.Backend;
import backend.Host;

import com.alroto.starzplay.android.R;

import app.activation.AuthManager;
import app.dialogs.ForgotPasswordDialog;

import java.util.UUID;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Job 3 with the backend replacement: from the launcher, Welcome's "Log in" opens the login form;
 * the account's e-mail and password sign the app in (store-user Login, then the session token) and
 * it goes on to Landing. A wrong password shows the form's error and an empty field is refused by
 * the form, both signed out; "Forgot password?" sends the reset request and shows its confirmation.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginWithBackendTest {
    /**
     * The replacement whose accounts, sessions and received requests the assertions read.
     */
    private final Backend backend = Backend.get();
    /**
     * A random UUID in the address, so each test creates an account no earlier test has used.
     */
    private final String email = "login-" + UUID.randomUUID() + "@example.com";
    /**
     * Set by openLoginForm(); stays null until a test calls it.
     */
    private Host host;

    @After
    public void signOut() {
        // AuthManager is a process-wide singleton, so without this the next test would start
        // signed in.
        AuthManager.clearSessionState();
        AuthManager.getInstance().currentTask = null;
    }

    /**
     * The account must exist with password "secret1" before the form is used, so it is created
     * before the app is launched.
     */
    private Activity openLoginForm() {
        backend.createAccount(email, "secret1");
        host = new Host();
        return openLoginForm(host);
    }

    /** The launcher, Welcome, its "Log in" link: the login form. */
    static Activity openLoginForm(Host host) {
        host.launch(SplashActivity.class, Host.launcherIntent(SplashActivity.class));
        assertTrue(host.describe(), host.settle(() -> host.reached(WelcomeActivity.class), 20000));
        TextView prompt = host.current().findViewById(R.id.login_link);
        Spanned text = (Spanned) prompt.getText();
        // The link is a ClickableSpan inside the prompt's text rather than a view, so the first
        // span's onClick is called with the prompt, as a tap on the linked words would do.
        text.getSpans(0, text.length(), ClickableSpan.class)[0].onClick(prompt);
        // Reaching AuthenticationActivity alone is not enough; the wait also needs the login
        // button to exist before the form is returned.
        assertTrue(host.describe(), host.settle(() -> host.reached(AuthenticationActivity.class)
                && host.current().findViewById(R.id.login_button) != null, 10000));
        return host.current();
    }

    /**
     * Does not wait for the result; each caller settles on what it expects.
     */
    static void logIn(Activity form, String email, String password) {
        Host.type(form.findViewById(R.id.email_et), email);
        Host.type(form.findViewById(R.id.password_et), password);
        Host.tap(form.findViewById(R.id.login_button));
    }

    @Test
    public void emailAndPasswordSignInAndReachLanding() {
        Activity form = openLoginForm();
        logIn(form, email, "secret1");

        assertTrue(host.describe(), host.settle(() -> host.reached(LandingActivity.class), 20000));
        assertTrue("signed in", AuthManager.getInstance().isAuthenticated());
        // Same object, not just equal: the session under AuthManager's user id maps to this test's
        // account, so the id came from this backend's login.
        assertSame("the session the replacement issued", backend.accounts.get(email),
                backend.sessions.get(AuthManager.getInstance().getUserId()));
        assertTrue(backend.received().toString(), backend.saw("POST /api/v1/ott/storeuser/Login"));
        assertTrue(backend.received().toString(), backend.saw("GET /api/v1/user/info"));
    }

    @Test
    public void wrongPasswordOrEmptyFieldStaysSignedOut() {
        Activity form = openLoginForm();
        logIn(form, email, "wrong-password");
        TextView emailError = form.findViewById(R.id.email_message_error);
        assertTrue(host.describe(), host.settle(() -> emailError.getText().length() > 0, 10000));
        // A wrong password is reported in the e-mail field's error view, not the password's.
        assertEquals(form.getString(R.string.incorrect_email_or_password_please_try_again), emailError.getText().toString());

        // The wrong-password attempt already sent a Login POST, so without clearing, the check
        // below could not tell whether the empty password sent one.
        backend.clearReceived();
        logIn(form, email, "");
        // No condition to wait for, only time for any request to go out.
        host.settle(null, 1000);
        assertEquals(form.getString(R.string.password_must_be_at_least_six_character_or_more),
                ((TextView) form.findViewById(R.id.password_error)).getText().toString());
        assertFalse("no request for an empty password", backend.saw("POST /api/v1/ott/storeuser/Login"));
        assertTrue(host.reached(AuthenticationActivity.class));
        assertFalse("signed out", AuthManager.getInstance().isAuthenticated());
    }

    @Test
    public void forgotPasswordSendsResetAndConfirms() {
        Activity form = openLoginForm();
        Host.type(form.findViewById(R.id.email_et), email);
        Host.tap(form.findViewById(R.id.forgot_password_tv));
        assertTrue(host.describe(), host.settle(() -> !Host.dialogs(form).isEmpty(), 5000));
        Dialog dialog = Host.dialogs(form).get(0).getDialog();
        assertTrue(Host.dialogs(form).get(0) instanceof ForgotPasswordDialog);
        ScreensReadWithBackendTest.assertReadsDown(dialog.getWindow().getDecorView(), R.id.dialog_title, R.id.dialog_text, R.id.no_worries_tv, R.id.email_layout, R.id.send_link_btn, R.id.cancelButton);
        ScreensReadWithBackendTest.assertCardNotPage(dialog.getWindow().getDecorView());
        Host.type(dialog.findViewById(R.id.email_forgot), email);
        Host.tap(dialog.findViewById(R.id.send_link_btn));

        TextView sent = dialog.findViewById(R.id.message_sent_txv);
        // The expected text is the string resource formatted with this test's e-mail.
        String expected = form.getString(R.string.an_email_has_been_sent_to, email);
        assertTrue(host.describe(), host.settle(() -> expected.equals(sent.getText().toString()), 10000));
        // The backend records passwordResetUrl in the account's data when it handles the reset for
        // that e-mail.
        assertEquals("the reset page the replacement keeps for the account", backend.base + "web/en/reset",
                backend.accounts.get(email).data.get("passwordResetUrl"));
    }

    // the reset request sent the text as typed, so a trailing space found no account
    @Test
    public void forgotPasswordTakesTheEmailWithATrailingSpace() {
        Activity form = openLoginForm();
        Host.tap(form.findViewById(R.id.forgot_password_tv));
        assertTrue(host.describe(), host.settle(() -> !Host.dialogs(form).isEmpty(), 5000));
        Dialog dialog = Host.dialogs(form).get(0).getDialog();
        Host.type(dialog.findViewById(R.id.email_forgot), email + " ");
        Host.tap(dialog.findViewById(R.id.send_link_btn));

        TextView sent = dialog.findViewById(R.id.message_sent_txv);
        // Uses contains rather than equals, so the check holds whether or not the message shows
        // the trailing space.
        assertTrue(host.describe(), host.settle(() -> sent.isShown() && sent.getText().toString().contains(email), 10000));
        // The reset URL stored on the account shows that the request matched the account without
        // the space.
        assertEquals(backend.base + "web/en/reset", backend.accounts.get(email).data.get("passwordResetUrl"));
    }
}
