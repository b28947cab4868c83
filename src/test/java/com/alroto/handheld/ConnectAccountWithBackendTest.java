package com.alroto.handheld;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.webkit.WebView;

import androidx.fragment.app.DialogFragment;

import backend.Backend;
import backend.Host;
import backend.Providers;
import backend.SignInServices;

import com.alroto.starzplay.android.R;

import app.activation.AuthManager;
import app.dialogs.AppleSignInDialog;
import app.sku.AccountViewModel;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Job 4 with the backend replacement: the login screen shows the Google and Apple buttons; Apple's
 * sign-in page (stand-in) hands the app an id token through the app's redirect, and the app's
 * connect request signs this device in on the replacement as the account linked to that Apple ID,
 * and the app holds the session the replacement then issues. The app's unlink removes the link.
 * A Google account that no account has gets the app's own "account does not exist" dialog; after
 * an e-mail sign-in the app offers to link it, which links it on the replacement, and the next
 * Google sign-in signs that account in.
 */
@RunWith(RobolectricTestRunner.class)
public class ConnectAccountWithBackendTest {
    @After
    public void forget() {
        Providers.reset();
        AuthManager.clearSessionState();
        AuthManager.getInstance().currentTask = null;
    }

    /** The app holds the session the replacement issued for the account. */
    private static void assertSignedInAs(Host host, Backend backend, Backend.Account account) {
        assertTrue(host.describe() + backend.received(), host.settle(() -> AuthManager.getInstance().isAuthenticated(), 10000));
        assertSame(account, backend.sessions.get(AuthManager.getInstance().getUserId()));
    }

    @Test
    public void appleIdOfLinkedAccountSignsDeviceIn() {
        Backend backend = Backend.get();
        backend.clearReceived();
        Backend.Account account = backend.createAccount("linked@example.com", "secret1");
        Providers.link("apple", "apple-person-1", account);
        Host host = new Host();
        LoginWithBackendTest.openLoginForm(host);
        assertEquals(View.VISIBLE, host.current().findViewById(R.id.google_login_layout).getVisibility());
        View apple = host.current().findViewById(R.id.apple_login_layout);
        assertEquals(View.VISIBLE, apple.getVisibility());

        Host.scrollTo(apple);
        Host.tap(apple);
        assertTrue(host.describe(), host.settle(() -> apple(host) != null && apple(host).getView() != null, 5000));
        WebView page = AppleSignInDialog.findWebView(apple(host).getView());
        String clientId = host.current().getString(R.string.apple_signin_client_id);
        assertTrue(SignInServices.answerApple(page, host.current().getString(R.string.apple_signin_redirect_url), clientId, "apple-person-1", "linked@example.com"));

        assertSignedInAs(host, backend, account);
        assertTrue(backend.received().toString(), backend.saw("POST /api/v1/connect/apple/link"));
    }

    @Test
    public void googleAccountOfLinkedAccountSignsDeviceIn() throws Exception {
        Backend backend = Backend.get();
        backend.clearReceived();
        Backend.Account account = backend.createAccount("glinked@example.com", "secret1");
        Providers.link("google", "google-person-1", account);
        Host host = new Host();
        LoginWithBackendTest.openLoginForm(host);
        Host.tap(host.current().findViewById(R.id.google_login_layout));
        pickGoogle(host, "google-person-1", "glinked@example.com");

        assertSignedInAs(host, backend, account);
        assertTrue(backend.received().toString(), backend.saw("POST /api/v1/connect/google/link"));

        // the app's unlink action (its buttons are on the developer screens, off in this build)
        List<AccountViewModel.AuthEvent> events = new ArrayList<>();
        AccountViewModel.obtain((AuthenticationActivity) host.current(), e -> events.add((AccountViewModel.AuthEvent) e)).request(AccountViewModel.AuthAction.CONNECT_ACCOUNT_UNLINK);
        assertTrue(host.describe() + backend.received(), host.settle(() -> !events.isEmpty() && events.get(events.size() - 1) == events.get(0).state.connectSuccess, 10000));
        assertTrue(backend.received().toString(), backend.saw("PUT /api/v1/connect/google/unlink"));
        assertFalse("the link is gone", Providers.links.containsValue(account));
        assertSignedInAs(host, backend, account);
    }

    @Test
    public void googleAccountWithNoLinkIsOfferedSignUpThenLinkedAfterEmailSignIn() throws Exception {
        Backend backend = Backend.get();
        String email = "unlinked-" + UUID.randomUUID() + "@example.com";
        Backend.Account account = backend.createAccount(email, "secret1");
        Host host = new Host();
        Activity form = LoginWithBackendTest.openLoginForm(host);
        Host.tap(form.findViewById(R.id.google_login_layout));
        pickGoogle(host, "google-person-2", "person2@gmail.example");

        // no account has this Google account: the app's own dialog offers to try again or sign up
        DialogFragment noMatch = dialog(host, "NoMatch");
        // its heading above its message (it stood under it), as in the link offer below
        ScreensReadWithBackendTest.assertHeadingFirst(noMatch.getDialog().getWindow().getDecorView());
        ScreensReadWithBackendTest.assertCardNotPage(noMatch.getDialog().getWindow().getDecorView());
        List<String> texts = Host.visibleTexts(noMatch.getDialog().getWindow().getDecorView());
        assertTrue(texts.toString(), texts.contains(form.getString(R.string.connect_account_does_not_exist_google, form.getString(R.string.app_name))));
        assertTrue(texts.toString(), texts.contains(form.getString(R.string.sign_up).toUpperCase()));
        assertFalse("signed out", AuthManager.getInstance().isAuthenticated());
        Host.tap(noMatch.getDialog().findViewById(R.id.positiveButton));

        // signed in with the e-mail, the app offers to link the Google account, which links it
        LoginWithBackendTest.logIn(form, email, "secret1");
        DialogFragment offer = dialog(host, "ConnectGoogle");
        ScreensReadWithBackendTest.assertHeadingFirst(offer.getDialog().getWindow().getDecorView());
        texts = Host.visibleTexts(offer.getDialog().getWindow().getDecorView());
        assertTrue(texts.toString(), texts.contains(form.getString(R.string.message_link_after_login, "person2@gmail.example")));
        Host.tap(offer.getDialog().findViewById(R.id.positiveButton));
        pickGoogle(host, "google-person-2", "person2@gmail.example");
        assertTrue(host.describe() + backend.received(), host.settle(() -> host.reached(LandingActivity.class), 20000));
        assertSame("linked to the signed-in account", account, Providers.links.get("google:google-person-2"));

        // the next start, signed out: the Google account signs the account in
        AuthManager.clearSessionState();
        backend.clearReceived();
        Host next = new Host();
        Host.tap(LoginWithBackendTest.openLoginForm(next).findViewById(R.id.google_login_layout));
        pickGoogle(next, "google-person-2", "person2@gmail.example");
        assertSignedInAs(next, backend, account);
        assertTrue(backend.received().toString(), backend.saw("POST /api/v1/connect/google/link"));
    }

    /** Google's account picker, which the app started: the person picks their account. */
    private static void pickGoogle(Host host, String subject, String email) throws Exception {
        org.robolectric.shadows.ShadowActivity.IntentForResult picker = org.robolectric.Shadows.shadowOf(host.current()).getNextStartedActivityForResult();
        assertTrue("the picker", picker != null);
        SignInServices.answerGoogle(host.current(), picker.intent, host.current().getString(R.string.google_signin_client_id), subject, email);
    }

    /** The dialog the app shows with this tag. */
    private static DialogFragment dialog(Host host, String tag) {
        assertTrue(host.describe(), host.settle(() -> Host.dialogs(host.current()).stream().anyMatch(d -> tag.equals(d.getTag())), 10000));
        return Host.dialogs(host.current()).stream().filter(d -> tag.equals(d.getTag())).findFirst().get();
    }

    private static AppleSignInDialog apple(Host host) {
        for (androidx.fragment.app.Fragment f : ((AuthenticationActivity) host.current()).getSupportFragmentManager().getFragments())
            if (f.isAdded())
                for (androidx.fragment.app.Fragment d : f.getChildFragmentManager().getFragments())
                    if (d instanceof AppleSignInDialog)
                        return (AppleSignInDialog) d;
        return null;
    }
}
