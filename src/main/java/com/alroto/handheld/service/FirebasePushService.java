/*
 * Filters incoming push messages before the Leanplum base service handles them. A message without
 * an "lp_version" data key is dropped. Any other message is passed to the base handler only when
 * the push-notifications preference is on, and that preference counts as on when it was never set.
 */
package com.alroto.handheld.service;

import com.google.firebase.messaging.RemoteMessage;
import com.leanplum.LeanplumPushFirebaseMessagingService;

import java.util.Map;

import app.imageloading.PreferencesHelper;

public class FirebasePushService extends LeanplumPushFirebaseMessagingService {
    public FirebasePushService() {

    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Map<String, String> j = remoteMessage.getData();
        if (!j.containsKey("lp_version")) {
            return;
        }

        boolean isEnabled = PreferencesHelper.getBoolean2(getApplicationContext(), "com.alroto.mobile.settings.push.notifications", true);
        j.toString();
        if (isEnabled) {
            super.onMessageReceived(remoteMessage);
        }
    }

    @Override
    public void onNewToken(final String token) {
        super.onNewToken(token);
    }

}
