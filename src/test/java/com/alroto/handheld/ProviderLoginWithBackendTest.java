package com.alroto.handheld;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.TextView;

import backend.Backend;
import backend.Host;
import backend.Providers;

import com.alroto.starzplay.android.R;

import app.activation.AuthManager;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Job 5 with the backend replacement: the provider sign-in lists the providers the replacement
 * names; picking one opens its login page (the address from the replacement's answer); the
 * subscriber signs in on that page, which sends the browser back to the app's redirect; the app's
 * final step signs this device in with the provider on the replacement, the app fetches its session
 * and goes on to Landing signed in as the provider's subscriber. A provider whose init type is
 * Basic asks for the account's e-mail and password instead (a wrong one shows the form's error).
 * The links and the button under the grid open the terms, the privacy policy and every provider,
 * whose list a name typed in its search narrows.
 */
@RunWith(RobolectricTestRunner.class)
public class ProviderLoginWithBackendTest {
    @After
    public void forget() {
        Providers.reset();
        AuthManager.clearSessionState();
        AuthManager.getInstance().currentTask = null;
        // the language the signed-in app stored (a later start asks for it again)
        android.preference.PreferenceManager.getDefaultSharedPreferences(com.alroto.android.starzcommon.util.AppUtil.appContext)
                .edit().remove("com.lg.starz.locale.Language").commit();
    }

    /** Launcher, Welcome, its log-in link, then the login screen's provider sign-in. */
    static AuthenticationActivity providerLogin(Host host) {
        return providerLogin(host, 0);
    }

    /** As above, after Welcome's language button (0 for none) has started the app in its language. */
    static AuthenticationActivity providerLogin(Host host, int language) {
        if (language == 0) {
            host.launch(SplashActivity.class, Host.launcherIntent(SplashActivity.class));
            assertTrue(host.describe(), host.settle(() -> host.reached(WelcomeActivity.class), 20000));
        } else {
            WelcomeActivityTest.chooseLanguage(host, language);
        }
        Host.tapWords(host.current().findViewById(R.id.login_link), host.current().getString(R.string.log_in).toUpperCase());
        assertTrue(host.describe(), host.settle(() -> host.reached(AuthenticationActivity.class)
                && host.current().findViewById(R.id.provider_login_layout) != null, 10000));
        View provider = host.current().findViewById(R.id.provider_login_layout);
        assertEquals(View.VISIBLE, provider.getVisibility());
        Host.tap(provider);
        assertTrue(host.describe() + Backend.get().received(), host.settle(() -> {
            GridView grid = view(host, R.id.affiliate_grid);
            return grid != null && grid.getAdapter() != null && grid.getAdapter().getCount() > 0;
        }, 10000));
        return (AuthenticationActivity) host.current();
    }

    /** A view of the screen the current activity shows in its fragment container. */
    @SuppressWarnings("unchecked")
    static <V extends View> V view(Host host, int id) {
        androidx.fragment.app.Fragment shown = ((AuthenticationActivity) host.current()).getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        return shown == null || shown.getView() == null ? null : (V) shown.getView().findViewById(id);
    }

    static void pick(Host host, String name) {
        // once the providers' answers are in (each one sets the grid again, its rows replaced)
        assertTrue(name + " not listed: " + host.describe(), host.settle(() -> Host.answered() && provider(host, name) != null, 5000));
        Host.tap(provider(host, name));
    }

    /** The shown item of the provider grid with this name, or null. */
    private static View provider(Host host, String name) {
        GridView grid = view(host, R.id.affiliate_grid);
        for (int i = 0; grid != null && i < grid.getChildCount(); i++)
            if (grid.getChildAt(i).isShown() && Host.visibleTexts(grid.getChildAt(i)).contains(name))
                return grid.getChildAt(i);
        return null;
    }

    @Test
    public void subscriberSignsInOnProviderPage() throws Exception {
        Backend backend = Backend.get();
        backend.clearReceived();
        Host host = new Host();
        providerLogin(host);
        pick(host, "North Cable");

        assertTrue(host.describe() + backend.received(), host.settle(() -> host.reached(AffiliateLoginActivity.class), 10000));
        WebView page = host.current().findViewById(R.id.webview_login);
        // the bar with its back (the activity sets no title); the page, still loading, is not laid out
        WelcomeActivityTest.assertTopBar(host.current(), null, true, false, null);
        String address = org.robolectric.Shadows.shadowOf(page).getLastLoadedUrl();
        assertTrue(address, address.startsWith(backend.base + "providers/NorthCable/login?"));

        // the user's part on the provider's page: the form is sent, the page redirects
        HttpURLConnection form = (HttpURLConnection) new URL(address).openConnection();
        form.setInstanceFollowRedirects(false);
        form.setDoOutput(true);
        try (OutputStream out = form.getOutputStream()) {
            out.write("user=ann&password=north-pass".getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(302, form.getResponseCode());
        String redirect = form.getHeaderField("Location");
        assertTrue(redirect, redirect.startsWith("adobepass://android.app"));
        assertTrue(org.robolectric.Shadows.shadowOf(page).getWebViewClient()
                .shouldOverrideUrlLoading(page, new android.webkit.WebResourceRequest() {
                    public android.net.Uri getUrl() { return android.net.Uri.parse(redirect); }
                    public boolean isForMainFrame() { return true; }
                    public boolean isRedirect() { return true; }
                    public boolean hasGesture() { return false; }
                    public String getMethod() { return "GET"; }
                    public java.util.Map<String, String> getRequestHeaders() { return java.util.Collections.emptyMap(); }
                }));

        boolean landed = host.settle(() -> host.reached(LandingActivity.class), 20000);
        assertTrue(host.describe() + backend.received(), landed);
        assertTrue(backend.received().toString(), backend.saw("GET /api/v1/activationcode/affiliate/" + code(address) + "?affiliateId=NorthCable"));
        assertTrue("signed in", AuthManager.getInstance().isAuthenticated());
        assertSame("the provider's subscriber, in the session the replacement issued", backend.accounts.get("ann@northcable.provider"),
                backend.sessions.get(AuthManager.getInstance().getUserId()));
    }

    @Test
    public void basicProviderSignsInWithEmailAndPassword() {
        Backend backend = Backend.get();
        String email = "river-" + java.util.UUID.randomUUID() + "@example.com";
        backend.createAccount(email, "river-pass");
        Host host = new Host();
        providerLogin(host);
        pick(host, "River TV");
        assertTrue(host.describe() + backend.received(), host.settle(() -> host.reached(GuestLoginActivity.class), 10000));
        GuestLoginActivity form = (GuestLoginActivity) host.current();
        // the password field names itself, as the e-mail field does
        assertEquals("Password", String.valueOf(((com.google.android.material.textfield.TextInputLayout) form.findViewById(R.id.password_layout)).getHint()));

        Host.type(form.findViewById(R.id.username), email);
        Host.type(form.findViewById(R.id.password), "wrong-pass");
        Host.tap(form.findViewById(R.id.login_btn));
        TextView error = form.findViewById(R.id.error_text);
        assertTrue(host.describe(), host.settle(() -> error.getVisibility() == View.VISIBLE, 10000));
        assertEquals(form.getString(R.string.invalid_user_name_and_or_password_please_try_again), error.getText().toString());
        assertFalse("signed out", AuthManager.getInstance().isAuthenticated());

        Host.type(form.findViewById(R.id.password), "river-pass");
        Host.tap(form.findViewById(R.id.login_btn));
        assertTrue(host.describe() + backend.received(), host.settle(() -> host.reached(LandingActivity.class), 20000));
        assertSame(backend.accounts.get(email), backend.sessions.get(AuthManager.getInstance().getUserId()));
    }

    @Test
    public void linksAndAllProvidersOpen() {
        Host host = new Host();
        providerLogin(host);
        assertTrue(host.describe(), host.settle(Host::answered, 5000));
        // under the grid, each opens what it names: the terms and the privacy policy on their
        // cards (Close shuts them), then every provider in the searchable list
        int[] links = {R.id.terms_text_tv, R.id.privacy_text_tv};
        String[] texts = {"Terms of use", "Privacy policy"};
        for (int i = 0; i < links.length; i++) {
            String text = texts[i];
            Host.tap(view(host, links[i]));
            assertTrue(host.describe(), host.settle(() -> Host.dialogs(host.current()).stream().anyMatch(d ->
                    ((TextView) d.getDialog().findViewById(R.id.dialog_text)).getText().toString().contains(text)), 10000));
            Host.tap(Host.dialogs(host.current()).get(0).getDialog().findViewById(R.id.dialog_close));
            assertTrue(host.describe(), host.settle(() -> Host.dialogs(host.current()).isEmpty(), 5000));
        }
        Host.tap(view(host, R.id.all_providers_button));
        assertTrue(host.describe(), host.settle(() -> view(host, R.id.affiliates_recycler) != null
                && Host.visibleTexts(view(host, R.id.affiliates_recycler)).containsAll(java.util.List.of("North Cable", "River TV", "Fiber")), 10000));
    }

    /**
     * All providers, in Spanish and English: every provider reads on the flow's ground and the search
     * band's hint on its band, whole inside the screen, with no Clear or Cancel (the screen wires
     * neither); typing a name narrows the list, a name that matches nothing shows "No results", the
     * keyboard's Search key keeps the screen, back returns to the providers' grid, and a provider
     * found by its name signs in.
     */
    @Test
    public void allProvidersSearchNarrowsTheListAndAProviderFoundSignsIn() {
        Backend backend = Backend.get();
        String email = "river-" + java.util.UUID.randomUUID() + "@example.com";
        backend.createAccount(email, "river-pass");
        for (int language : new int[] {R.id.welcome_common_language_esp, 0}) {
            Host host = new Host();
            AuthenticationActivity flow = providerLogin(host, language);
            assertTrue(host.describe(), host.settle(Host::answered, 5000));
            Host.tap(view(host, R.id.all_providers_button));
            assertTrue(host.describe(), host.settle(() -> view(host, R.id.affiliates_recycler) != null
                    && Host.visibleTexts(view(host, R.id.affiliates_recycler)).containsAll(java.util.List.of("North Cable", "River TV", "Fiber")), 10000));
            // the flow's dark overlay over its art, at its lightest (over white)
            int overlay = ScreensReadWithBackendTest.over(((android.graphics.drawable.ColorDrawable) flow.findViewById(R.id.background_art_gradient).getBackground()).getColor(), android.graphics.Color.WHITE);
            ScreensReadWithBackendTest.assertAllRead(view(host, R.id.affiliates_recycler), overlay);
            android.widget.EditText field = view(host, R.id.search_edit_text);
            assertEquals(flow.getString(R.string.search), String.valueOf(field.getHint()));
            assertTrue(ScreensReadWithBackendTest.contrast(field.getCurrentHintTextColor(), ScreensReadWithBackendTest.ground(field)) >= 4.5);
            android.graphics.Rect shown = new android.graphics.Rect();
            assertTrue("search band cut", field.getGlobalVisibleRect(shown) && shown.width() == field.getWidth()
                    && field.getPaint().measureText(field.getHint().toString()) <= field.getWidth() - field.getCompoundPaddingLeft() - field.getCompoundPaddingRight());
            assertFalse(view(host, R.id.clear_all).isShown() || view(host, R.id.cancel).isShown());

            Host.type(field, "zzz");
            TextView none = view(host, R.id.affiliates_recycler_empty);
            assertTrue(host.describe(), host.settle(() -> none.isShown(), 5000));
            assertEquals(flow.getString(R.string.no_results), none.getText().toString());
            ScreensReadWithBackendTest.assertAllRead(none, overlay);
            Host.type(field, "river");
            // the keyboard's Search key
            field.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_SEARCH);
            assertTrue(host.describe(), host.settle(() -> Host.visibleTexts(view(host, R.id.affiliates_recycler)).equals(java.util.List.of("River TV")), 5000));
            if (language != 0) {
                flow.onBackPressed();
                assertTrue(host.describe(), host.settle(() -> view(host, R.id.affiliate_grid) != null && view(host, R.id.affiliate_grid).isShown(), 5000));
                continue;
            }
            Host.tap(((androidx.recyclerview.widget.RecyclerView) view(host, R.id.affiliates_recycler)).getChildAt(0));
            assertTrue(host.describe() + backend.received(), host.settle(() -> host.reached(GuestLoginActivity.class), 10000));
            Host.type(host.current().findViewById(R.id.username), email);
            Host.type(host.current().findViewById(R.id.password), "river-pass");
            Host.tap(host.current().findViewById(R.id.login_btn));
            assertTrue(host.describe() + backend.received(), host.settle(() -> host.reached(LandingActivity.class), 20000));
            assertSame(backend.accounts.get(email), backend.sessions.get(AuthManager.getInstance().getUserId()));
        }
    }

    private static String code(String address) {
        return android.net.Uri.parse(address).getQueryParameter("code");
    }
}
