package com.alroto.handheld;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;

import androidx.fragment.app.DialogFragment;

import backend.Backend;
import backend.Host;

import com.alroto.starzplay.android.R;

import app.activation.AuthManager;
import app.dialogs.EthnioSurveyDialog;
import app.imageloading.PreferencesHelper;

import java.util.UUID;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Job 36 with the backend replacement: signed in, the Home tab chosen again after another tab asks
 * the survey service whether the partner property's survey runs; it does, so the survey dialog
 * shows, and its positive button opens the survey page in the browser.
 */
@RunWith(RobolectricTestRunner.class)
public class SurveyWithBackendTest {
    @After
    public void signOut() {
        forget();
        PreferencesHelper.getPrefs(RuntimeEnvironment.getApplication(), "com.alroto.mobile.listEthnioSurvey").edit().clear().commit();
    }

    /** Signs out and forgets the language chosen at the prompt, which the app keeps in its first context. */
    public static void forget() {
        AuthManager.clearSessionState();
        AuthManager.getInstance().currentTask = null;
        android.preference.PreferenceManager.getDefaultSharedPreferences(com.alroto.android.starzcommon.util.AppUtil.appContext)
                .edit().remove("com.lg.starz.locale.Language").commit();
    }

    /** From the launcher: Welcome's "Log in" with a new account of the replacement, Landing's Home shown. */
    public static LandingActivity signedInLanding(Host host) {
        String email = "user-" + UUID.randomUUID() + "@example.com";
        Backend.get().createAccount(email, "secret1");
        host.launch(SplashActivity.class, Host.launcherIntent(SplashActivity.class));
        assertTrue(host.describe(), host.settle(() -> host.reached(WelcomeActivity.class), 20000));
        Host.tapWords(host.current().findViewById(R.id.login_link), "LOG IN");
        assertTrue(host.describe(), host.settle(() -> host.reached(AuthenticationActivity.class)
                && host.current().findViewById(R.id.login_button) != null, 10000));
        Activity form = host.current();
        Host.type(form.findViewById(R.id.email_et), email);
        Host.type(form.findViewById(R.id.password_et), "secret1");
        Host.tap(form.findViewById(R.id.login_button));
        assertTrue(host.describe(), host.settle(() -> host.reached(LandingActivity.class), 20000));
        LandingActivity landing = (LandingActivity) host.current();
        // the device language prompt, when it comes
        host.settle(() -> !Host.dialogs(landing).isEmpty(), 3000);
        for (DialogFragment d : Host.dialogs(landing))
            if (d.getDialog().findViewById(R.id.done) != null)
                Host.tap(d.getDialog().findViewById(R.id.done));
        host.settle(null, 500);
        return landing;
    }

    @Test
    public void homeChosenAgainShowsTheActiveSurveyWhichOpensItsPage() {
        Backend backend = Backend.get();
        Host host = new Host();
        LandingActivity landing = signedInLanding(host);

        Host.tap(landing.findViewById(R.id.action_movies));
        host.settle(null, 500);
        Host.tap(landing.findViewById(R.id.action_home));
        assertTrue(host.describe(), host.settle(() -> Host.dialogs(landing).stream().anyMatch(d -> d instanceof EthnioSurveyDialog), 10000));
        assertTrue(backend.received().toString(), backend.saw("GET /is_active/survey1"));

        Dialog dialog = Host.dialogs(landing).stream().filter(d -> d instanceof EthnioSurveyDialog).findFirst().get().getDialog();
        ScreensReadWithBackendTest.assertReadsDown(dialog.getWindow().getDecorView(), R.id.dialog_title, R.id.dialog_subtitle, R.id.dialog_text, R.id.positiveButton, R.id.negativeButton);
        ScreensReadWithBackendTest.assertCardNotPage(dialog.getWindow().getDecorView());
        Host.tap(dialog.findViewById(R.id.positiveButton));
        host.settle(null, 500);
        assertEquals(host.outside.toString(), 1, host.outside.size());
        Intent browser = host.outside.get(0);
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://ethn.io/survey1", browser.getDataString());
    }
}
