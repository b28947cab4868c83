/*
 * Customizes Leanplum push notifications by setting the small icon and adding up to three action
 * buttons. Each button's label and URL come from the push bundle. Tapping a button opens
 * IntegrationActivity with a VIEW intent carrying the URL as its data.
 */
package com.alroto.handheld;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;

import com.leanplum.LeanplumPushNotificationCustomizer;
import com.alroto.android.starzcommon.IntegrationActivity;
import com.alroto.starzplay.android.R;

import java.util.Objects;

public final class PushNotificationCustomizer implements LeanplumPushNotificationCustomizer {
    public final StarzApplication application;

    public PushNotificationCustomizer(StarzApplication starzApplication) {
        this.application = starzApplication;
    }

    /**
     * This framework Notification.Builder overload does nothing; all customization happens in the
     * NotificationCompat.Builder overload.
     */
    @Override
    public final void customize(Notification.Builder builder, Bundle bundle, Notification.Style style) {
    }

    /**
     * Only this NotificationCompat overload adds the icon and the actions.
     */
    @Override
    public final void customize(NotificationCompat.Builder builder, Bundle bundle) {
        StarzApplication starzApplication = this.application;
        String instanceId = starzApplication.instanceId;
        Objects.toString(bundle);
        builder.setSmallIcon(R.drawable.ic_notification_small);
        // The loop runs for slots 1 to 3 inclusive; for i = 2 it reads "action2Label" and
        // "action2Url".
        for (int i = 1; i <= 3; i++) {
            String labelKey = "action" + i + "Label";
            String urlKey = "action" + i + "Url";
            String label = bundle.getString(labelKey);
            String url = bundle.getString(urlKey);
            NotificationCompat.Action action = null;
            // A slot is skipped when either its label or its URL is empty or absent, and the
            // remaining slots are still checked.
            if (!(TextUtils.isEmpty(label) || TextUtils.isEmpty(url))) {
                Context applicationContext = starzApplication.getApplicationContext();
                Intent intent = new Intent(applicationContext, IntegrationActivity.class);
                intent.setAction("android.intent.action.VIEW");
                // The new task flag is needed because the activity starts
                // from a non-activity context.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setData(Uri.parse(url));
                // Every action uses request code 0. Android matches PendingIntents by the intent's
                // action, data and class, so actions with different URLs stay distinct.
                // FLAG_IMMUTABLE keeps the intent from being changed by whoever fires it.
                action = new NotificationCompat.Action(R.drawable.blank_fake_icon, label, PendingIntent.getActivity(starzApplication.getBaseContext(), 0, intent, PendingIntent.FLAG_IMMUTABLE));
            }
            if (action != null) {
                builder.addAction(action);
            }
        }
    }
}
