package app.imageloading;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.fragment.app.FragmentActivity;

import com.google.android.play.core.appupdate.testing.FakeAppUpdateManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Job 35, in-app update: LandingActivity's AppUpdateViewModel asks Play for the update state, starts
 * Play's update flow when an update is available, reports the finished download to its screen and
 * installs it on request. Play is Play Core's own FakeAppUpdateManager, handed in through the
 * model's updateManager field (the install listener registered as the model registers it on the
 * manager it creates itself).
 */
@RunWith(RobolectricTestRunner.class)
public class AppUpdateViewModelTest {

    /** The screen side of the model, as LandingActivity implements it. */
    public static class Host extends FragmentActivity implements AppUpdateViewModel.Listener {
        final List<String> calls = new ArrayList<>();
        boolean safe = true;

        @Override public boolean isSafe() { return safe; }
        @Override public void onInstallDownloadDone(boolean downloaded) { calls.add("done"); }
        @Override public void onInstallDownloadProgress(float progress, boolean downloaded) { calls.add("progress"); }
        @Override public void onResultNeedUpgrade(boolean needUpgrade, Exception error) { calls.add("needUpgrade=" + needUpgrade + (error == null ? "" : " " + error)); }
        @Override public int getUpdateRequestCode() { return 15; }
    }

    private final FakeAppUpdateManager play = new FakeAppUpdateManager(RuntimeEnvironment.getApplication());

    private AppUpdateViewModel model(Host host) {
        AppUpdateViewModel model = new AppUpdateViewModel();
        model.updateManager = play;
        play.registerListener(model.installStateListener);
        model.setListener(host);
        return model;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void availableUpdateRunsPlayFlowAndInstallsWhenDownloaded() {
        Host host = Robolectric.buildActivity(Host.class).setup().get();
        play.setUpdateAvailable(2);
        AppUpdateViewModel model = model(host);

        model.checkUpdateAvailable(host);
        idle();
        assertTrue("Play's update dialog shown", play.isConfirmationDialogVisible());
        assertEquals("[needUpgrade=true]", host.calls.toString());

        // the user leaves the screen while Play downloads; the finished download waits for it
        host.safe = false;
        play.userAcceptsUpdate();
        play.downloadStarts();
        play.downloadCompletes();
        idle();
        assertEquals("[needUpgrade=true]", host.calls.toString());
        host.safe = true;
        model.setListener(host);
        assertEquals("[needUpgrade=true, done]", host.calls.toString());

        model.complete();
        assertTrue("Play installs the update", play.isInstallSplashScreenVisible());

        model.onCleared();
        assertNull(model.listener);
    }

    @Test
    public void noUpdateLetsTheScreenGoOn() {
        Host host = Robolectric.buildActivity(Host.class).setup().get();
        play.setUpdateNotAvailable();
        AppUpdateViewModel model = model(host);

        model.checkUpdateAvailable(host);
        idle();
        model.checkUpdateAvailable(host);
        idle();

        assertFalse(play.isConfirmationDialogVisible());
        assertEquals("asked Play once", "[needUpgrade=false]", host.calls.toString());
        assertFalse(model.isUpdateComplete());
    }
}
