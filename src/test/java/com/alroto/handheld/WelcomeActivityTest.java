package com.alroto.handheld;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.LocaleList;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import backend.Backend;
import backend.Host;

import com.alroto.android.starzcommon.StarzCommonNav;
import com.alroto.starzplay.android.R;

import app.activation.AuthManager;
import app.dialogs.LanguageSelectorDialog;
import app.content.BaseModel;
import app.content.UserToken;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Job 2, welcome before sign-in: Explore opens the landing hub, Start free trial and Log in open the
 * authentication flows 1 and 2 (the log-in prompt reads on the window background), the EN/ES toggle
 * and the app language setting switch the words the app shows (in Spanish, Landing's banner shows
 * each action whole), Landing's language prompt keeps the language chosen with Done, and a
 * signed-in user is passed on to Landing.
 */
@RunWith(RobolectricTestRunner.class)
public class WelcomeActivityTest {
    private final Locale systemLocale = Locale.getDefault();
    private final LocaleList systemLocales = LocaleList.getDefault();

    @After
    public void restore() {
        // choosing a language changes the process-wide locales (LocaleManager.setLanguage/wrapContext)
        LocaleList.setDefault(systemLocales);
        Locale.setDefault(systemLocale);
        AuthManager.clearSessionState();
    }

    private WelcomeActivity start() {
        WelcomeActivity activity = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static void assertAuthFlow(WelcomeActivity activity, int mode) {
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(AuthenticationActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(mode, next.getIntExtra(StarzCommonNav.EXTRA_MODE, -1));
    }

    @Test
    public void exploreOpensLanding() {
        WelcomeActivity activity = start();
        Host.tap(activity.findViewById(R.id.explore_btn));

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(LandingActivity.class.getName(), next.getComponent().getClassName());
        assertTrue("welcome finished", activity.isFinishing());
    }

    @Test
    public void startFreeTrialOpensSignUpFlow() {
        WelcomeActivity activity = start();
        Host.tap(activity.findViewById(R.id.free_trial_btn));

        assertAuthFlow(activity, 1);
    }

    @Test
    public void logInLinkOpensLoginFlow() {
        WelcomeActivity activity = start();
        TextView prompt = activity.findViewById(R.id.login_link);
        Spanned text = (Spanned) prompt.getText();
        ClickableSpan[] links = text.getSpans(0, text.length(), ClickableSpan.class);
        assertEquals("one log-in link", 1, links.length);
        links[0].onClick(prompt);

        assertAuthFlow(activity, 2);
    }

    @Test
    public void logInPromptReadsOnWindowBackground() {
        WelcomeActivity activity = start();
        TypedArray theme = activity.obtainStyledAttributes(new int[]{android.R.attr.windowBackground});
        int background = ((ColorDrawable) theme.getDrawable(0)).getColor();
        theme.recycle();
        int text = ((TextView) activity.findViewById(R.id.login_link)).getCurrentTextColor();

        assertTrue("prompt contrast", contrast(text, background) >= 4.5);
    }

    /** WCAG contrast ratio of two opaque colours. */
    static double contrast(int a, int b) {
        double la = luminance(a), lb = luminance(b);
        return (Math.max(la, lb) + 0.05) / (Math.min(la, lb) + 0.05);
    }

    private static double luminance(int color) {
        double sum = 0;
        double[] weight = {0.2126, 0.7152, 0.0722};
        int[] channel = {Color.red(color), Color.green(color), Color.blue(color)};
        for (int i = 0; i < 3; i++) {
            double c = channel[i] / 255.0;
            sum += weight[i] * (c <= 0.03928 ? c / 12.92 : Math.pow((c + 0.055) / 1.055, 2.4));
        }
        return sum;
    }

    /**
     * The screen's own top bar: no platform action bar, the bar at the top of the
     * screen with the content view (if given) under it, the title it sets (null: none) whole and read, and
     * its back and close shown as it sets them.
     */
    static void assertTopBar(Activity screen, String title, boolean back, boolean close, View content) {
        // the screen laid out and drawn, as a user sees it
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
        View bar = screen.findViewById(R.id.main_toolbar);
        assertTrue("the top bar", bar.isShown() && ((androidx.appcompat.app.AppCompatActivity) screen).getSupportActionBar() == null);
        int[] top = new int[2], at = new int[2], under = new int[2];
        screen.findViewById(android.R.id.content).getLocationInWindow(top);
        bar.getLocationInWindow(at);
        if (content != null)
            content.getLocationInWindow(under);
        assertTrue("the bar at the top, the content under it", at[1] == top[1] && (content == null || under[1] >= at[1] + bar.getHeight()));
        // its band spans the bar from the screen's edge
        View band = screen.findViewById(R.id.toolbar_background);
        assertTrue("the band", band.getWidth() == bar.getWidth() && band.getHeight() > 0);
        TextView words = screen.findViewById(R.id.toolbar_title);
        assertEquals(title, words.isShown() ? words.getText().toString() : null);
        if (title != null) {
            ScreensReadWithBackendTest.assertWhole(words);
            ScreensReadWithBackendTest.assertAllRead(words, null);
        }
        assertEquals("back", back, screen.findViewById(R.id.toolbar_back_button).isShown());
        assertEquals("close", close, screen.findViewById(R.id.toolbar_close).isShown());
    }

    /**
     * From the launcher: ES on Welcome starts the app again in Spanish, and EN in English; in
     * Spanish, Welcome, its sign-in form (each of its words whole), Landing and Settings show the
     * app's words in Spanish, and English chosen in the app language setting (More, Settings,
     * Application settings, language) starts the app again in English.
     */
    @Test
    public void languageToggleAndSettingSwitchTheAppsWords() {
        Backend backend = Backend.get();
        Host host = new Host();
        host.launch(SplashActivity.class, Host.launcherIntent(SplashActivity.class));
        assertTrue(host.describe(), host.settle(() -> host.reached(WelcomeActivity.class), 20000));

        backend.clearReceived();
        restartsIn(host, host.current().findViewById(R.id.welcome_common_language_esp), "es",
                "Comenzar prueba gratis", "Explorar", "¿Ya tienes una cuenta?  INICIAR SESIÓN");
        assertTopBar(host.current(), "TE DAMOS LA BIENVENIDA A HANDHELD", true, false, host.current().findViewById(R.id.welcome_common_language_container));
        // Welcome's Spanish option is the configuration's Spanish
        assertTrue(backend.received().toString(), host.settle(() -> backend.saw("GET /api/v1/ott/provider/google/com.alroto.starzplay.android?language=es"), 10000));
        // Welcome's log-in: the sign-in form's own words read in Spanish, each whole on its line in the screen
        Host.tapWords(host.current().findViewById(R.id.login_link), "INICIAR SESIÓN");
        assertTrue(host.describe(), host.settle(() -> host.reached(AuthenticationActivity.class)
                && host.current().findViewById(R.id.login_button) != null, 10000));
        View form = host.current().getWindow().getDecorView();
        assertWhole(form.findViewById(R.id.login_button), "Iniciar sesión");
        for (String words : new String[] {"¿Olvidaste tu contraseña?", "Iniciar sesión con un proveedor", "Iniciar sesión con Google", "Iniciar sesión con Apple"})
            assertWhole(ArtistDetailWithBackendTest.withText(form, words), words);
        // the form's bar: the logo and back, which leaves for Welcome
        assertTopBar(host.current(), null, true, false, form.findViewById(R.id.fragment_container));
        assertTrue("the logo", form.findViewById(R.id.toolbar_logo).isShown());
        Host.tap(form.findViewById(R.id.toolbar_back_button));
        assertTrue(host.describe(), host.settle(() -> host.reached(WelcomeActivity.class), 10000));
        restartsIn(host, host.current().findViewById(R.id.welcome_common_language_eng), "en",
                "Start Free Trial", "Browse", "Already have an account?  LOG IN");
        assertTopBar(host.current(), "WELCOME TO HANDHELD", true, false, host.current().findViewById(R.id.welcome_common_language_container));
        restartsIn(host, host.current().findViewById(R.id.welcome_common_language_esp), "es", "Comenzar prueba gratis");

        Host.tap(host.current().findViewById(R.id.explore_btn));
        assertTrue(host.describe(), host.settle(() -> host.reached(LandingActivity.class), 20000));
        assertShows(host, "es", "Inicio");
        // the home banner's actions in Spanish, each whole on the phone ("Información" was cut)
        View rows = host.current().findViewById(R.id.rowList);
        assertTrue(host.describe(), host.settle(() -> Host.visibleTexts(rows).contains("Información"), 15000));
        ScreensReadWithBackendTest.assertBannerActionsWhole(rows);
        Host.tap(host.current().findViewById(R.id.action_more));
        assertTrue(host.describe(), host.settle(() -> rowWith(host, "Configuración") != null, 5000));
        assertShows(host, "es", "Preguntas frecuentes", "Términos de uso");
        Host.tap(rowWith(host, "Configuración"));
        assertTrue(host.describe(), host.settle(() -> host.reached(MiscActivity.class) && rowWith(host, "Configuración de la app") != null, 20000));
        assertShows(host, "es", "Centro de ayuda", "Información legal");
        Host.tap(rowWith(host, "Configuración de la app"));
        assertTrue(host.describe(), host.settle(() -> host.current().findViewById(R.id.preferred_app_lang_btn) != null, 5000));
        assertShows(host, "es", "Reproducción automática", "Idioma de la app");
        assertEquals("Español", ((TextView) host.current().findViewById(R.id.preferred_app_lang_desc_tv)).getText().toString());
        Host.tap(host.current().findViewById(R.id.preferred_app_lang_btn));
        assertTrue(host.describe(), host.settle(() -> host.current().findViewById(R.id.rgb_languages) != null, 5000));
        assertShows(host, "es", "Idioma preferido");
        assertTrue("Spanish checked", ((RadioButton) language(host, "Español")).isChecked());

        backend.clearReceived();
        // the button reads the configuration's description of the language (its name), the tag stays the one the app puts in links
        restartsIn(host, language(host, "English"), "en", "Start Free Trial", "Browse");
        assertTrue(backend.received().toString(), host.settle(() -> backend.saw("GET /api/v1/ott/provider/google/com.alroto.starzplay.android?language=en"), 10000));
    }

    /** From the launcher, Welcome's language button (EN or ES): the app starts again on a new Welcome in that language. */
    public static void chooseLanguage(Host host, int button) {
        host.launch(SplashActivity.class, Host.launcherIntent(SplashActivity.class));
        assertTrue(host.describe(), host.settle(() -> host.reached(WelcomeActivity.class), 20000));
        android.app.Activity welcome = host.current();
        Host.tap(welcome.findViewById(button));
        assertTrue(host.describe(), host.settle(() -> host.reached(WelcomeActivity.class) && host.current() != welcome, 20000));
    }

    /** Taps the view, and the app starts again on a new Welcome showing these words in this language. */
    private static void restartsIn(Host host, View view, String language, String... words) {
        Activity before = host.current();
        Host.tap(view);
        assertTrue(host.describe(), host.settle(() -> host.reached(WelcomeActivity.class) && host.current() != before, 20000));
        assertShows(host, language, words);
    }

    /** The screen in front is drawn in this language and shows these words. */
    private static void assertShows(Host host, String language, String... words) {
        Activity shown = host.current();
        assertEquals(language, shown.getResources().getConfiguration().getLocales().get(0).getLanguage());
        List<String> texts = Host.visibleTexts(shown.getWindow().getDecorView());
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList(words)));
    }

    /** A text of the screen showing these words, whole on one line and, scrolled to, inside the screen. */
    private static void assertWhole(View view, String words) {
        assertTrue(words + " not shown", view instanceof TextView && words.equals(((TextView) view).getText().toString()));
        Host.scrollTo(view);
        TextView text = (TextView) view;
        Rect shown = new Rect();
        assertTrue(words + " cut", text.getGlobalVisibleRect(shown) && shown.width() == text.getWidth() && shown.height() == text.getHeight()
                && text.getLayout().getLineCount() == 1 && text.getLayout().getEllipsisCount(0) == 0);
    }

    /** The row of the screen's settings list that shows this text, or null. */
    private static View rowWith(Host host, String text) {
        ListView list = host.current().findViewById(R.id.main_settings_list);
        for (int i = 0; list != null && i < list.getChildCount(); i++)
            if (Host.visibleTexts(list.getChildAt(i)).contains(text))
                return list.getChildAt(i);
        return null;
    }

    /** The language setting's button of the language with this name. */
    private static View language(Host host, String name) {
        ViewGroup group = host.current().findViewById(R.id.rgb_languages);
        for (int i = 0; i < group.getChildCount(); i++)
            if (group.getChildAt(i) instanceof TextView && name.equals(((TextView) group.getChildAt(i)).getText().toString()))
                return group.getChildAt(i);
        throw new AssertionError(name + " not offered: " + Host.visibleTexts(group));
    }

    /**
     * From the launcher, Browse: Landing asks for the language until one is kept; close keeps
     * none, Done keeps the checked one and the next start asks no more.
     */
    @Test
    public void languagePromptIsAskedUntilDoneKeepsTheLanguage() {
        DialogFragment asked = prompt(new Host());
        // its words on its card, the languages (the activity's light theme) on their light band
        ScreensReadWithBackendTest.assertCardReads(asked.getDialog().getWindow().getDecorView());
        // a card at the top of the window, which fills the screen: Landing shows under it
        View card = asked.getDialog().findViewById(R.id.dialog_root);
        assertTrue(card.getBottom() + " of " + card.getRootView().getHeight(), card.getBottom() < card.getRootView().getHeight());
        ScreensReadWithBackendTest.assertReadsDown(asked.getDialog().getWindow().getDecorView(), R.id.dialog_title, R.id.dialog_text, R.id.subtitle, R.id.rgb_languages, R.id.close, R.id.done);
        ViewGroup languages = asked.getDialog().findViewById(R.id.rgb_languages);
        assertTrue(contrast(((TextView) languages.getChildAt(0)).getCurrentTextColor(), ((ColorDrawable) languages.getBackground()).getColor()) >= 4.5);
        Host.tap(asked.getDialog().findViewById(R.id.close));
        Host.tap(prompt(new Host()).getDialog().findViewById(R.id.done));
        assertNull("not asked again", prompt(new Host()));
    }

    /** A fresh start from the launcher, Welcome's Browse: Landing's language prompt, or null. */
    private static DialogFragment prompt(Host host) {
        host.launch(SplashActivity.class, Host.launcherIntent(SplashActivity.class));
        assertTrue(host.describe(), host.settle(() -> host.reached(WelcomeActivity.class), 20000));
        Host.tap(host.current().findViewById(R.id.explore_btn));
        assertTrue(host.describe(), host.settle(() -> host.reached(LandingActivity.class), 20000));
        host.settle(null, 1000);
        for (DialogFragment d : Host.dialogs(host.current()))
            if (d instanceof LanguageSelectorDialog)
                return d;
        return null;
    }

    @Test
    public void signedInUserIsPassedToLanding() {
        UserToken token = BaseModel.getOrCreate(RuntimeEnvironment.getApplication(), UserToken.class, null, true);
        token.sessionToken = "session-1";

        WelcomeActivity activity = start();

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(LandingActivity.class.getName(), next.getComponent().getClassName());
        assertTrue("welcome finished", activity.isFinishing());
    }
}
