package com.alroto.handheld.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.JsonReader;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import app.activation.LoaderRegistry;
import app.content.AppConfig;
import app.content.BaseModel;
import app.dialogs.DoNotSellDialog;
import app.imageloading.PreferencesHelper;

import com.alroto.android.starzcommon.reporting.facebook.BaseFacebookReporter;
import com.alroto.android.starzcommon.util.AppUtil;
import com.alroto.handheld.MiscActivity;
import com.alroto.handheld.StarzApplication;
import com.alroto.starzplay.android.R;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Job 27, privacy and cookie consent: the cookie preferences screen (MiscActivity 116, reached from
 * Settings → Legal) stores the user's choice per category when the configuration asks for CPRA
 * (unauthenticated user: stored on the device by ConsentOperation; signed in, CookieRequest sends it
 * to the backend replacement, which keeps it for the account). A refused Ads category stops the ad
 * reporters (Facebook events) and the banner is not due again. LandingActivity adds the GDPR banner
 * when the replacement's configuration asks for a cookie decision, and the CPRA banner where it asks
 * for CPRA, whose Do Not Sell link, like Legal's Do Not Sell row, opens the Do Not Sell dialog.
 */
@RunWith(RobolectricTestRunner.class)
public class CookieConsentTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void cpraConfiguration() throws Exception {
        StarzApplication.initSingleton();
        String json = "{\"isGDPRenforced\":true,\"isCCPAEnabled\":true,\"displayCPRAbanner\":true}";
        BaseModel.readModel(new JsonReader(new StringReader(json)), config());
    }

    @After
    public void restoreConsentState() {
        AppConfig config = config();
        config.gdprEnforced = false;
        config.ccpaEnabled = false;
        config.cpraBanner = false;
        // the categories' accepted flags are process-wide (enum fields); the default is accepted
        AppConfig.CookiesCategory.Ads.accepted = true;
        AppConfig.CookiesCategory.Performance.accepted = true;
        PreferencesHelper.getPrefs(AppUtil.appContext, null).edit().clear().commit();
        PreferencesHelper.getPrefs(context, null).edit().clear().commit();
    }

    private static AppConfig config() {
        return LoaderRegistry.getInstance().configurationLoader.getData();
    }

    private static <T extends Fragment> T find(FragmentManager manager, Class<T> type) {
        for (Fragment fragment : manager.getFragments()) {
            if (type.isInstance(fragment) && fragment.isResumed()) {
                return type.cast(fragment);
            }
            T child = find(fragment.getChildFragmentManager(), type);
            if (child != null) {
                return child;
            }
        }
        return null;
    }

    /** The shown texts and buttons under a view: each wholly in sight (cut by no scroller) and on no other's place. */
    private static void assertApart(View view, List<Rect> seen) {
        if (!view.isShown())
            return;
        Rect at = new Rect();
        if (view instanceof TextView) {
            assertTrue("cut: " + ((TextView) view).getText(), view.getGlobalVisibleRect(at) && at.width() == view.getWidth() && at.height() == view.getHeight());
            for (Rect other : seen)
                assertFalse(((TextView) view).getText() + " on another", Rect.intersects(at, other));
            seen.add(at);
        }
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                assertApart(((ViewGroup) view).getChildAt(i), seen);
    }

    /** More's Settings, its "Legal" entry, then Legal's "Cookie Preferences" (MiscActivity 116). */
    private static CookiePreferencesFragment openCookiePreferences(backend.Host host) {
        com.alroto.handheld.AccountSettingsWithBackendTest.openSetting(host, 129);
        return openLegalRow(host, R.string.cookie_preferences, CookiePreferencesFragment.class);
    }

    /** The row of Legal's list (once shown) with these words: the screen it opens. */
    private static <T extends Fragment> T openLegalRow(backend.Host host, int words, Class<T> screen) {
        assertTrue(host.describe(), host.settle(() -> host.current().findViewById(R.id.legal_listview) != null
                && host.current().findViewById(R.id.legal_listview).isShown()
                && ((ListView) host.current().findViewById(R.id.legal_listview)).getChildCount() > 2, 10000));
        ListView legal = host.current().findViewById(R.id.legal_listview);
        for (int i = 0; i < legal.getChildCount(); i++)
            if (backend.Host.visibleTexts(legal.getChildAt(i)).contains(host.current().getString(words)))
                backend.Host.tap(legal.getChildAt(i));
        assertTrue(host.describe(), host.settle(() -> find(((MiscActivity) host.current()).getSupportFragmentManager(), screen) != null, 10000));
        return find(((MiscActivity) host.current()).getSupportFragmentManager(), screen);
    }

    /**
     * From the launcher, Welcome's language toggle, then Browse: Landing's CPRA banner. Its words
     * read 16 dp inside the screen's edge, each category named as the replacement names it, and "More"
     * grows it to show them all. Its Do Not Sell link opens the dialog: heading, message, the box
     * (unticked while ads are accepted), then Close, whole; ticked, the banner's advertising box is
     * cleared (nothing is stored until Accept).
     */
    private static com.alroto.handheld.LandingActivity cpraBanner(backend.Host host, int language) {
        com.alroto.handheld.WelcomeActivityTest.chooseLanguage(host, language);
        backend.Host.tap(host.current().findViewById(R.id.explore_btn));
        assertTrue(host.describe(), host.settle(() -> host.reached(com.alroto.handheld.LandingActivity.class)
                && find(((com.alroto.handheld.LandingActivity) host.current()).getSupportFragmentManager(), CpraCookieFragment.class) != null, 15000));
        com.alroto.handheld.LandingActivity landing = (com.alroto.handheld.LandingActivity) host.current();
        CpraCookieFragment banner = find(landing.getSupportFragmentManager(), CpraCookieFragment.class);
        com.google.gson.JsonObject named = backend.Backend.get().section("web").getAsJsonObject("cookies");
        assertEquals(named.getAsJsonObject("performance").get("title").getAsString(), banner.performanceCheck.getText().toString());
        assertEquals(named.getAsJsonObject("advertising").get("title").getAsString(), banner.advertisingCheck.getText().toString());
        int[] at = new int[2];
        for (View words : new View[] {banner.infoText, banner.performanceCheck, banner.advertisingCheck}) {
            words.getLocationOnScreen(at);
            assertTrue(((TextView) words).getText() + " at " + at[0], at[0] >= 16 * words.getResources().getDisplayMetrics().density);
        }
        int collapsed = banner.dialogScroller.getHeight();
        backend.Host.tap(banner.dialogExpander);
        assertTrue("More grows the banner from " + collapsed, host.settle(() -> banner.dialogScroller.getHeight() > collapsed
                && banner.dialogScroller.getHeight() == banner.dialogContent.getHeight(), 3000));
        assertApart(banner.getView(), new ArrayList<>());

        assertTrue("ads accepted", banner.advertisingCheck.isChecked());
        backend.Host.tapWords(banner.infoText, landing.getString(R.string.cpra_cookie_message_new_donot_sell));
        assertTrue(host.describe(), host.settle(() -> backend.Host.dialogs(landing).stream().anyMatch(DoNotSellDialog.class::isInstance), 5000));
        DoNotSellDialog doNotSell = (DoNotSellDialog) backend.Host.dialogs(landing).stream().filter(DoNotSellDialog.class::isInstance).findFirst().get();
        View dialog = doNotSell.getDialog().getWindow().getDecorView();
        com.alroto.handheld.ScreensReadWithBackendTest.assertCardReads(dialog);
        com.alroto.handheld.ScreensReadWithBackendTest.assertCardNotPage(dialog);
        com.alroto.handheld.ScreensReadWithBackendTest.assertHeadingFirst(dialog);
        com.alroto.handheld.ScreensReadWithBackendTest.assertReadsDown(dialog, R.id.dialog_title, R.id.dialog_text, R.id.check_donot_sell, R.id.dialog_close);
        assertFalse(doNotSell.donotSellCheck.isChecked());
        backend.Host.tap(doNotSell.donotSellCheck);
        backend.Host.tap(dialog.findViewById(R.id.dialog_close));
        assertFalse("the banner's advertising box follows Do Not Sell", banner.advertisingCheck.isChecked());
        assertTrue("nothing stored before Accept", AppConfig.CookiesCategory.Ads.accepted);
        return landing;
    }

    // Signed out where the configuration asks for CPRA, from Landing's More: the consent is stored
    // in the app's process context (AppUtil.appContext), which Robolectric keeps from the first test
    // of the JVM; the screens run in this test's Application.
    @Test
    @org.robolectric.annotation.Config(qualifiers = "w411dp-h2400dp")
    public void cookiePreferencesStoreRefusedAdsAndStopAdReporting() {
        com.google.gson.JsonObject served = backend.Backend.get().section("configuration");
        for (String flag : new String[] {"isGDPRenforced", "isCCPAEnabled", "displayCPRAbanner"})
            served.addProperty(flag, true);
        try {
            backend.Host host = new backend.Host();
            // the banner in Spanish, then in English, where the user goes on
            cpraBanner(host, R.id.welcome_common_language_esp);
            cpraBanner(host, R.id.welcome_common_language_eng);
            assertTrue("configuration read", config().ccpaEnabled && config().cpraBanner);
            // signed out with CCPA, the start-up read the categories' texts and consent from the replacement
            assertTrue(backend.Backend.get().received().toString(), backend.Backend.get().saw("POST /api/v1/cookies/ccpa/"));
            assertEquals("category text from the backend", "Shows offers that fit you.", AppConfig.CookiesCategory.Ads.description);
            assertTrue("CPRA banner due before any choice", PreferencesHelper.shouldShowGdprConsent(AppUtil.appContext));

            CookiePreferencesFragment prefs = openCookiePreferences(host);
            // its words stand 16 dp inside the screen's edges (they touched them)
            int[] at = new int[2];
            android.util.DisplayMetrics screen = prefs.getResources().getDisplayMetrics();
            for (int id : new int[] {R.id.cbx_essential, R.id.essential_description, R.id.cbx_performance, R.id.performance_description, R.id.cbx_advertising, R.id.advertising_description}) {
                View words = prefs.getView().findViewById(id);
                words.getLocationOnScreen(at);
                assertTrue(((TextView) words).getText() + " at " + at[0], at[0] >= 16 * screen.density && at[0] + words.getWidth() <= screen.widthPixels - 16 * screen.density);
            }
            assertTrue("ads accepted until the user chooses", prefs.adsCheckBox.isChecked());
            assertEquals("ad reporting (Facebook) sends while Ads is accepted", Boolean.TRUE,
                    BaseFacebookReporter.getInstance().sendEvent("fb_test_event"));

            backend.Host.tap(prefs.adsCheckBox);
            assertTrue("a change enables Save", prefs.doneButton.isEnabled());
            backend.Host.tap(prefs.doneButton);
            assertFalse(AppConfig.CookiesCategory.Ads.accepted);
            assertTrue(AppConfig.CookiesCategory.Performance.accepted);
            assertFalse("ads refusal stored", PreferenceManager.getDefaultSharedPreferences(AppUtil.appContext)
                    .getBoolean("Configuration.CookiesCategory.Ads", true));
            assertTrue("performance consent stored", PreferenceManager.getDefaultSharedPreferences(AppUtil.appContext)
                    .getBoolean("Configuration.CookiesCategory.Performance", false));
            assertFalse("banner not shown again after a choice", PreferencesHelper.shouldShowGdprConsent(AppUtil.appContext));
            assertFalse("screen stays on the refused choice", prefs.adsCheckBox.isChecked());
            assertNull("ad reporting (Facebook) sends nothing once Ads is refused",
                    BaseFacebookReporter.getInstance().sendEvent("fb_test_event"));

            // back on Legal, its Do Not Sell opens ticked (ads refused), reads down on the page, and unticked stores ads accepted
            host.current().onBackPressed();
            DoNotSellDialog doNotSell = openLegalRow(host, R.string.do_not_sell_my_info, DoNotSellDialog.class);
            assertTrue(doNotSell.donotSellCheck.isChecked());
            com.alroto.handheld.ScreensReadWithBackendTest.assertReadsDown(doNotSell.getView(), R.id.dialog_title, R.id.dialog_text, R.id.check_donot_sell);
            com.alroto.handheld.ScreensReadWithBackendTest.assertAllRead(doNotSell.getView(), null);
            backend.Host.tap(doNotSell.donotSellCheck);
            assertTrue(host.settle(() -> AppConfig.CookiesCategory.Ads.accepted && doNotSell.donotSellCheck.isEnabled(), 5000));
            assertTrue("ads consent stored", PreferenceManager.getDefaultSharedPreferences(AppUtil.appContext)
                    .getBoolean("Configuration.CookiesCategory.Ads", false));
        } finally {
            for (String flag : new String[] {"isGDPRenforced", "isCCPAEnabled", "displayCPRAbanner"})
                served.addProperty(flag, false);
            backend.Web.forgetDeviceConsent();
            com.alroto.handheld.BrowseWithBackendTest.forgetCatalogState();
        }
    }

    /** The consent the replacement keeps for the account: whether the category is accepted, or null. */
    private static Boolean stored(String email, String tag) {
        com.google.gson.JsonObject cookies = (com.google.gson.JsonObject) backend.Backend.get().accounts.get(email).data.get("cookies");
        return cookies == null ? null : cookies.getAsJsonObject(tag).get("accepted").getAsBoolean();
    }

    // Signed in where the configuration asks for a cookie decision (GDPR): Landing's banner shows
    // the categories the replacement serves, and its choice and a later one on the preferences
    // screen are sent (CookieRequest) and kept for the account.
    @Test
    public void signedInBannerAndPreferencesStoreTheAccountsConsent() {
        com.google.gson.JsonObject served = backend.Backend.get().section("configuration");
        served.addProperty("isGDPRenforced", true);
        served.getAsJsonObject("cookies").addProperty("acceptanceRequired", true);
        String email = "cookies-" + java.util.UUID.randomUUID() + "@example.com";
        backend.Backend.get().createAccount(email, "secret1");
        try {
            backend.Host host = new backend.Host();
            com.alroto.handheld.LandingActivity landing = com.alroto.handheld.PurchaseWithBackendTest.signIn(host, email, "secret1");
            assertTrue(host.describe(), host.settle(() -> find(landing.getSupportFragmentManager(), GdprFragment.class) != null, 10000));
            GdprFragment banner = find(landing.getSupportFragmentManager(), GdprFragment.class);
            com.alroto.handheld.ScreensReadWithBackendTest.assertAllRead(banner.getView(), null);
            // the categories show at once, none cut and none under Accept (the expanding scroller is the CPRA banner's)
            assertApart(banner.getView(), new ArrayList<>());
            assertEquals("category text from the backend", "Shows offers that fit you.", AppConfig.CookiesCategory.Ads.description);
            assertTrue(banner.advertisingCheck.isChecked());

            backend.Host.tap(banner.advertisingCheck);
            backend.Host.tap(banner.acceptButton);
            assertTrue(backend.Backend.get().received().toString(), host.settle(() -> Boolean.FALSE.equals(stored(email, "advertising"))
                    && find(landing.getSupportFragmentManager(), GdprFragment.class) == null, 10000));
            assertEquals(Boolean.TRUE, stored(email, "performance"));
            assertFalse(AppConfig.CookiesCategory.Ads.accepted);
            // the choice makes the app load its configuration again; the user opens the preferences after that
            assertTrue(host.describe(), host.settle(() -> !LoaderRegistry.getInstance().configurationLoader.isLoading(), 10000));

            CookiePreferencesFragment prefs = openCookiePreferences(host);
            assertFalse("the banner's refusal shown", prefs.adsCheckBox.isChecked());
            backend.Host.tap(prefs.adsCheckBox);
            backend.Host.tap(prefs.doneButton);
            // the app takes the choice in once the replacement's answer is back
            assertTrue(backend.Backend.get().received().toString(), host.settle(() -> Boolean.TRUE.equals(stored(email, "advertising"))
                    && AppConfig.CookiesCategory.Ads.accepted, 10000));
        } finally {
            served.addProperty("isGDPRenforced", false);
            served.getAsJsonObject("cookies").addProperty("acceptanceRequired", false);
            com.alroto.handheld.ProfileWithBackendTest.signOutAndForget();
        }
    }

    @Test
    public void refusalOnTheDeviceOutlivesTheServersStateUnlessTheSessionForcesIt() {
        AppConfig.CookiesCategory ads = AppConfig.CookiesCategory.Ads;
        AppConfig.CookiesCategory.setAccepted(ads, false, context);
        AppConfig.CookiesCategory.setAccepted(AppConfig.CookiesCategory.Essential, false, context);
        assertTrue("essential cookies cannot be refused", AppConfig.CookiesCategory.Essential.accepted);

        AppConfig.CookiesCategory.loadAccepted(ads, Boolean.TRUE, context, false);
        assertFalse("the user's stored refusal wins over the server's state", ads.accepted);

        AppConfig.CookiesCategory.loadAccepted(ads, Boolean.TRUE, context, true);
        assertTrue("a session update adopts the server's state", ads.accepted);
        assertTrue(PreferenceManager.getDefaultSharedPreferences(context).getBoolean(ads.preferenceKey(), false));
    }
}
