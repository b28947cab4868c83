package com.alroto.handheld;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.dialogs.OfflineDialog;

import com.alroto.starzplay.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Job 1, launch: the launcher activity, started with the manifest's Application on a device with no
 * network, opens the offline dialog, whose view-downloads and reconnect buttons show their words and
 * whose words read on its own card.
 */
@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {
    @Test
    public void launchWithoutNetworkOpensOfflineDialog() {
        Context context = RuntimeEnvironment.getApplication();
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(null);
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(context, SplashActivity.class);

        SplashActivity activity = Robolectric.buildActivity(SplashActivity.class, launcher).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        OfflineDialog dialog = null;
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof OfflineDialog) dialog = (OfflineDialog) fragment;
        }
        assertTrue("offline dialog shown", dialog != null);

        // its two choices show their words
        View content = dialog.getDialog().getWindow().getDecorView();
        assertEquals(context.getString(R.string.view_downloads), ((TextView) content.findViewById(R.id.btn_view_downloads)).getText().toString());
        assertEquals(context.getString(R.string.reconnect), ((TextView) content.findViewById(R.id.btn_reconnect)).getText().toString());
        // its words read on its own card, not on the splash screen behind its transparent window
        ScreensReadWithBackendTest.assertCardReads(content);
        ScreensReadWithBackendTest.assertCardNotPage(content);
    }
}
