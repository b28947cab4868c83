/*
 * Holds developer and QA options, kept in the default SharedPreferences. The constructor fills
 * ordered lookup maps of QA auth environments, country overrides and campaign tags, each starting
 * with a NONE entry. The instance getters read a stored key and look it up in those maps, so a
 * stored key that is not in its map gives null. Static helpers read boolean and string-set flags,
 * and applyStoredProxy turns a stored host:port into a ManualProxySelector that becomes the
 * process-wide default.
 */
package sd;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.widget.Toast;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;
import com.alroto.android.starzcommon.util.AppUtil;

import app.content.SubscriptionPlan;
import app.imageloading.PreferencesHelper;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProxySelector;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import app.types.Channel;

@SuppressWarnings("unused")
public final class DevSettings {

    // KEYS
    private static final String PREF_TROXYT = "TROXYT";
    /**
     * Key names as written to the default SharedPreferences; renaming one loses whatever was saved
     * under the old name.
     */
    private static final String PREF_BADGE_FLAGS = "pref_badge_flags";
    private static final String PREF_USER_PRODUCTS_PERMITTED = "pref_user_products_permitted";
    private static final String PREF_VIDEO_PLAYBACK_ENABLE_CAPTURE = "video_playback_enable_capture";
    private static final String PREF_VIDEO_PLAYBACK_ONSCREEN_LOG = "video_playback_onscreen_log";
    private static final String PREF_VIDEO_PLAYBACK_TOAST = "video_playback_toast";
    private static final String PREF_OFFERS_ALWAYS_OFF = "pref_offers_always_off";
    /**
     * Holds the title of the chosen QaEnvironment, not its URL.
     */
    private static final String PREF_PLAYAUTH_BASE_URL_QA = "playAuth_BaseUrl_QA";
    /**
     * Holds the code of the chosen CountryOption.
     */
    private static final String PREF_INT_OVERRIDE = "pref_int_ip";
    /**
     * Holds the key of the chosen Campaign.
     */
    private static final String PREF_GA_360_CAMPAIGN = "pref_ga360_campaign";
    private static final String PREF_GDPR_FORCE_SHOW = "gdpr_force_show";

    // LISTENERS
    public interface EnvironmentListener {
    }
    // LISTENERS

    // SINGLETON
    public static DevSettings instance = null;

    // ENV
    public final LinkedHashMap<String, QaEnvironment> qaEnvironments = new LinkedHashMap<>();
    public final ArrayList<String> badgeLabels = new ArrayList<>();
    /**
     * Keyed by country code; LinkedHashMap keeps NONE first, followed by the iteration order of
     * ed.CountryIps.map.
     */
    public final LinkedHashMap<String, CountryOption> countries = new LinkedHashMap<>();
    /**
     * Keyed by Campaign.key, in the order added by the constructor.
     */
    public final LinkedHashMap<String, Campaign> campaigns = new LinkedHashMap<>();

    public final ArrayList<SubscriptionPlan> pendingList = new ArrayList<>();
    // Ad ids QA turned on for testing; while any is set, every offer counts as needing an ad.
    public final ArrayList<String> adsForDevelopers = new ArrayList<>();

    /**
     * Each option list is built first and then copied into its map by key; a later entry with a
     * duplicate key would replace the earlier value but keep the earlier position.
     */
    public DevSettings() {
        // QA Environment PlayAuth Base Urls
        ArrayList<QaEnvironment> environments = new ArrayList<>();
        // NONE has a null endpoint, which QaEnvironment keeps as null, and it is also the title
        // getSelectedQaEnvironment falls back to.
        environments.add(new QaEnvironment("NONE", null));
        environments.add(new QaEnvironment("Client Dev", "auth-clientdev.backend.example"));
        environments.add(new QaEnvironment("Dev", "auth-dev.backend.example"));
        environments.add(new QaEnvironment("QA 01", "auth-qa01.backend.example"));
        environments.add(new QaEnvironment("QA 02", "auth-qa02.backend.example"));
        environments.add(new QaEnvironment("QA 03", "auth-qa03.backend.example"));
        environments.add(new QaEnvironment("QA 04", "auth-qa04.backend.example"));
        environments.add(new QaEnvironment("Blue Env", "auth02.backend.example"));

        for (QaEnvironment item : environments) {
            qaEnvironments.put(item.title, item);
        }

        // Badge labels
        badgeLabels.add("FREE");
        badgeLabels.add("NEW");
        badgeLabels.add("COMING SOON");

        ArrayList<CountryOption> countryOptions = new ArrayList<>();
        // NONE with a null name is the entry getSelectedCountry resolves to when no code is
        // stored.
        countryOptions.add(new CountryOption("NONE", null));
        // Each key of ed.CountryIps.map becomes an option code and its value the option name.
        for (Map.Entry<String, String> entry : ed.CountryIps.map.entrySet()) {
            countryOptions.add(new CountryOption(entry.getKey(), entry.getValue()));
        }

        for (CountryOption countryOption : countryOptions) {
            countries.put(countryOption.code, countryOption);
        }

        ArrayList<Campaign> campaignOptions = new ArrayList<>();
        // Key NONE matches the default getSelectedCampaign reads, so an unset preference resolves
        // to this entry.
        campaignOptions.add(new Campaign("NONE", "NONE"));
        campaignOptions.add(new Campaign("qa1", "QA1"));
        campaignOptions.add(new Campaign("qa2", "QA2"));
        campaignOptions.add(new Campaign("qa3", "QA3"));
        campaignOptions.add(new Campaign("qa4", "QA4"));
        campaignOptions.add(new Campaign("dev1", "DEV1"));
        campaignOptions.add(new Campaign("dev2", "DEV2"));
        campaignOptions.add(new Campaign("dev3", "DEV3"));
        campaignOptions.add(new Campaign("dev4", "DEV4"));

        for (Campaign item : campaignOptions) {
            campaigns.put(item.key, item);
        }
    }

    /**
     * Reads the stored proxy as host:port and, in debug builds, installs a matching
     * ManualProxySelector as the default. Returns the stored string, or null when the build is not
     * debug, nothing is stored, or the value cannot be parsed.
     */
    public static String applyStoredProxy() {
        String proxy = null;
        if (AppUtil.isDebug) {
            // Proxy
            proxy = PreferenceManager.getDefaultSharedPreferences(AppUtil.appContext).getString(PREF_TROXYT, null);
            String[] parts = null;
            if (proxy != null) {
                parts = proxy.split(":");
            }
            if (parts == null || parts.length != 2) {
                return null;
            }
            try {
                // A non-numeric port throws NumberFormatException, caught below, so the method
                // returns null without touching the selector.
                int port = Integer.parseInt(parts[1]);
                String host = parts[0];

                if (AppUtil.isDebug) {
                    // The selector is built before setDefault so that it captures the previous
                    // default as its fallback.
                    ManualProxySelector selector = new ManualProxySelector(host, port);
                    // An empty host or a port of zero or less clears the default instead; for
                    // example :8888 splits into an empty host and 8888, and the stored string is
                    // still returned.
                    ProxySelector.setDefault(TextUtils.isEmpty(host) || port <= 0 ? null : selector);
                }
            } catch (Exception e) {
                proxy = null;
            }

        }
        return proxy;
    }

    /**
     * Deletes depth-first, children before their directory, because File.delete fails on a
     * non-empty directory. Stops at the first child that cannot be deleted and returns false,
     * leaving the remaining entries in place. A plain file is deleted directly; null or a path
     * that is neither file nor directory returns false.
     */
    public static boolean deleteRecursively(File dir) {
        if (dir != null && dir.isDirectory()) {
            String[] children = dir.list();
            for (int i = 0; i < children.length; i++) {
                boolean success = deleteRecursively(new File(dir, children[i]));
                if (!success) {
                    return false;
                }
            }
            return dir.delete();
        } else if (dir != null && dir.isFile()) {
            return dir.delete();
        } else {
            return false;
        }
    }

//    # INNER CLASS : ENV
    // Wrapper class to group a set of related config
    public final class QaEnvironment {
        public final String title;
        public final String endpoint;

        public QaEnvironment(String title, String endpoint) {
            this.title = title;
            this.endpoint = TextUtils.isEmpty(endpoint) ? endpoint : "https://" + endpoint + "/";
        }

        @Override
        public String toString() {
            return "QAEnvironment{" +
                    "title='" + title + '\'' +
                    ",endpoint='" + endpoint + '\'' +
                    '}';
        }
    }

    /**
     * Like QaEnvironment and Campaign, this is a non-static inner class, so instances can only be
     * created through a DevSettings instance, as the constructor does.
     */
    public final class CountryOption {

        public final String code;
        public final String name;

        public CountryOption(String code, String name) {
            this.name = name;
            this.code = code;
        }
    }

    /**
     * Pairs the key stored in preferences with the value it selects.
     */
    public final class Campaign {
        public final String key;
        public final String value;

        public Campaign(String key, String value) {
            this.key = key;
            this.value = value;
        }
    }

    /**
     * Returns the stored set of badge flags, or an empty set when none was saved.
     */
    public static Set<String> getBadgeFlags() {
        return PreferenceManager.getDefaultSharedPreferences(AppUtil.appContext).getStringSet(PREF_BADGE_FLAGS, Collections.<String> emptySet());
    }

    /**
     * Converts stored names to Channel values through valueOf; a name that matches no constant
     * throws IllegalArgumentException and is dropped, so an unset preference or one holding only
     * unknown names gives an empty set.
     */
    public static HashSet<Channel> getPermittedProducts() {
        Set<String> stringSet = PreferenceManager.getDefaultSharedPreferences(AppUtil.appContext).getStringSet(PREF_USER_PRODUCTS_PERMITTED, Collections
                .<String> emptySet());

        HashSet<Channel> products = new HashSet<>();
        if (stringSet != null) {
            for (String key : stringSet) {
                try {
                    Channel channel = Channel.valueOf(key);
                    if (channel != null) {
                        products.add(channel);
                    }
                } catch (IllegalArgumentException ignored) {
                    // Unknown product names are skipped
                }
            }
        }

        return products;
    }

    /**
     * This and the next three flags each default to false when the preference was never set.
     */
    public static boolean isCaptureEnabled() {
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(AppUtil.appContext);
        return preferences.getBoolean(PREF_VIDEO_PLAYBACK_ENABLE_CAPTURE, false);
    }

    public static boolean isOnscreenLogEnabled() {
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(AppUtil.appContext);
        return preferences.getBoolean(PREF_VIDEO_PLAYBACK_ONSCREEN_LOG, false);
    }

    public static boolean isToastEnabled() {
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(AppUtil.appContext);
        return preferences.getBoolean(PREF_VIDEO_PLAYBACK_TOAST, false);
    }

    public static boolean isOffersAlwaysOff() {
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(AppUtil.appContext);
        return preferences.getBoolean(PREF_OFFERS_ALWAYS_OFF, false);
    }

    /**
     * Defaults to the title NONE; a stored title that is not a key of qaEnvironments gives null.
     */
    public final QaEnvironment getSelectedQaEnvironment() {
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(AppUtil.appContext);
        final String title = preferences.getString(PREF_PLAYAUTH_BASE_URL_QA, "NONE");
        return qaEnvironments.get(title);
    }

    /**
     * Stores only the title, which getSelectedQaEnvironment maps back to the entry. commit writes
     * synchronously, so the change is saved before this returns; item must not be null.
     */
    public static void saveQaEnvironment(QaEnvironment item) {
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(AppUtil.appContext);
        final String title = item.title;
        preferences.edit()
                .putString(PREF_PLAYAUTH_BASE_URL_QA, title)
                .commit();
    }

    /**
     * Same lookup as getSelectedQaEnvironment, keyed by country code and defaulting to NONE.
     */
    public final CountryOption getSelectedCountry() {
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(AppUtil.appContext);
        final String code = preferences.getString(PREF_INT_OVERRIDE, "NONE");
        return countries.get(code);
    }

    /**
     * Stores the option's code and reports whether the selection changed by comparing, by
     * reference, with the entry resolved before the write. Both come from the countries map, so
     * choosing the current entry again returns false. Passing null removes the key, so later reads
     * resolve to NONE.
     */
    public final boolean setSelectedCountry(CountryOption option) {
        CountryOption oldCountry = getSelectedCountry();

        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(AppUtil.appContext);
        preferences.edit()
                .putString(PREF_INT_OVERRIDE, option == null ? null : option.code)
                .commit();

        return oldCountry != option;
    }

    /**
     * Defaults to the key NONE, which resolves to the NONE campaign entry.
     */
    public final Campaign getSelectedCampaign() {
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(AppUtil.appContext);
        final String key = preferences.getString(PREF_GA_360_CAMPAIGN, "NONE");
        return campaigns.get(key);
    }

    /**
     * Shows a long toast with the caller's class name, the selected environment's title and
     * endpoint, the country code and the given proxy string. context only supplies the class name;
     * the toast itself uses AppUtil.appContext. Both selections must resolve to entries, since
     * their fields are read directly.
     */
    public final void showEnvironmentToast(Context context, String proxy) {
        QaEnvironment environment = getSelectedQaEnvironment();
        CountryOption country = getSelectedCountry();

        Toast.makeText(AppUtil.appContext,
                new StringBuilder().append("ENV SELECTION ENABLED ")
                        .append(context.getClass().getSimpleName())
                        .append(" Current \n")
                        .append("[Env: ")
                        .append(environment.title)
                        .append(" , ")
                        .append(environment.endpoint)
                        .append(']')
                        .append(" , \n")
                        .append("[Country: ")
                        .append(country.code)
                        .append(" ] , \n Proxy : ")
                        .append(proxy)
                        .toString(),
                Toast.LENGTH_LONG)
                .show();
    }

    /**
     * Returns true only when the device reports a network connection and the URL answers with
     * status 200 exactly. Any other code, a malformed URL, or an I/O error, including a connect
     * that exceeds 10 seconds, gives false. It blocks on network I/O, so it has to run off the
     * main thread. The connection is wrapped for Firebase Performance monitoring and disconnected
     * in finally whenever it was opened.
     */
    public final boolean isUrlReachable(String urlAsString) {

        boolean isConnected = AppUtil.isNetworkConnected();
        if (isConnected) {
            HttpURLConnection httpConnection = null;
            URL url = null;
            try {
                url = new URL(urlAsString);
                httpConnection = (HttpURLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());
                httpConnection.setConnectTimeout(10000);
                httpConnection.connect();
                if (httpConnection.getResponseCode() == 200) {
                    return true;
                }

            } catch (MalformedURLException e) {
                // An invalid URL counts as unreachable
            } catch (IOException e) {
                return false;
            } finally {
                if (httpConnection != null) {
                    httpConnection.disconnect();
                }
            }
        }
        return false;
    }

    /**
     * Stores the flag under gdpr_force_show through PreferencesHelper.putBoolean2, using the given
     * context rather than AppUtil.appContext.
     */
    public static void setGdprForceShow(Context context, boolean force) { PreferencesHelper.putBoolean2(context,
            PREF_GDPR_FORCE_SHOW,
            force);
    }

}
