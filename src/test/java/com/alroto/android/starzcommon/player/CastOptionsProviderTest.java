/*
 * Checks the Cast wiring under Robolectric by reading the options provider class name from the
 * application's manifest meta-data and building that class reflectively. It then asks the provider
 * for its CastOptions and compares three values. The receiver id must match the one the
 * application object reports. Both the expanded controller and the notification's target must be
 * CastExpandedActivity.
 */
package com.alroto.android.starzcommon.player;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.alroto.android.starzcommon.StarzApp;
import com.alroto.handheld.CastExpandedActivity;
import com.google.android.gms.cast.framework.CastOptions;
import com.google.android.gms.cast.framework.OptionsProvider;
import com.google.android.gms.cast.framework.media.CastMediaOptions;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Job 17, host side: the Cast framework finds the options provider in the manifest meta-data and asks
 * it for the receiver app id and the activity its notification and mini controller open.
 */
@RunWith(RobolectricTestRunner.class)
public class CastOptionsProviderTest {
    @Test
    public void castFrameworkGetsReceiverIdAndExpandedController() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ApplicationInfo info = app.getPackageManager()
                .getApplicationInfo(app.getPackageName(), PackageManager.GET_META_DATA);
        String providerClass = info.metaData.getString("com.google.android.gms.cast.framework.OPTIONS_PROVIDER_CLASS_NAME");
        // The provider must have a no-argument constructor. A missing meta-data entry leaves
        // providerClass null, and Class.forName then throws instead of an assertion failing.
        OptionsProvider provider = (OptionsProvider) Class.forName(providerClass).getDeclaredConstructor().newInstance();

        CastOptions options = provider.getCastOptions(app);

        // The cast requires the test application to implement StarzApp.AppHooks; otherwise a
        // ClassCastException fails the test.
        assertEquals(((StarzApp.AppHooks) app).getCastAppId(), options.getReceiverApplicationId());
        CastMediaOptions media = options.getCastMediaOptions();
        assertEquals(CastExpandedActivity.class.getName(), media.getExpandedControllerActivityClassName());
        assertEquals(CastExpandedActivity.class.getName(), media.getNotificationOptions().getTargetActivityClassName());
    }
}
