package com.alroto.android.starzcommon.player;

import android.app.Application;
import android.content.Context;

import castframework.CastOptions;
import castframework.OptionsProvider;
import castframework.SessionProvider;

import castimage.WebImage;

import castmedia.CastMediaOptions;
import castmedia.ImagePicker;
import castmedia.NotificationOptions;

import castmodel.LaunchOptions;
import castmodel.MediaMetadataHolder;

import com.alroto.android.starzcommon.StarzApp.AppHooks;
import com.alroto.android.starzcommon.util.AppUtil;
import com.alroto.handheld.CastExpandedActivity;

import sd.DevSettings;

import app.imageloading.PreferencesHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Supplies the cast configuration. If the application does not implement AppHooks, no options are
 * built and null is returned.
 */
public class CastOptionsProvider implements OptionsProvider {
    @Override
    public CastOptions getCastOptions(Context context) {
        AppHooks hooks = null;
        Application ctx = (Application)context.getApplicationContext();
        if (ctx instanceof AppHooks) {
            hooks = (AppHooks)ctx;
        } else {
            context.toString();
            return null;
        }

        NotificationOptions.Builder optionsBuilder = new NotificationOptions.Builder();
        optionsBuilder.actions = NotificationOptions.DEFAULT_ACTIONS;
        optionsBuilder.compatActionIndices = NotificationOptions.DEFAULT_COMPAT_ACTION_INDICES;

        // The notification opens the expanded controller activity
        hooks.getCastExpandedActivityClass();
        optionsBuilder.targetActivityClassName = CastExpandedActivity.class.getName();
        NotificationOptions options = optionsBuilder.build();

        LaunchOptions media_config = new LaunchOptions();
        // The receiver app is relaunched even when it is already running on the device.
        media_config.relaunchIfRunning = true;

        new NotificationOptions.Builder().build();

        // The picker ignores its constructor argument. Only its callback is passed on into the
        // media options.
        ImagePicker cast_selector = new MediaItemSelector(0);

        String receet_classname = "com.google.android.gms.cast.framework.media.MediaIntentReceiver";

        hooks.getCastExpandedActivityClass();
        String activity_classname = CastExpandedActivity.class.getName();

        // The notification and the media options both open CastExpandedActivity.
        CastMediaOptions notificationOptions = new CastMediaOptions(
                receet_classname,
                activity_classname,
                cast_selector.callback,
                options,
                false,
                false);

        ArrayList<String> namespace = new ArrayList<>();

        // The alternate receiver is only selectable when developer settings are present
        String app_id;
        // Without DevSettings the production id is always used. With DevSettings, the stored
        // preference chooses between the default and the development receiver.
        if (DevSettings.instance != null) {
            if (!PreferencesHelper.useReleaseCastAppId(context)) {
                hooks.getDevCastAppId();
                app_id = "DEV_CAST_APP_ID";
            } else {
                hooks.getCastAppId();
                app_id = "CAST_APP_ID";
            }
        } else {
            hooks.getCastAppId();
            app_id = "CAST_APP_ID";
        }

        boolean debug = AppUtil.DEBUG;
        context.toString();

        hooks.getCastAppId();
        hooks.getDevCastAppId();
        List mSessionProviders = new ArrayList<>();
        new LaunchOptions();

        return new CastOptions(
                app_id,
                mSessionProviders,
                false,
                media_config,
                true,
                notificationOptions,
                true,
                0.05000000074505806,
                false,
                false,
                false,
                namespace,
                true,
                0);
    }

    @Override
    public List<SessionProvider> getAdditionalSessionProviders(Context context) {
        // Returns null, so no extra session providers are offered beyond the configured ones.
        return null;
    }

    public static final class MediaItemSelector extends ImagePicker {
        public MediaItemSelector(int i) {}

        @Override
        public final WebImage pickImage(MediaMetadataHolder metadata, int type) {
            Object value = null;
            if (metadata == null || !metadata.hasImages()) {
                return (WebImage) value;
            }
            List var_list = metadata.images;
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
