package app.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.telephony.TelephonyManager;

import app.activation.LoaderRegistry;
import app.content.Content;
import app.imageloading.PreferencesHelper;

import com.alroto.android.starzcommon.operationhelper.OperationPlayback;
import com.alroto.android.starzcommon.operationhelper.OperationViewModel;
import com.alroto.android.starzcommon.util.AppUtil;
import com.alroto.handheld.AVideoPlayer;
import com.alroto.handheld.MiscActivity;
import com.alroto.handheld.ScreensReadWithBackendTest;
import com.alroto.handheld.StarzApplication;

import androidx.fragment.app.DialogFragment;
import androidx.lifecycle.ViewModelProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import types.ContentType;

/**
 * Job 16's Wi-Fi-only gate: a title played while the Wi-Fi-only setting is on and the device is
 * on cellular stops in OperationPlayback.prepareRequest at the Wi-Fi-only prompt, before the
 * playback request goes to the backend; the prompt's words read on its own card.
 * Job 18's download gates (battery above 20 %, free storage, tier choice) are not tested here:
 * every download entry point reaches them only after a backend answer (the detail page wires its
 * download button in refreshButtons, after the ContentRequest detail load; browse and episode
 * rows come from backend pages; DeleteThenDownloadOperation starts with DownloadFeasibilityRequest).
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadGatesTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private NetworkInfo savedNetwork;
    private int savedSimState;

    @Before
    public void startedSessionOnCellular() {
        StarzApplication.initSingleton();
        // The player exists only in a started session: without a loaded configuration AVideoPlayer
        // resets the app (AppUtil.resetApplicationState). No response is fed; only the session's
        // state is marked.
        LoaderRegistry.getInstance().configurationLoader.setLoaded(true);
        // AppUtil reads the network and the SIM through the process-wide AppUtil.appContext
        ConnectivityManager connectivity = (ConnectivityManager) AppUtil.appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        TelephonyManager telephony = (TelephonyManager) AppUtil.appContext.getSystemService(Context.TELEPHONY_SERVICE);
        savedNetwork = connectivity.getActiveNetworkInfo();
        savedSimState = telephony.getSimState();
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        shadowOf(telephony).setSimState(TelephonyManager.SIM_STATE_READY);
    }

    @After
    public void leaveNoState() {
        LoaderRegistry.getInstance().configurationLoader.setLoaded(false);
        shadowOf((ConnectivityManager) AppUtil.appContext.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(savedNetwork);
        shadowOf((TelephonyManager) AppUtil.appContext.getSystemService(Context.TELEPHONY_SERVICE)).setSimState(savedSimState);
        PreferencesHelper.getPrefs(AppUtil.appContext, null).edit().clear().commit();
    }

    @Test
    public void wifiOnlyOnCellularStopsPlaybackAtWifiOnlyPrompt() {
        PreferencesHelper.setWifiOnly(AppUtil.appContext, true);
        Content movie = new Content();
        movie.id = "4711";
        movie.contentType = ContentType.Movie;
        movie.title = "Some Title";

        // a play button hands the title to the app's playback hook, which starts the player
        Intent settings = new Intent(context, MiscActivity.class).putExtra(MiscActivity.EXTRA_FRAGMENT_ID, MiscActivity.SETTINGS);
        MiscActivity host = Robolectric.buildActivity(MiscActivity.class, settings).setup().get();
        ((StarzApplication) RuntimeEnvironment.getApplication()).startPlayback(host, "Settings", movie, null,
                false, false, false, false, false, 0, null);
        Intent started = shadowOf(host).getNextStartedActivityForResult().intent;
        assertEquals(AVideoPlayer.class.getName(), started.getComponent().getClassName());
        AVideoPlayer player = Robolectric.buildActivity(AVideoPlayer.class, started).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        DialogFragment prompt = (DialogFragment) player.getSupportFragmentManager().findFragmentByTag("Operation_PLAY_ERROR_CELLULAR");
        assertNotNull("Wi-Fi-only prompt shown", prompt);
        ScreensReadWithBackendTest.assertCardReads(prompt.getDialog().getWindow().getDecorView());
        OperationPlayback playback = new ViewModelProvider(player).get(OperationPlayback.class);
        OperationPlayback.PlaybackState state = (OperationPlayback.PlaybackState) playback.state;
        assertTrue("waiting on the prompt, no playback request sent",
                state.getState() == state.cellularErrorStarted || state.getState() == state.cellularErrorNeeded);
    }
}
