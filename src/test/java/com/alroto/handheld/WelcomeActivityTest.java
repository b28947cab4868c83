package com.alroto.handheld;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.TextView;

import com.alroto.android.starzcommon.StarzCommonNav;
import com.alroto.starzplay.android.R;

import app.activation.AuthManager;
import app.content.BaseModel;
import app.content.UserToken;
import app.imageloading.LocaleManager;
import app.language.LanguageCode;

import java.util.Locale;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Job 2, welcome before sign-in: Explore opens the landing hub, Start free trial and Log in open the
 * authentication flows 1 and 2 (the log-in prompt reads on the window background), the EN/ES toggle switches the app language, and a signed-in user is
 * passed on to Landing.
 */
@RunWith(RobolectricTestRunner.class)
public class WelcomeActivityTest {
    private final Locale systemLocale = Locale.getDefault();

    @After
    public void restore() {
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
        activity.findViewById(R.id.explore_btn).performClick();

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(LandingActivity.class.getName(), next.getComponent().getClassName());
        assertTrue("welcome finished", activity.isFinishing());
    }

    @Test
    public void startFreeTrialOpensSignUpFlow() {
        WelcomeActivity activity = start();
        activity.findViewById(R.id.free_trial_btn).performClick();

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
    private static double contrast(int a, int b) {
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

    @Test
    public void languageToggleSwitchesAppLanguage() {
        WelcomeActivity activity = start();

        activity.findViewById(R.id.welcome_common_language_esp).performClick();
        assertEquals("es", Locale.getDefault().getLanguage());
        assertSame(LanguageCode.SPANISH.languageTag, LocaleManager.instance.getSelectedLanguage().canonical());

        activity.findViewById(R.id.welcome_common_language_eng).performClick();
        assertEquals("en", Locale.getDefault().getLanguage());
        assertSame(LanguageCode.ENGLISH.languageTag, LocaleManager.instance.getSelectedLanguage().canonical());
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
