package app.imageloading;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import app.activation.AuthManager;
import app.activation.LoaderRegistry;
import app.activation.UserDataManager;
import app.content.AppConfig;
import app.content.JsonEntity;
import app.download.DownloadManagerBase;
import app.download.ExoDownloadController;
import app.scroll.ViewHelper;
import sd.DevSettings;

import com.google.android.exoplayer2.offline.DownloadManager;
import com.google.android.exoplayer2.scheduler.Requirements;

import com.alroto.android.starzcommon.util.AppUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class PreferencesHelper {

    /**
     * Same value as Context.MODE_PRIVATE, so named files are readable only by this app.
     */
    public static final int MODE_PRIVATE;

    static {
        MODE_PRIVATE = 0;
    }
    
    public static void putBoolean2(Context context, String key, boolean value) {
        getPrefs(context, null).edit().putBoolean(key, value).apply();
    }

    public static void putStringSet2(Context context, String prefsName, Set<String> set) {
        // The file name doubles as the key. clear() removes every other key in that file first;
        // with an empty name getPrefs returns the default preferences, so all default keys are
        // wiped.
        getPrefs(context, prefsName).edit().clear().putStringSet(prefsName, set).apply();
    }

    public static boolean getBoolean2(Context context, String key, boolean defaultValue) {
        return getPrefs(context, null).getBoolean(key, defaultValue);
    }

    /**
     * Null or empty name selects the default preferences; any other name opens or creates that
     * file.
     */
    public static SharedPreferences getPrefs(Context context, String prefsName) {
        if (TextUtils.isEmpty(prefsName)) {
            return PreferenceManager.getDefaultSharedPreferences(context);
        }
        return context.getSharedPreferences(prefsName, MODE_PRIVATE);
    }

    public static List<String> getStringList(Context context, String key, ArrayList<String> defaultValue) {
        SharedPreferences prefs = getPrefs(context, null);
        String joined = prefs.getString(key, null);
        if (TextUtils.isEmpty(joined)) {
            if (defaultValue == null) {
                return Collections.emptyList();
            }
            return defaultValue;
        }
        if (defaultValue == null) {
            return Arrays.asList(joined.split("\u27d1"));
        }
        defaultValue.addAll(Arrays.asList(joined.split("\u27d1")));
        return defaultValue;
    }

    /**
     * prefsName is used as a key in the default preferences, not as a file name. [a, b, c] is
     * stored as a, b and c joined by the separator, with none after the last. An empty list stores
     * "", which getStringList treats as absent, and items containing the separator are split apart
     * when read.
     */
    public static void saveStringList(androidx.fragment.app.FragmentActivity context, String prefsName, List<String> list) {
        SharedPreferences prefs = getPrefs(context, null);
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < list.size(); i++) {
            builder.append(list.get(i));
            String separator = i == list.size() - 1 ? "" : "\u27d1";
            builder.append(separator);
        }
        prefs.edit().putString(prefsName, builder.toString()).apply();
    }

    public static boolean isNewsletterSent(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("com.alroto.mobile.is_send_newsletter_create_account", false);
    }

    public static String[] getUnseenDownloads(Context context) {
        Set<String> stringSet = PreferenceManager.getDefaultSharedPreferences(context).getStringSet("com.alroto.mobile.downloads.unseen", null);
        if (stringSet == null) {
            return null;
        }
        return stringSet.toArray(new String[0]);
    }

    /**
     * True once a value has been stored under the data-quality key, whatever it is. isEmpty(null)
     * is true, so the default preferences are queried.
     */
    public static boolean hasDataSaverSetting(Context context) {
        if (TextUtils.isEmpty(null)) {
            return PreferenceManager.getDefaultSharedPreferences(context).contains("com.alroto.mobile.settings.dq.islow");
        }
        return context.getSharedPreferences((String) null, MODE_PRIVATE).contains("com.alroto.mobile.settings.dq.islow");
    }

    public static boolean shouldShowCpraPrompt(Context context) {
        long lastUnauthTime = PreferenceManager.getDefaultSharedPreferences(context).getLong("com.alroto.unauth.only.last.time", 0L);
        boolean needsCpraDelivery = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("com.alroto.auth.only.need.cpra.delivery", false);
        // Needs a recorded unauthenticated time above zero, the delivery flag, and a logged-in
        // user.
        if (lastUnauthTime > 0 && needsCpraDelivery && AuthManager.getInstance().isAuthenticated()) {
            return true;
        }
        return false;
    }

    public static boolean shouldShowGdprConsent(Context context) {
        long lastUnauthTime = PreferenceManager.getDefaultSharedPreferences(context).getLong("com.alroto.unauth.only.last.time", 0L);
        // The configuration must already be loaded, since its fields are read without a null
        // check.
        AppConfig config = LoaderRegistry.getInstance().configurationLoader.getData();
        // 2592000000 ms is 30 days. A never-written time of 0 always exceeds it. The force flag
        // counts only when DevSettings.instance exists.
        if (config.cpraBanner && config.gdprEnforced && !AuthManager.getInstance().isAuthenticated() && (System.currentTimeMillis() - lastUnauthTime > 2592000000L || (DevSettings.instance != null && PreferenceManager.getDefaultSharedPreferences(context).getBoolean("gdpr_force_show", false)))) {
            return true;
        }
        return false;
    }

    public static boolean shouldWarnCellular(Context context) {
        // A missing warning flag defaults to true, and Wi-Fi-only mode always suppresses the
        // warning.
        if (!isWifiOnly(context) && PreferenceManager.getDefaultSharedPreferences(context).getBoolean("com.lg.play.download.network.is.warn.cellular", true)) {
            return true;
        }
        return false;
    }

    public static boolean isWifiOnly(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("com.lg.play.download.network.is.wifi.only", false);
    }

    public static boolean useReleaseCastAppId(Context context) {
        // Only debug builds can return false; any other build always gets true.
        if (AppUtil.isDebug && !getBoolean2(context, "com.alroto.mobile.debug.cast_app_id.use_release", true)) {
            return false;
        }
        return true;
    }

    public static String getRecentSearchKey() {
        String profileId;
        // The key is built from the selected profile's id, or from "UNAUTH" when no profile is
        // selected or its id is empty, and joined with the ".search.recent.list" suffix.
        JsonEntity selectedProfile = UserDataManager.getInstance().getSelectedProfile();
        if (selectedProfile == null) {
            profileId = null;
        } else {
            profileId = selectedProfile.id;
        }
        if (TextUtils.isEmpty(profileId)) {
            profileId = "UNAUTH";
        }
        return ViewHelper.joinStrings(new StringBuilder(), profileId, ".search.recent.list");
    }

    public static void setToolTipShown(Context context, String gaCd, boolean isShown) {
        if (TextUtils.isEmpty(gaCd)) {
            return;
        }
        String prefsKey = "com.alroto.detailMoreActionToolTipBeenShown";
        // Copy so the stored set is not modified in place and the change is written out.
        Set<String> stringSet = new HashSet<>(PreferenceManager.getDefaultSharedPreferences(context).getStringSet(prefsKey, new HashSet<>()));
        if (isShown && !stringSet.contains(gaCd)) {
            stringSet.add(gaCd);
        } else if (!isShown && stringSet.contains(gaCd)) {
            stringSet.remove(gaCd);
        }
        // commit writes synchronously, unlike the apply used elsewhere in this helper.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putStringSet(prefsKey, stringSet).commit();
    }

    public static void setCompletedDownloadsVisible(Context context, boolean visible) {
        putBoolean2(context, "com.alroto.mobile.downloads.display.complete", visible);
    }

    public static void setWifiOnly(Context context, boolean wifiOnly) {
        // Turning Wi-Fi-only off when it was on re-enables the cellular warning. For example, true
        // to false sets it true, while false to false or any change to true sets it false.
        if (!wifiOnly && isWifiOnly(context)) {
            putBoolean2(context, "com.lg.play.download.network.is.warn.cellular", true);
        } else {
            putBoolean2(context, "com.lg.play.download.network.is.warn.cellular", false);
        }
        putBoolean2(context, "com.lg.play.download.network.is.wifi.only", wifiOnly);
        DownloadManagerBase downloadManagerBase = DownloadManagerBase.instance;
        if (downloadManagerBase != null) {
            // apply has already updated the in-memory preferences, so this reads the value just
            // written.
            boolean storedWifiOnly = isWifiOnly(context);
            // Assumes the registered download manager is an ExoDownloadController.
            ExoDownloadController controller = (ExoDownloadController) downloadManagerBase;
            DownloadManager downloadManager = controller.downloadManager;
            if (downloadManager != null) {
                int networkTypeRequirement;
                if (!storedWifiOnly) {
                    // NETWORK allows any connection; NETWORK_UNMETERED holds downloads until an
                    // unmetered one such as Wi-Fi is available.
                    networkTypeRequirement = Requirements.NETWORK;
                } else {
                    networkTypeRequirement = Requirements.NETWORK_UNMETERED;
                }
                downloadManager.setRequirements(new Requirements(networkTypeRequirement));
            }
        }
    }

    public static void setProfileWelcomeShown(Context context, String profileId, boolean shown) {
        String STARZ_PROFILE_SHOW_WELCOME_TIP = "com.alroto.isShowNewProfileWelcome";
        // Copy so the stored set is not modified in place and the change is written out.
        Set<String> welcomeProfiles = new HashSet<>(PreferenceManager.getDefaultSharedPreferences(context).getStringSet(STARZ_PROFILE_SHOW_WELCOME_TIP, new HashSet<>()));

        // The set lists profiles that still need the welcome tip, so marking it shown removes the
        // id.
        if (shown) {
            welcomeProfiles.remove(profileId);
        } else {
            welcomeProfiles.add(profileId);
        }
        PreferenceManager.getDefaultSharedPreferences(context).edit()
        .putStringSet(STARZ_PROFILE_SHOW_WELCOME_TIP, welcomeProfiles)
        .commit();
    }
}
