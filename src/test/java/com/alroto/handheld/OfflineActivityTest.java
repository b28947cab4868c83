/*
 * Robolectric tests of the offline start. Before each test the active network info is cleared, so
 * the launcher's splash comes up without a network and attaches an offline dialog. One test picks
 * "view downloads", checks that the splash started the offline screen and finished, then builds
 * that screen from the captured intent. The other builds the offline screen directly, presses back
 * to bring up the dialog again, and checks that reconnecting restarts the splash. After each setup
 * or tap, the main looper is idled so that posted fragment work and clicks have run before
 * anything is looked up.
 */
package com.alroto.handheld;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import app.dialogs.OfflineDialog;

import com.alroto.handheld.ui.DownloadsFragment;
import com.alroto.starzplay.android.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Job 19, downloads offline: from the offline start (splash without network, offline dialog), the
 * "view downloads" choice opens the offline downloads screen with the downloads list.
 */
@RunWith(RobolectricTestRunner.class)
public class OfflineActivityTest {
    private Application app;

    @Before
    public void noNetwork() {
        new backend.Host();
        app = RuntimeEnvironment.getApplication();
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network is what the app reads as offline; it is set before any activity is
        // built so that the splash sees it on its first check.
        shadowOf(connectivity).setActiveNetworkInfo(null);
    }

    /**
     * Returns the first attached OfflineDialog among the activity's support fragments, or null
     * when none is attached, which the tests assert against.
     */
    private static OfflineDialog offlineDialog(FragmentActivity activity) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof OfflineDialog) {
                return (OfflineDialog) fragment;
            }
        }
        return null;
    }

    /** Taps a dialog button; the dialog delivers clicks after a short debounce on the main looper. */
    private static void tap(View button) {
        backend.Host.tap(button);
        // Advancing the looper's clock by a second runs the delayed click; without it, the checks
        // after a tap would run before its handler.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
    }

    @Test
    public void stayOfflineOpensDownloadsList() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(app, SplashActivity.class);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launcher).setup().get();
        // The dialog is added by posted work after setup, so the queue is drained before the
        // fragment lookup.
        shadowOf(Looper.getMainLooper()).idle();
        OfflineDialog dialog = offlineDialog(splash);
        assertNotNull("offline dialog shown", dialog);

        tap(dialog.viewDownloadsButton);

        // Robolectric only records the start request; the next screen is built by hand below.
        Intent started = shadowOf(splash).getNextStartedActivity();
        assertNotNull("downloads screen started", started);
        assertEquals(OfflineActivity.class.getName(), started.getComponent().getClassName());
        assertTrue("splash leaves", splash.isFinishing());
        assertTrue("app in offline mode", SplashActivity.isOfflineMode());

        // Building from the captured intent gives the offline screen whatever extras the splash
        // put in it.
        OfflineActivity offline = Robolectric.buildActivity(OfflineActivity.class, started).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        Fragment list = offline.getSupportFragmentManager().findFragmentById(R.id.item_container);
        assertTrue("downloads list shown, was " + list, list instanceof DownloadsFragment);
        assertEquals("nothing downloaded: empty view", View.VISIBLE,
                ((DownloadsFragment) list).emptyView.getVisibility());
    }

    @Test
    public void backOnOfflineScreenAsksAgainAndRetryRestartsSplash() {
        OfflineActivity offline = Robolectric.buildActivity(OfflineActivity.class,
                new Intent(app, OfflineActivity.class)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        // Back here keeps the screen open (checked below) and shows the offline dialog instead.
        offline.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        OfflineDialog dialog = offlineDialog(offline);
        assertNotNull("back asks to stay offline or retry", dialog);
        ScreensReadWithBackendTest.assertCardReads(dialog.getDialog().getWindow().getDecorView());
        ScreensReadWithBackendTest.assertCardNotPage(dialog.getDialog().getWindow().getDecorView());
        assertTrue("screen stays", !offline.isFinishing());

        tap(dialog.reconnectButton);

        Intent started = shadowOf(app).getNextStartedActivity();
        assertNotNull("retry starts the splash", started);
        assertEquals(SplashActivity.class.getName(), started.getComponent().getClassName());
    }
}
