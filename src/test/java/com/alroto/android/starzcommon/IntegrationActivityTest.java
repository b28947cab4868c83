package com.alroto.android.starzcommon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;

import com.alroto.android.starzcommon.IntegrationActivity.DeepLinkData;
import com.alroto.android.starzcommon.IntegrationActivity.NavigationTarget;
import com.alroto.handheld.SplashActivity;
import com.alroto.starzplay.android.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Job 30, open the app from a link: a VIEW intent, resolved through the manifest's filters, reaches
 * the deep-link entry activity, which parses it and hands it to the Application's handleDeepLink.
 * With the app not running (the entry activity is the task root) the link waits in
 * pendingDeepLink and the splash screen starts.
 */
@RunWith(RobolectricTestRunner.class)
public class IntegrationActivityTest {
    @After
    public void clearPendingLink() {
        IntegrationActivity.pendingDeepLink = null;
        IntegrationActivity.pendingIntegration = null;
        IntegrationActivity.pendingRequest = null;
        IntegrationActivity.lastDeepLink = null;
    }

    /** Resolves the link as the system would and runs the entry activity it resolves to. */
    private static Intent open(String link) {
        Application app = RuntimeEnvironment.getApplication();
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(link)).addCategory(Intent.CATEGORY_BROWSABLE);
        ResolveInfo resolved = app.getPackageManager().resolveActivity(view, 0);
        assertNotNull("manifest filter takes " + link, resolved);
        assertEquals(IntegrationActivity.class.getName(), resolved.activityInfo.name);

        IntegrationActivity activity = Robolectric.buildActivity(IntegrationActivity.class, view).create().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("entry activity finishes at once", activity.isFinishing());
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void downloadsLinkStartsSplashWithDownloadsPending() {
        Application app = RuntimeEnvironment.getApplication();
        String link = app.getString(R.string.app_name_scheme) + "://" + app.getString(R.string.deeplink_downloads);

        Intent started = open(link);

        assertNotNull("an activity is started", started);
        assertEquals(SplashActivity.class.getName(), started.getComponent().getClassName());
        DeepLinkData pending = IntegrationActivity.pendingDeepLink;
        assertNotNull("link kept until start-up is done", pending);
        assertEquals(NavigationTarget.DOWNLOADS, pending.target);
        assertEquals(NavigationTarget.DOWNLOADS, pending.action);
    }

    @Test
    public void playAppLinkStartsSplashWithAutoPlayDetailPending() {
        Application app = RuntimeEnvironment.getApplication();
        // the form TV channel programs, Watch-Next and Cast use: https://<host>/<country>/en/play/<id>
        String link = "https://" + app.getString(R.string.app_name_com) + "/us/en/play/12345?utm_source=tv";

        Intent started = open(link);

        assertEquals(SplashActivity.class.getName(), started.getComponent().getClassName());
        DeepLinkData pending = IntegrationActivity.pendingDeepLink;
        assertNotNull(pending);
        assertEquals(NavigationTarget.DETAIL, pending.target);
        assertEquals("12345", pending.id);
        assertTrue("play links play at once", pending.autoPlay);
        assertEquals("tv", pending.campaign.source);
    }

    @Test
    public void unknownLinkOpensSplashWithoutPendingLink() {
        Application app = RuntimeEnvironment.getApplication();

        Intent started = open(app.getString(R.string.app_name_scheme) + "://no-such-screen");

        assertEquals(SplashActivity.class.getName(), started.getComponent().getClassName());
        assertNull("nothing to route later", IntegrationActivity.pendingDeepLink);
    }
}
