/*
 * Robolectric tests that deliver a Leanplum-shaped FCM data message to FirebasePushService and
 * then inspect what the shadowed NotificationManager holds. leanplumPush builds the payload,
 * receive creates the service through Robolectric's lifecycle, calls onMessageReceived and drains
 * the main looper, and notifications returns the manager both tests read. One test checks the
 * posted notification's action buttons and the intent behind the first; the other first stores the
 * push preference as false and expects nothing posted.
 */
package com.alroto.handheld.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.alroto.android.starzcommon.IntegrationActivity;
import com.google.firebase.messaging.RemoteMessage;
import com.alroto.starzplay.android.R;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Job 32, push notifications: an FCM message carrying a Leanplum push reaches FirebasePushService,
 * which posts the notification (with the action buttons PushNotificationCustomizer adds) only while
 * the user's push setting is on.
 */
@RunWith(RobolectricTestRunner.class)
public class FirebasePushServiceTest {
    /**
     * Default shared-preferences key the second test sets to false; the first test leaves it
     * unset.
     */
    private static final String PUSH_SETTING = "com.alroto.mobile.settings.push.notifications";

    private static RemoteMessage leanplumPush() {
        Map<String, String> data = new HashMap<>();
        data.put("lp_version", "1");
        data.put("lp_message", "New episodes are in");
        data.put("lp_occurrence_id", "42");
        // the channel a Leanplum campaign names: the one the app creates at start
        String channel = RuntimeEnvironment.getApplication().getString(R.string.leanplum_channel_id);
        // The channel id is concatenated into the JSON unescaped, so it must contain no quotes or
        // backslashes.
        data.put("lp_channel", "{\"id\":\"" + channel + "\",\"name\":\"Notifications\",\"importance\":3}");
        data.put("action1Label", "Watch");
        data.put("action1Url", "starz://play/123");
        data.put("action2Label", "My List");
        data.put("action2Url", "starz://mylist");
        data.put("action3Label", "Later");
        data.put("action3Url", "starz://later");
        return new RemoteMessage.Builder("sender@fcm.googleapis.com").setData(data).build();
    }

    private static NotificationManager notifications() {
        return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private static void receive(RemoteMessage message) {
        FirebasePushService service = Robolectric.buildService(FirebasePushService.class).create().get();
        service.onMessageReceived(message);
        // Runs any work the service posted to the main thread, so notifications exist before the
        // assertions read them.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void leanplumPushPostsNotificationWithActionButtons() {
        receive(leanplumPush());

        assertEquals(1, shadowOf(notifications()).getAllNotifications().size());
        Notification posted = shadowOf(notifications()).getAllNotifications().get(0);
        assertEquals(3, posted.actions.length);
        assertEquals("Watch", posted.actions[0].title.toString());
        // The shadow recovers the Intent the PendingIntent was built from, so its target class,
        // action and data can be compared.
        Intent opened = shadowOf(posted.actions[0].actionIntent).getSavedIntent();
        assertEquals(IntegrationActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("starz://play/123", opened.getDataString());
    }

    @Test
    public void pushSettingOffShowsNothing() {
        // commit writes synchronously, so the setting is in place before the message arrives.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .edit().putBoolean(PUSH_SETTING, false).commit();

        receive(leanplumPush());

        assertTrue(shadowOf(notifications()).getAllNotifications().isEmpty());
    }
}
