/*
 * Builds the Cast framework configuration from hooks on the application object, and returns null
 * when that object does not implement AppHooks. Notification options, media options and launch
 * options are assembled first, and the receiver application id is picked from the hooks. All of
 * them then go into one CastOptions builder. The nested picker chooses which metadata image the
 * Cast UI shows.
 */
package com.alroto.android.starzcommon.player;

import android.app.Application;
import android.content.Context;

import com.google.android.gms.cast.LaunchOptions;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.framework.CastOptions;
import com.google.android.gms.cast.framework.OptionsProvider;
import com.google.android.gms.cast.framework.SessionProvider;
import com.google.android.gms.cast.framework.media.CastMediaOptions;
import com.google.android.gms.cast.framework.media.ImagePicker;
import com.google.android.gms.cast.framework.media.NotificationOptions;
import com.google.android.gms.common.images.WebImage;

import com.alroto.android.starzcommon.StarzApp.AppHooks;
import com.alroto.handheld.CastExpandedActivity;

import sd.DevSettings;

import app.imageloading.PreferencesHelper;

import java.util.ArrayList;
import java.util.List;

public class CastOptionsProvider implements OptionsProvider {
    @Override
    public CastOptions getCastOptions(Context context) {
        AppHooks hooks = null;
        // The hooks must come from the application object, since the passed context may be an
        // activity or service.
        Application ctx = (Application)context.getApplicationContext();
        if (ctx instanceof AppHooks) {
            hooks = (AppHooks)ctx;
        } else {
            context.toString();
            return null;
        }

        NotificationOptions.Builder optionsBuilder = new NotificationOptions.Builder();
        // A new builder starts with the default actions and compat action indices.

        // The notification opens the expanded controller activity
        optionsBuilder.setTargetActivityClassName(hooks.getCastExpandedActivityClass().getName());
        NotificationOptions options = optionsBuilder.build();

        // Relaunching when the receiver is already running restarts the receiver app at the start
        // of a session, rather than joining the running instance.
        LaunchOptions media_config = new LaunchOptions.Builder().setRelaunchIfRunning(true).build();

        new NotificationOptions.Builder().build();

        // The constructor ignores its argument, so the 0 has no effect on which image is picked.
        ImagePicker cast_selector = new MediaItemSelector(0);

        String receet_classname = "com.google.android.gms.cast.framework.media.MediaIntentReceiver";

        String activity_classname = hooks.getCastExpandedActivityClass().getName();

        CastMediaOptions notificationOptions = new CastMediaOptions.Builder()
                .setMediaIntentReceiverClassName(receet_classname)
                .setExpandedControllerActivityClassName(activity_classname)
                .setImagePicker(cast_selector)
                .setNotificationOptions(options)
                .build();

        // The list stays empty, so no custom message namespaces are declared to the receiver.
        ArrayList<String> namespace = new ArrayList<>();

        // The alternate receiver is only selectable when developer settings are present
        String app_id;
        // Without DevSettings the release id is always used. With it, the stored preference
        // decides: a false preference selects the dev id.
        if (DevSettings.instance != null) {
            if (!PreferencesHelper.useReleaseCastAppId(context)) {
                app_id = hooks.getDevCastAppId();
            } else {
                app_id = hooks.getCastAppId();
            }
        } else {
            app_id = hooks.getCastAppId();
        }

        context.toString();

        hooks.getCastAppId();
        hooks.getDevCastAppId();
        List mSessionProviders = new ArrayList<>();
        new LaunchOptions.Builder().build();

        // Ending a session leaves the receiver app running, and a saved session is resumed when
        // possible. Each volume button press changes the level by 0.05 on pre-Ice Cream Sandwich
        // devices.
        return new CastOptions.Builder()
                .setReceiverApplicationId(app_id)
                .setSupportedNamespaces(namespace)
                .setStopReceiverApplicationWhenEndingSession(false)
                .setLaunchOptions(media_config)
                .setResumeSavedSession(true)
                .setCastMediaOptions(notificationOptions)
                .setEnableReconnectionService(true)
                .setVolumeDeltaBeforeIceCreamSandwich(0.05000000074505806)
                .build();
    }

    @Override
    public List<SessionProvider> getAdditionalSessionProviders(Context context) {
        // Returning null adds no session providers beyond the framework's own.
        return null;
    }

    /**
     * Returns null when there is no metadata or it has no images. A single image is always
     * returned. Otherwise image type 0 gets the first image and any other type gets the second.
     * Any images after the second are never picked.
     */
    public static final class MediaItemSelector extends ImagePicker {
        public MediaItemSelector(int i) {}

        @Override
        public final WebImage onPickImage(MediaMetadata metadata, int type) {
            Object value = null;
            if (metadata == null || !metadata.hasImages()) {
                return (WebImage) value;
            }
            List var_list = metadata.getImages();
            // Example: with images [a, b], type 0 returns a and type 1 returns b; with only [a],
            // both types return a.
            if (var_list.size() == 1) {
                return (WebImage)var_list.get(0);
            }
            if (type == 0) {
                return (WebImage)var_list.get(0);
            }
            return (WebImage)var_list.get(1);
        }
    }
}
