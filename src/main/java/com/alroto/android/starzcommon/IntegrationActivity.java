package com.alroto.android.starzcommon;

import android.app.Activity;
import android.app.Application;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import androidx.fragment.app.FragmentActivity;

import com.alroto.android.starzcommon.util.AppUtil;
import com.alroto.android.starzcommon.util.L;

import app.content.Content;
import app.content.ContentBlock;
import app.content.ContentCache;
import app.content.JsonEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Entry activity for VIEW intents: app links, the custom scheme, push actions, the download
 * notification and AppsFlyer links. It parses the link into a DeepLinkData, hands it to
 * StarzApp.handleDeepLink and finishes at once. A link that arrives while the app is not running
 * is kept in pendingDeepLink while the splash screen starts the app, and is routed from the first
 * screen that start-up leads to (processPendingLink).
 */
public class IntegrationActivity extends Activity {
    private static final String TAG = "IntegrationActivity";

    /**
     * Extra and argument key under which a DeepLinkData travels between screens.
     */
    public static final String EXTRA_LINK = "IntegrationActivity.link";

    private static final String PREF_PERSISTING_OFFER = "IntegrationActivity.PersistingOffer";

    /**
     * The running entry activity. One that started the app stays set until its link is handed on,
     * so that the splash screen goes on to the landing screen rather than Welcome.
     */
    public static volatile IntegrationActivity instance;
    /**
     * The last link parsed from an intent, for crash reports.
     */
    public static volatile DeepLinkData lastDeepLink;
    /**
     * A link waiting for the app to finish starting; processPendingLink routes it.
     */
    public static volatile DeepLinkData pendingDeepLink;
    /**
     * A link that is being routed through the start-up screens (set while pendingDeepLink is).
     */
    public static volatile DeepLinkData pendingIntegration;
    /**
     * The purchase or login request that the last link asked for, while it is not done.
     */
    public static volatile Request pendingRequest;

    /**
     * Where a link leads. StarzApplication.handleDeepLink and LandingActivity.handleLink switch on
     * the ordinals, so constants must keep their order.
     */
    public enum NavigationTarget {
        /** 0: log in. */
        LOGIN,
        /** 1: log in through a TV provider. */
        AFFILIATE_LOGIN,
        /** 2: add a device by its activation code. */
        DEVICE_ACTIVATE,
        /** 3: create an account / start the free trial. */
        SIGNUP,
        /** 4: subscribe or renew. */
        SUBSCRIBE,
        /** 5: an editorial block on the landing screen. */
        LANDING_EDITORIAL,
        /** 6: the home tab. */
        LANDING_HOME,
        /** 7: the movies tab. */
        LANDING_MOVIES,
        /** 8: the series tab. */
        LANDING_SERIES,
        /** 9: search, with the query as payload. */
        LANDING_SEARCH,
        /** 10: browse a category of the search tab, the category as payload. */
        LANDING_BROWSE,
        /** 11: the subscription details. */
        SUBSCRIPTION_DETAILS,
        /** 12: the language settings. */
        LANGUAGE_SETTINGS,
        /** 13: the landing screen as it is. */
        LANDING,
        /** 14: the downloads. */
        DOWNLOADS,
        /** 15: the profile picker. */
        PROFILE_SELECT,
        /** 16: my list. */
        MY_LIST,
        /** 17: a content detail page. */
        DETAIL,
        /** 18: an offer or purchase. */
        OFFER,
        /** 19: refresh the current screen. */
        REFRESH,
        /** Sync the TV home-screen channel; handled before any navigation. */
        FORCE_CHANNEL,
    }

    /**
     * What a pending request asks for.
     */
    public enum Type {
        LOGIN,
        AFFILIATE,
        OTT_PRODUCT,
    }

    /**
     * A request carried by a link that must wait for the user: to log in, or to buy a product.
     */
    public static final class Request {
        public final Type type;
        public final DeepLinkData link;

        public Request(Type type, DeepLinkData link) {
            this.type = type;
            this.link = link;
        }

        @Override
        public String toString() {
            return "Request{" + type + " , " + link + "}";
        }
    }

    /**
     * The utm_* campaign parameters of a link.
     */
    public static final class CampaignInfo {
        public final String source;
        public final String medium;
        public final String name;
        public final String content;
        public final String term;

        public CampaignInfo(String source, String medium, String name, String content, String term) {
            this.source = source;
            this.medium = medium;
            this.name = name;
            this.content = content;
            this.term = term;
        }

        /**
         * Null when the link has none of the parameters.
         */
        static CampaignInfo from(Uri uri) {
            final String source = query(uri, "utm_source");
            final String medium = query(uri, "utm_medium");
            final String name = query(uri, "utm_campaign");
            final String content = query(uri, "utm_content");
            final String term = query(uri, "utm_term");
            if (source == null && medium == null && name == null && content == null && term == null) {
                return null;
            }
            return new CampaignInfo(source, medium, name, content, term);
        }

        @Override
        public String toString() {
            return "Campaign{" + source + "," + medium + "," + name + "," + content + "," + term + "}";
        }
    }

    /**
     * A parse result: the data, or the reason the link was not understood.
     */
    public static final class DeepLinkResult {
        private final DeepLinkData data;
        private final String error;

        DeepLinkResult(DeepLinkData data, String error) {
            this.data = data;
            this.error = error;
        }

        public DeepLinkData getData() {
            return data;
        }

        public String getError() {
            return error;
        }
    }

    /**
     * Playback that was started by an outside integration; the player reports its content.
     */
    public static final class IntegrationPlayback {
        public final DeepLinkData link;

        public IntegrationPlayback(DeepLinkData link) {
            this.link = link;
        }

        public Content getContent() {
            return link == null ? null : link.getTargetContent();
        }
    }

    /**
     * A parsed link. It travels between screens as a Parcelable under EXTRA_LINK.
     */
    public static final class DeepLinkData implements Parcelable {
        public final NavigationTarget target;
        /**
         * The target as LandingActivity reads it; always the same as target.
         */
        public final NavigationTarget action;
        /** The content, block or affiliate id the link names. */
        public final String id;
        /** The parent (series) id of an episode or extra. */
        public final String parentId;
        /** The search query or browse category. */
        public final String payload;
        /** The device activation code. */
        public final String code;
        /** Who sent the link (query "source", else the host). */
        public final String source;
        public final CampaignInfo campaign;
        /** The link's path, used to request the blocks of a deep-linked page. */
        public String path;
        /** The offer (promo) code. */
        public String promo;
        /** The parental PIN to play with. */
        public String pin;
        /** The auth step this link waits for; null when it can be routed now. */
        public String pendingAuth;
        public boolean autoPlay;
        public boolean autoDownload;
        public boolean autoAddToPlaylist;
        /** The original link text. */
        public String uri;
        private String error;

        public DeepLinkData(NavigationTarget target, String id, String parentId, String payload, String code,
                            String source, CampaignInfo campaign) {
            this.target = target;
            this.action = target;
            this.id = id;
            this.parentId = parentId;
            this.payload = payload;
            this.code = code;
            this.source = source;
            this.campaign = campaign;
        }

        public String getError() {
            return error;
        }

        /**
         * The content the link opens; a placeholder that fills in once loaded when it is not cached
         * yet. Null when the link names no content.
         */
        public Content getTargetContent() {
            return contentOf(id);
        }

        public Content getContent() {
            return getTargetContent();
        }

        public Content getParentContent() {
            return contentOf(parentId);
        }

        public Content getPrimaryItem() {
            return getTargetContent();
        }

        public Content getSecondaryItem() {
            return getParentContent();
        }

        /**
         * The cached block named by id (editorial) or payload (browse category); null when not
         * loaded.
         */
        public ContentBlock getBlock() {
            ContentBlock block = TextUtils.isEmpty(id) ? null : ContentCache.getInstance().get(id, ContentBlock.class);
            if (block == null && !TextUtils.isEmpty(payload)) {
                block = ContentCache.getInstance().get(payload, ContentBlock.class);
            }
            return block;
        }

        private static Content contentOf(String contentId) {
            if (TextUtils.isEmpty(contentId)) {
                return null;
            }
            try {
                return JsonEntity.getOrCreate(contentId, Content.class, null, false);
            } catch (Exception e) {
                return null;
            }
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (!(o instanceof DeepLinkData)) {
                return false;
            }
            final DeepLinkData other = (DeepLinkData) o;
            return target == other.target && TextUtils.equals(id, other.id) && TextUtils.equals(uri, other.uri);
        }

        @Override
        public int hashCode() {
            return (target == null ? 0 : target.hashCode()) * 31 + (id == null ? 0 : id.hashCode());
        }

        @Override
        public String toString() {
            return "DeepLinkData{" + target + " , id:" + id + " , parent:" + parentId + " , payload:" + payload
                    + " , code:" + code + " , promo:" + promo + " , source:" + source + " , " + campaign
                    + " , autoPlay:" + autoPlay + " , error:" + error + " , uri:" + uri + "}";
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(target == null ? null : target.name());
            dest.writeString(id);
            dest.writeString(parentId);
            dest.writeString(payload);
            dest.writeString(code);
            dest.writeString(source);
            dest.writeInt(campaign == null ? 0 : 1);
            if (campaign != null) {
                dest.writeString(campaign.source);
                dest.writeString(campaign.medium);
                dest.writeString(campaign.name);
                dest.writeString(campaign.content);
                dest.writeString(campaign.term);
            }
            dest.writeString(path);
            dest.writeString(promo);
            dest.writeString(pin);
            dest.writeString(pendingAuth);
            dest.writeInt((autoPlay ? 1 : 0) | (autoDownload ? 2 : 0) | (autoAddToPlaylist ? 4 : 0));
            dest.writeString(uri);
            dest.writeString(error);
        }

        public static final Creator<DeepLinkData> CREATOR = new Creator<DeepLinkData>() {
            @Override
            public DeepLinkData createFromParcel(Parcel in) {
                final String targetName = in.readString();
                final String id = in.readString();
                final String parentId = in.readString();
                final String payload = in.readString();
                final String code = in.readString();
                final String source = in.readString();
                CampaignInfo campaign = null;
                if (in.readInt() != 0) {
                    campaign = new CampaignInfo(in.readString(), in.readString(), in.readString(),
                            in.readString(), in.readString());
                }
                final DeepLinkData data = new DeepLinkData(
                        targetName == null ? null : NavigationTarget.valueOf(targetName),
                        id, parentId, payload, code, source, campaign);
                data.path = in.readString();
                data.promo = in.readString();
                data.pin = in.readString();
                data.pendingAuth = in.readString();
                final int flags = in.readInt();
                data.autoPlay = (flags & 1) != 0;
                data.autoDownload = (flags & 2) != 0;
                data.autoAddToPlaylist = (flags & 4) != 0;
                data.uri = in.readString();
                data.error = in.readString();
                return data;
            }

            @Override
            public DeepLinkData[] newArray(int size) {
                return new DeepLinkData[size];
            }
        };
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        try {
            final Intent intent = getIntent();
            final Uri uri = intent == null ? null : intent.getData();
            final DeepLinkData data = uri == null ? null : resolve(this, uri, getResources());
            L.d(TAG, "onCreate " + uri + " -> " + data);
            if (data != null && data.getError() == null) {
                lastDeepLink = data;
                if (data.target == NavigationTarget.OFFER || !TextUtils.isEmpty(data.promo)) {
                    pendingRequest = new Request(Type.OTT_PRODUCT, data);
                } else if (data.target == NavigationTarget.AFFILIATE_LOGIN) {
                    pendingRequest = new Request(Type.AFFILIATE, data);
                }
                // Started as the root of its task: the app is not running yet. The link waits
                // until the start-up screens are done.
                final boolean isAppLaunch = isTaskRoot();
                if (isAppLaunch) {
                    pendingDeepLink = data;
                    pendingIntegration = data;
                    getApplication().registerActivityLifecycleCallbacks(new StartupEnd());
                }
                ((StarzApp) getApplication()).handleDeepLink(data, isAppLaunch);
            } else if (isTaskRoot()) {
                ((StarzApp) getApplication()).openSplash(false);
            }
        } finally {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        if (instance == this && pendingIntegration == null) {
            instance = null;
        }
        super.onDestroy();
    }

    /**
     * Opens a link (push action, AppsFlyer) through this activity.
     */
    public static void openDeepLink(Context context, String url) {
        if (context == null || TextUtils.isEmpty(url)) {
            return;
        }
        final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url), context, IntegrationActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * Routes the link that waited for the app to start, if any. A link the app does not take yet
     * (a consent banner is up, or start-up runs again) waits on.
     */
    public static boolean processPendingLink(Activity activity) {
        final DeepLinkData link = pendingDeepLink;
        if (link == null || activity == null) {
            return false;
        }
        pendingDeepLink = null;
        pendingIntegration = null;
        final boolean handled = ((StarzApp) activity.getApplication()).handleDeepLink(link, false);
        if (!handled && pendingDeepLink == null) {
            pendingDeepLink = link;
            pendingIntegration = link;
        } else if (instance != null && instance.isFinishing()) {
            instance = null;
        }
        return handled;
    }

    /**
     * Hands the link held over an app launch on once start-up ends: from the first screen after
     * the splash screen that stays up. Gone once the link is handed on.
     */
    private static final class StartupEnd implements Application.ActivityLifecycleCallbacks {
        @Override
        public void onActivityResumed(final Activity activity) {
            final AppUtil.ActivityLifecycleTracker tracker = ((AppUtil.TrackerProvider) activity.getApplication()).getTracker();
            if (activity instanceof IntegrationActivity || tracker == null || tracker.splashActivityClass.isInstance(activity)) {
                return;
            }
            // after the screen's own resume work (a screen that the pending link ends, ends now)
            activity.getWindow().getDecorView().post(() -> {
                if (pendingDeepLink == null) {
                    activity.getApplication().unregisterActivityLifecycleCallbacks(this);
                } else if (!activity.isFinishing() && !activity.isDestroyed() && processPendingLink(activity)) {
                    activity.getApplication().unregisterActivityLifecycleCallbacks(this);
                }
            });
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }

        @Override
        public void onActivityStarted(Activity activity) {
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onActivityStopped(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
        }
    }

    /**
     * True while a link is being parsed or still waits to be routed.
     */
    public static boolean isIntegrationInProgress(Activity activity) {
        return instance != null || pendingDeepLink != null;
    }

    /**
     * The activity that navigation for a link starts from: the app's current activity.
     *
     * @throws ActivityNotFoundException when the app shows no FragmentActivity
     */
    public static FragmentActivity buildActivity(Boolean isAppLaunch, DeepLinkData link, Context context) {
        Activity activity = null;
        final Context app = context == null ? null : context.getApplicationContext();
        if (app instanceof AppUtil.TrackerProvider) {
            final AppUtil.ActivityLifecycleTracker tracker = ((AppUtil.TrackerProvider) app).getTracker();
            activity = tracker == null ? null : tracker.findActivity(false);
        }
        if (!(activity instanceof FragmentActivity) || activity.isFinishing()) {
            throw new ActivityNotFoundException("No activity to open " + link);
        }
        return (FragmentActivity) activity;
    }

    /**
     * A link can be routed when it parsed without error, and, for a detail page, names content.
     */
    public static boolean isSupportedLink(DeepLinkData link, Context context) {
        if (link == null || link.target == null || link.getError() != null) {
            return false;
        }
        if (link.target == NavigationTarget.DETAIL) {
            return !TextUtils.isEmpty(link.id);
        }
        return true;
    }

    public static boolean isAffiliateLink(Context context, DeepLinkData link) {
        return link != null && link.target == NavigationTarget.AFFILIATE_LOGIN;
    }

    public static boolean isPromoLink(Context context, DeepLinkData link) {
        return link != null && !TextUtils.isEmpty(link.promo);
    }

    /**
     * The link's offer code, else the one kept from an earlier offer link.
     */
    public static String getPromoCode(Context context, DeepLinkData link) {
        if (link != null && !TextUtils.isEmpty(link.promo)) {
            return link.promo;
        }
        if (context == null) {
            return null;
        }
        return PreferenceManager.getDefaultSharedPreferences(context).getString(PREF_PERSISTING_OFFER, null);
    }

    /**
     * Describes the offer that applies, for the debug screen; null when there is none.
     */
    public static String getOfferDescription(Context context, DeepLinkData link) {
        final String promo = getPromoCode(context, link);
        return TextUtils.isEmpty(promo) ? null : "offer:" + promo;
    }

    /**
     * Forgets the offer code kept from an earlier offer link.
     */
    public static void clearPersistingOffer(Context context) {
        if (context != null) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().remove(PREF_PERSISTING_OFFER).apply();
        }
    }

    public static DeepLinkData resolve(Context context, Uri uri, Resources resources) {
        final DeepLinkResult result = parseDeepLink(context, uri, resources);
        return result == null ? null : result.getData();
    }

    public static DeepLinkData resolveDeepLink(Context context, Uri uri, Resources resources) {
        return resolve(context, uri, resources);
    }

    /**
     * Parses a link. For web links the path may start with a country and a language segment
     * (two letters each), which are skipped. Recognized paths (first segment):
     * play/ID, movies[/ID[/extras/ID]], series[/ID[/episodes|extras/ID]], search[?q=], browse/CATEGORY,
     * editorial/ID, home, login, affiliate[/ID], activate?code=, signup, subscribe, offer[/CODE],
     * account, language, downloads, profiles, mylist, refresh, channel.
     * Query parameters: autoplay, download, addtolist, pin, code, promo, source, utm_*.
     */
    public static DeepLinkResult parseDeepLink(Context context, Uri uri, Resources resources) {
        if (uri == null) {
            return null;
        }
        final List<String> segments = new ArrayList<>();
        final String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase(Locale.US);
        if (!scheme.equals("http") && !scheme.equals("https") && !TextUtils.isEmpty(uri.getHost())) {
            // custom scheme: the host is the first segment
            segments.add(uri.getHost());
        }
        segments.addAll(uri.getPathSegments());
        while (!segments.isEmpty() && segments.get(0).length() == 2) {
            segments.remove(0);
        }
        final String first = segments.isEmpty() ? "home" : segments.get(0).toLowerCase(Locale.US);
        final String second = segments.size() > 1 ? segments.get(1) : null;
        final String third = segments.size() > 2 ? segments.get(2).toLowerCase(Locale.US) : null;
        final String fourth = segments.size() > 3 ? segments.get(3) : null;

        NavigationTarget target;
        String id = null;
        String parentId = null;
        String payload = null;
        boolean autoPlay = false;
        switch (first) {
            case "play":
                target = NavigationTarget.DETAIL;
                id = second;
                autoPlay = true;
                break;
            case "movies":
            case "movie":
            case "series":
                if (second == null) {
                    target = first.startsWith("movie") ? NavigationTarget.LANDING_MOVIES : NavigationTarget.LANDING_SERIES;
                } else if (fourth != null && ("episodes".equals(third) || "extras".equals(third))) {
                    target = NavigationTarget.DETAIL;
                    id = fourth;
                    parentId = second;
                } else {
                    target = NavigationTarget.DETAIL;
                    id = second;
                }
                break;
            case "content":
            case "details":
                target = NavigationTarget.DETAIL;
                id = second;
                break;
            case "search":
                target = NavigationTarget.LANDING_SEARCH;
                payload = query(uri, "q");
                if (payload == null) {
                    payload = second;
                }
                break;
            case "browse":
                target = NavigationTarget.LANDING_BROWSE;
                payload = second;
                break;
            case "editorial":
                target = NavigationTarget.LANDING_EDITORIAL;
                id = second;
                break;
            case "home":
                target = NavigationTarget.LANDING_HOME;
                break;
            case "login":
                target = NavigationTarget.LOGIN;
                break;
            case "affiliate":
            case "provider":
                target = NavigationTarget.AFFILIATE_LOGIN;
                id = second;
                break;
            case "activate":
            case "device":
                target = NavigationTarget.DEVICE_ACTIVATE;
                break;
            case "signup":
            case "trial":
                target = NavigationTarget.SIGNUP;
                break;
            case "subscribe":
            case "renew":
                target = NavigationTarget.SUBSCRIBE;
                break;
            case "offer":
            case "promo":
                target = NavigationTarget.OFFER;
                break;
            case "account":
            case "subscription":
                target = NavigationTarget.SUBSCRIPTION_DETAILS;
                break;
            case "language":
            case "settings":
                target = NavigationTarget.LANGUAGE_SETTINGS;
                break;
            case "downloads":
                target = NavigationTarget.DOWNLOADS;
                break;
            case "profiles":
            case "profile":
                target = NavigationTarget.PROFILE_SELECT;
                break;
            case "mylist":
            case "my-list":
            case "playlist":
                target = NavigationTarget.MY_LIST;
                break;
            case "refresh":
                target = NavigationTarget.REFRESH;
                break;
            case "channel":
                target = NavigationTarget.FORCE_CHANNEL;
                break;
            default:
                if (resources != null && first.equalsIgnoreCase(resources.getString(com.alroto.starzplay.android.R.string.deeplink_downloads))) {
                    target = NavigationTarget.DOWNLOADS;
                } else {
                    final DeepLinkData unknown = new DeepLinkData(null, null, null, null, null, null, null);
                    unknown.uri = uri.toString();
                    unknown.error = "Unsupported link " + uri;
                    return new DeepLinkResult(unknown, unknown.error);
                }
                break;
        }
        if ((target == NavigationTarget.DETAIL || target == NavigationTarget.LANDING_EDITORIAL) && TextUtils.isEmpty(id)) {
            return new DeepLinkResult(null, "Missing id in " + uri);
        }

        String source = query(uri, "source");
        if (source == null) {
            source = uri.getHost();
        }
        final DeepLinkData data = new DeepLinkData(target, id, parentId, payload, query(uri, "code"), source,
                CampaignInfo.from(uri));
        data.uri = uri.toString();
        data.path = uri.getPath();
        data.pin = query(uri, "pin");
        data.promo = query(uri, "promo");
        if (data.promo == null && target == NavigationTarget.OFFER) {
            data.promo = second;
        }
        data.autoPlay = autoPlay || isTrue(query(uri, "autoplay"));
        data.autoDownload = isTrue(query(uri, "download"));
        data.autoAddToPlaylist = isTrue(query(uri, "addtolist"));
        if (context != null && !TextUtils.isEmpty(data.promo)) {
            // An offer code is kept until it is used or cleared, so a later purchase still gets it.
            final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            prefs.edit().putString(PREF_PERSISTING_OFFER, data.promo).apply();
        }
        return new DeepLinkResult(data, null);
    }

    private static String query(Uri uri, String name) {
        try {
            final String value = uri.getQueryParameter(name);
            return TextUtils.isEmpty(value) ? null : value;
        } catch (UnsupportedOperationException opaque) {
            return null;
        }
    }

    private static boolean isTrue(String value) {
        return "true".equalsIgnoreCase(value) || "1".equals(value);
    }
}
