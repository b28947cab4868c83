/*
 * Collects app analytics events and hands them to a Tealium-based pipeline through one shared
 * stream whose concrete class is chosen by the subclass passed to initialize. Each send method
 * asks the subclass's defaultProperties for a builder, adds event-specific keys and calls
 * sendEvent. sendEvent checks consent and setup, looks up advertising info on a background
 * executor, and then has dispatchEvent add the fixed Tealium fields and post the payload to the
 * messenger built in prepare. Screen, referring page, search and filter state live on the
 * instance, while swimlane, navigation, milestone and home-origin state are static and shared by
 * all instances. initialize must run before getInstance returns non-null, and prepare must build
 * api before anything is dispatched.
 */
package com.alroto.android.starzcommon.reporting.tealium;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.widget.Toast;

import app.activation.AuthManager;
import app.activation.LoaderRegistry;
import app.activation.UserDataManager;
import app.content.AppConfig;
import app.content.Artist;
import app.content.CarouselItem;
import app.content.Content;
import app.content.JsonEntity;
import app.content.Promotion;
import app.content.UserAccount;
import app.content.UserInfo;
import app.player.LanguageTag;
import tasks.AdvertisingIdTask;
import types.ContentType;

import com.google.android.gms.common.ConnectionResult;
import com.alroto.android.starzcommon.util.AppUtil;



import app.event.ModelEvent;
import app.event.UrlEvent;
import app.model.Session;

import te.f;
import te.h_2;
import te.s_2;
import te.t_2;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.EventListener;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.Executors;

public abstract class BaseEventStream {

    public static final String CAST_AIRPLAY = "airplay";
    public static final String CAST_CHROMECAST = "chromecast";
    public static final String CAST_NONE = "no cast detected";

    /**
     * Shared-preferences key holding a trace id that debug builds rejoin at startup through
     * sendStartedExperienceEvent.
     */
    public static final String KEY_TEALIUM_TRACE_ID = "key_tealium_trace_id";

    /**
     * Both formatters are shared static instances that the static block pins to GMT, so the
     * timestamp pattern prints its zone part as +0000 whatever the device zone is.
     */
    protected static final SimpleDateFormat fmtWeekDay = new SimpleDateFormat("EEEE");
    protected static final SimpleDateFormat fmtTimestamp = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
    /**
     * Device labels; getDeviceType returns exactly one of these six.
     */
    protected static final String DEVICE_ANDROID_MOBILE = "Android Handset";
    protected static final String DEVICE_ANDROID_TABLET = "Android Tablet";
    protected static final String DEVICE_ANDROID_TV = "Android TV";
    protected static final String DEVICE_FIRE_TV = "Amazon Fire TV";
    protected static final String DEVICE_PORTAL_TV = "Portal TV";
    protected static final String DEVICE_VR = "Oculus VR";
    /**
     * Reported as the affiliate whenever the user info carries no affiliate name.
     */
    protected static final String NO_AFFILIATE = "NA";
    /**
     * Video-type labels returned by resolveVideoType; the Free variants are chosen when the
     * content reports itself as subscribed.
     */
    public static final String VIDEO_TYPE_BONUS = "Extra";
    public static final String VIDEO_TYPE_BONUS_FREE = "Free Extra";
    public static final String VIDEO_TYPE_MOVIE = "Full Length";
    public static final String VIDEO_TYPE_MOVIE_FREE = "Free Full Length";
    public static final String VIDEO_TYPE_NA = "NA";
    public static final String VIDEO_TYPE_PREVIEW = "Trailer";
    private static final String STAG = "BaseEventStream";
    /**
     * The single stream instance, set by initialize through reflection and returned by
     * getInstance; it stays null until initialize has run.
     */
    private static BaseEventStream helper;
    protected final Application app;
    protected final Context appContext;
    /**
     * Header and position of the swimlane last interacted with, set from outside through the
     * static setters. The senders print only positions above zero as numbers, so the initial -1
     * and zero both go out as the n/a tag.
     */
    private static String lastSwimlaneHeader;
    private static int lastSwimlanePosition = -1;
    /**
     * Playback position in milliseconds of the last milestone sent. sendInitiatedPlaybackEvent
     * zeroes it, so each playback starts its own milestone sequence.
     */
    private static long lastMilestoneSent = 0;
    /**
     * Last navigation item and last settings item reported; they are used to drop repeats of the
     * same item in a row.
     */
    private static String navigated;
    private static String navigatedSettings;
    /**
     * Swimlane headers already reported as scrolled on the current screen. sendViewedScreenEvent
     * empties the list, so each header can be reported once per screen visit.
     */
    private static List<String> engagedSwimlanes = new ArrayList<>();
    /**
     * One-shot flag: the next event that passes the gates in sendEvent clears it and, if an email
     * is known, carries that email.
     */
    private static boolean sendEmailNext;
    /**
     * Login method reported by sendLoggedInEvent; it holds the device tag until setLoginAuthMethod
     * replaces it.
     */
    private static String loginAuthMethod = EventStreamProperty.auth_method_device.getTag();
    /**
     * True when the last navigation item was home. Only sendNavigatedEvent sets it, and playback,
     * my-list and screen events copy it into from_home.
     */
    private static boolean fromHome = true;
    /**
     * Category stored by sendSelectedBrowseCategoryEvent and reused as the browse_category of
     * later filter events.
     */
    private static String browseCategory;
    /**
     * Concatenating a Class uses its toString, so this key reads "class " plus the concrete
     * subclass name plus the suffix, and it differs per subclass.
     */
    private final String IS_USER_ALIASED_BEFORE_ON_THIS_DEVICE = getClass() + ".IS_USER_ALIASED_BEFORE_ON_THIS_DEVICE";
    private final List<EventKey> timedEvent = new ArrayList<>();
    private final List<EventKey> timedEventPostponed = new ArrayList<>();
    protected final String TAG = AppUtil.describeObject(this);
    /**
     * When true, the next getInstance call reruns prepare; prepare resets it to false as its first
     * step.
     */
    protected boolean isApiKeyLocal = false;
    protected String apiKey;
    /**
     * Built by prepare. While it is null, sendEvent drops every event and joinTrace and leaveTrace
     * do nothing.
     */
    protected h_2 api;
    /**
     * sendViewedScreenEvent moves currentPage into referringPage before it stores the new screen
     * name.
     */
    private String currentPage;
    private String referringPage = null;
    /**
     * Last keyword sent and the one before it; sendSearchedEvent shifts both on each new keyword.
     */
    private String currentSearch;
    private String previousSearch = null;
    /**
     * Last filter values seen by sendAppliedFilterEvent, compared case-insensitively to flag which
     * filters changed. Release year and runtime start empty, so the first non-empty value counts
     * as a change.
     */
    private String lastContentTypeFilter = EventStreamProperty.content_type_filter_all.getTag();
    private String lastReleaseYearFilter = "";
    private String lastRuntimeFilter = "";
    /**
     * Screen name last reported as exited, kept so the same screen is not reported twice in a row.
     */
    private String exitedPage;

    static {
        fmtWeekDay.setTimeZone(TimeZone.getTimeZone("GMT"));
        fmtTimestamp.setTimeZone(TimeZone.getTimeZone("GMT"));
    }

    /**
     * Keeps the Application and its application context. The context is what the Play Services
     * check, the device id loader, tablet detection and the advertising lookup receive.
     */
    public BaseEventStream(Application application) {
        app = application;
        appContext = application.getApplicationContext();
    }

    /**
     * Reports the last swimlane as scrolled at most once per screen. The header must be non-empty
     * and not yet in engagedSwimlanes, and it is recorded after the event has been sent. The call
     * goes through getInstance, so initialize must have run.
     */
    public static void engageWithLastSwimlane() {
        if (getLastSwimlaneHeader() != null && !getLastSwimlaneHeader().isEmpty() && !engagedSwimlanes.contains(getLastSwimlaneHeader())) {
            getInstance().sendScrolledSwimlaneEvent();
            engagedSwimlanes.add(getLastSwimlaneHeader());
        }
    }

    /**
     * Synchronized, so the optional re-prepare and the read of helper happen under one lock. It
     * returns null before initialize. When the instance has isApiKeyLocal set, prepare runs again
     * here and rebuilds api.
     */
    public static synchronized BaseEventStream getInstance() {
        BaseEventStream stream = helper;
        if (stream != null && stream.isApiKeyLocal) {
            stream.prepare();
        }
        return helper;
    }

    public static String getLastSwimlaneHeader() {
        return lastSwimlaneHeader;
    }

    public static int getLastSwimlanePosition() {
        return lastSwimlanePosition;
    }

    /**
     * Returns the account's userId from the cached user info, or null when no user info or no
     * account is loaded.
     */
    public static String getViewerId() {
        String viewerId = null;
        UserInfo userInfo = UserDataManager.getInstance().info.getData();
        if (userInfo != null && userInfo.getAccount() != null) {
            viewerId = userInfo.getAccount().userId;
        }
        return viewerId;
    }

    /**
     * Creates the stream once: if an instance already exists the call returns at once. Otherwise
     * the given subclass is built through its public constructor taking an Application, stored in
     * helper, and prepared. Any failure, including a missing constructor or an exception thrown by
     * prepare, is rethrown wrapped in a RuntimeException.
     */
    public static <T extends BaseEventStream> void initialize(Application application, Class<T> streamClass) {
        if (getInstance() != null) {
            return;
        }
        try {
            // helper is assigned before prepare runs because prepare reads the data source id
            // through helper rather than through this.
            BaseEventStream stream =
                    helper = (BaseEventStream) streamClass.getConstructor(new Class[]{Application.class}).newInstance(new Object[]{application});
            stream.prepare();
            return;
        } catch (Exception e) {
            throw new RuntimeException("DEV ERROR", e);
        }
    }

    /**
     * Maps the Play Services availability result to a label. Codes not listed return null, and
     * getDeviceMetricsProps then leaves the property out.
     */
    private String getGooglePlayServices() {
        String gps;
        try {
            int errCode = com.google.android.gms.common.GooglePlayServicesUtilLight.isGooglePlayServicesAvailable(appContext, com.google.android.gms.common.GoogleApiAvailabilityLight.GOOGLE_PLAY_SERVICES_VERSION_CODE);
            switch (errCode) {
                case ConnectionResult.SUCCESS:
                    gps = "available";
                    break;
                case ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED:
                    gps = "out of date";
                    break;
                case ConnectionResult.SERVICE_DISABLED:
                    gps = "disabled";
                    break;
                case ConnectionResult.SERVICE_INVALID:
                    gps = "invalid";
                    break;
                case ConnectionResult.SERVICE_MISSING:
                    gps = "missing";
                    break;
                default:
                    gps = null;
                    break;
            }
        } catch (NoClassDefFoundError notFound) {
            // Google Play Services is not included in this build
            gps = "not included";
        } catch (RuntimeException rte) {
            // Any other runtime failure of the check is reported as not configured instead of
            // stopping the metrics build.
            gps = "not configured";
        }
        return gps;
    }

    /**
     * Runs in the advertising task's callback, after sendEvent has already gated the event. With
     * limitAdTracking null, neither advertising property is added. Otherwise advertising_enabled
     * is its negation, and the id is replaced by the fixed constant when tracking is limited or no
     * id came back. Example: limitAdTracking false with a null id gives advertising_enabled "true"
     * and the constant id.
     */
    private void dispatchEvent(PropertyBuilder props, EventKey eventKey, String advertisingId, Boolean limitAdTracking) {
        if (limitAdTracking != null) {
            props.addProperty(EventStreamProperty.device_advertising_enabled, Boolean.toString(!limitAdTracking));
            if ((limitAdTracking) || (advertisingId == null)) {
                advertisingId = "00000000-0000-0000-0000-000000000000";
            }
            props.addProperty(EventStreamProperty.device_advertising_id, advertisingId);
        }
        // api is read at dispatch time, so an event queued before a later prepare goes to the api
        // object that prepare built.
        h_2 api = this.api;
        String tag = eventKey.getTag();
        // The builder's map seeds the payload, and one tag fills all three name keys. Those keys
        // would be skipped for an empty tag, but sendEvent already drops such events.
        Session dispatch = new Session(props.data);
        if (!TextUtils.isEmpty(tag)) {
            dispatch.data.put("link_id", tag);
            dispatch.data.put("event_name", tag);
            dispatch.data.put("tealium_event", tag);
        }
        // Adds a fixed call type and event type, plus account, profile and visitor id values read
        // from fields of the api object built in prepare.
        dispatch.data.put("call_type", "link");
        dispatch.data.put("tealium_event_type", "activity");
        dispatch.data.put("tealium_account", api.c);
        dispatch.data.put("tealium_profile", api.d);
        dispatch.data.put("tealium_vid", api.b.j);
        s_2 messenger = (s_2) api.a;
        // Two events are built around the same Session and posted to the messenger in this order.
        messenger.d(new ModelEvent(dispatch));
        messenger.d(new oe.b_2(dispatch));
    }

    public static void setLastSwimlaneHeader(String header) {
        lastSwimlaneHeader = header;
    }

    public static void setLastSwimlanePosition(int position) {
        lastSwimlanePosition = position;
    }

    /**
     * Kept in a static field and reported by every later sendLoggedInEvent until it is set again.
     */
    public static void setLoginAuthMethod(String authMethod) {
        loginAuthMethod = authMethod;
    }

    public static void setSendEmailNext(boolean active) {
        sendEmailNext = active;
    }

    /**
     * Falls back to NO_AFFILIATE when the user info, its metrics config or the affiliate name is
     * missing.
     */
    public String getAffiliate() {
        UserInfo userInfo = UserDataManager.getInstance().info.getData();

        if (userInfo != null && userInfo.metricsConfig != null && userInfo.metricsConfig.affiliateName != null) {
            return userInfo.metricsConfig.affiliateName;
        }

        return NO_AFFILIATE;
    }

    /**
     * Uses the enum constant's name, which can differ from the toString value that most senders
     * put in stz_content_type.
     */
    public String getContentType(Content content) {
        return content.contentType.name();
    }

    public String getCurrentPage() {
        return currentPage;
    }

    /**
     * If the configuration has not loaded, the id comes from the device id loader using the app
     * context. Otherwise the configuration's analytics params supply it.
     */
    public String getDeviceId() {
        if (LoaderRegistry.getInstance().configurationLoader.getData() == null) {
            return LoaderRegistry.getInstance().deviceIdLoader.getData().loadDeviceId(appContext);
        }
        return LoaderRegistry.getInstance().configurationLoader.getData().analyticsParams.deviceId;
    }

    /**
     * Starts a new builder rather than one from defaultProperties. A null Build brand,
     * manufacturer or model is sent as UNKNOWN. Display metrics come from Resources.getSystem, so
     * they reflect the system's resources rather than the app's configuration.
     */
    public PropertyBuilder getDeviceMetricsProps() {
        DisplayMetrics displayMetrics = Resources.getSystem().getDisplayMetrics();
        String googlePlayServices = getGooglePlayServices();

        PropertyBuilder props = new PropertyBuilder();
        props.addProperty(EventStreamProperty.brand, (Build.BRAND == null) ? "UNKNOWN" : Build.BRAND);
        props.addProperty(EventStreamProperty.manufacturer, (Build.MANUFACTURER == null) ? "UNKNOWN" : Build.MANUFACTURER);
        props.addProperty(EventStreamProperty.model_name, (Build.MODEL == null) ? "UNKNOWN" : Build.MODEL);
        if (displayMetrics != null) {
            props.addProperty(EventStreamProperty.screen_dpi, Integer.toString(displayMetrics.densityDpi));
            props.addProperty(EventStreamProperty.screen_height, Integer.toString(displayMetrics.heightPixels));
            props.addProperty(EventStreamProperty.screen_width, Integer.toString(displayMetrics.widthPixels));
        }

        if (googlePlayServices != null) {
            props.addProperty(EventStreamProperty.google_play_services, googlePlayServices);
        }
        return props;
    }

    /**
     * The checks run in a fixed order and the first match wins. A Fire TV is never labelled a
     * generic TV, a TV is never labelled VR or tablet, and the handset label is the fallback.
     * Among TVs, a manufacturer string containing the checked substring gives DEVICE_PORTAL_TV.
     */
    public String getDeviceType() {
        if (AppUtil.isFireTv) {
            return DEVICE_FIRE_TV;
        }
        if (AppUtil.isTvDevice) {
            return Build.MANUFACTURER.contains("Facebook") ? DEVICE_PORTAL_TV : DEVICE_ANDROID_TV;
        }
        if (AppUtil.isVrDevice) {
            return DEVICE_VR;
        }
        if (AppUtil.isTabletContext(appContext)) {
            return DEVICE_ANDROID_TABLET;
        }
        return DEVICE_ANDROID_MOBILE;
    }

    public String getReferringPage() {
        return referringPage;
    }

    public boolean isLoggedIn() {
        return AuthManager.getInstance().isAuthenticated();
    }

    public boolean isNotAuthorized() {
        return AuthManager.getInstance().isAuthenticatedNoAuthz();
    }

    /**
     * Does nothing until prepare has built api. Otherwise it posts a UrlEvent carrying the id and
     * stores the id under the tealium_trace_id tag in a map reached through api.
     */
    public void joinTrace(String traceId) {
        if (api != null) {
            ((s_2) api.a).d(new UrlEvent(traceId, false));
            api.b.b.put(EventStreamProperty.tealium_trace_id.getTag(), traceId);
        }
    }

    /**
     * Posts a UrlEvent with a null id; the id stored by joinTrace is left in place.
     */
    public void leaveTrace() {
        if (api != null) {
            ((s_2) api.a).d(new UrlEvent(null, false));
        }
    }

    /**
     * Rebuilds the api object from scratch. It picks environment and log level from the debug
     * flag, asks the subclass for its data source id, configures and builds the objects, and
     * stores the result in api. isApiKeyLocal is cleared first, so the getInstance call at the end
     * cannot re-enter prepare. With an empty data source id it returns before touching api, which
     * keeps any earlier api or leaves it null so events are dropped.
     */
    public void prepare() {
        isApiKeyLocal = false;
        String environment;
        String logLevel;
        if (AppUtil.isDebug) {
            environment = "dev";
            logLevel = "dev";
        } else {
            environment = "prod";
            logLevel = "silent";
        }
        te.g_2 b = new te.g_2(app, environment);
        // Read through helper, so initialize must have stored the instance before this line runs.
        String id = helper.getDataSourceId();
        if (TextUtils.isEmpty(id)) {
            return;
        }
        b.k = TextUtils.isEmpty(id) ? null : id;
        b.p = logLevel;
        // map the log level name to the logger's numeric level
        me.b_2 logger = b.i;
        // A debug build passes "dev" and stores 2. A release build passes "silent", which matches
        // no case and stores Integer.MAX_VALUE. Lowercasing with Locale.ROOT keeps the match
        // independent of the device language.
        switch (logLevel.toLowerCase(Locale.ROOT)) {
            case "qa":
                logger.b = 4;
                break;
            case "dev":
                logger.b = 2;
                break;
            case "prod":
                logger.b = 7;
                break;
            default:
                logger.b = Integer.MAX_VALUE;
                break;
        }
        f tealiumConfig = new f(b);
        me.b_2 configLogger = tealiumConfig.i;
        s_2 messenger;
        // The static single-thread scheduled executor is created on first use under the class lock
        // and reused by later prepare calls. The messenger is built inside the same lock.
        synchronized (t_2.class) {
            if (t_2.a == null) {
                t_2.a = Executors.newSingleThreadScheduledExecutor();
            }
            messenger = new s_2(configLogger);
        }
        if (tealiumConfig.n) {
            throw null;
        }
        // Listeners from the config are registered on the messenger before the api object is
        // constructed around it.
        for (EventListener listener : tealiumConfig.g) {
            messenger.b(listener);
        }
        h_2 api = new h_2(tealiumConfig, messenger);
        // The new api object is stored in a static field of its class under a fixed string key.
        h_2.e.put("starz", api);
        me.c_2 apiMessenger = api.a;
        ((s_2) apiMessenger).b(new te.j_2(tealiumConfig, apiMessenger));
        ((s_2) api.a).d.submit(new te.e_2(api, tealiumConfig));
        // api is assigned only after the registration and task submission above; until then
        // sendEvent keeps using the previous value.
        this.api = api;

        // On non-TV devices, startup also replays a saved trace id in debug builds through
        // sendStartedExperienceEvent.
        if (!AppUtil.isTvDevice) {
            getInstance().sendStartedExperienceEvent();
        }
    }

    /**
     * Switches on the content type's declaration position rather than on the constant, so
     * reordering ContentType changes the result. Positions 1 and 2 give the trailer and extra
     * labels, positions 0, 3, 4, 5 and 7 give full length, and any other position, such as 6,
     * gives NA. For extras and full length, subscribed content gets the Free label; getSubscribed
     * must be non-null there because it is unboxed. Example: position 2 with subscribed true gives
     * VIDEO_TYPE_BONUS_FREE.
     */
    public String resolveVideoType(Content content) {
        switch (content.contentType.ordinal()) {
            case 1:
                return VIDEO_TYPE_PREVIEW;
            case 2:
                if (content.getSubscribed().booleanValue()) {
                    return VIDEO_TYPE_BONUS_FREE;
                }
                return VIDEO_TYPE_BONUS;
            case 0:
            case 3:
            case 4:
            case 5:
            case 7:
                if (content.getSubscribed().booleanValue()) {
                    return VIDEO_TYPE_MOVIE_FREE;
                }
                return VIDEO_TYPE_MOVIE;
            default:
                return VIDEO_TYPE_NA;
        }
    }

    /**
     * Player events such as this one put the authenticated user id from AuthManager into
     * session_id.
     */
    public void sendActivatedFullscreenEvent() {
        PropertyBuilder props = defaultProperties();
        props.addProperty(EventStreamProperty.session_id, AuthManager.getInstance().getUserId());
        sendEvent(EventStreamEvent.ACTIVATED_FULLSCREEN, props);
    }

    /**
     * screen_name is the page current at call time, as tracked by sendViewedScreenEvent.
     */
    public void sendAddedProfileEvent() {
        PropertyBuilder props = defaultProperties();
        props.addProperty(EventStreamProperty.screen_name, currentPage);
        sendEvent(EventStreamEvent.ADDED_PROFILE, props);
    }

    public void sendAddedToMyListEvent(Content content) {
        PropertyBuilder props = defaultProperties();
        // content must be non-null. Only episodes and seasoned series get a real show value;
        // everything else sends the n/a tag.
        props.addProperty(EventStreamProperty.content_id, content.id);
        props.addProperty(EventStreamProperty.referring_page, referringPage);
        props.addProperty(EventStreamProperty.stz_content_type, content.contentType.toString());
        props.addProperty(EventStreamProperty.video_title, content.title);
        props.addProperty(EventStreamProperty.screen_name, currentPage);
        if (content.contentType == ContentType.Episode) {
            props.addProperty(EventStreamProperty.show, content.subtitle);
        } else if (content.contentType == ContentType.SeriesSeasoned) {
            props.addProperty(EventStreamProperty.show, content.title);
        } else {
            props.addProperty(EventStreamProperty.show, EventStreamProperty.n_a.getTag());
        }
        // from_home reflects the last navigation item reported, not the current screen.
        props.addProperty(EventStreamProperty.from_home, Boolean.toString(fromHome));
        sendEvent(EventStreamEvent.ADDED_TO_MY_LIST, props);
    }

    /**
     * All three filters must be non-null, since each is the receiver of equalsIgnoreCase. Each
     * changed flag compares the argument with the last value ignoring case, and the stored value
     * is updated only when it changed. Example: lastRuntimeFilter is empty, so a call with "90"
     * sends updated_run_time_filter true and stores "90"; a second call with "90" sends false.
     */
    public void sendAppliedFilterEvent(
            String contentTypeFilter, String releaseYearFilter, String runtimeFilter) {
        PropertyBuilder props = defaultProperties();
        props.addProperty(EventStreamProperty.screen_name, EventStreamScreen.view_all_filter_drawer.getTag());
        // Uses the category stored by the last sendSelectedBrowseCategoryEvent, which is null if
        // none was selected.
        props.addProperty(EventStreamProperty.browse_category, browseCategory);

        boolean contentTypeChanged = !contentTypeFilter.equalsIgnoreCase(lastContentTypeFilter);
        boolean releaseYearChanged = !releaseYearFilter.equalsIgnoreCase(lastReleaseYearFilter);
        boolean runtimeChanged = !runtimeFilter.equalsIgnoreCase(lastRuntimeFilter);

        if (contentTypeChanged) {
            lastContentTypeFilter = contentTypeFilter;
        }

        if (releaseYearChanged) {
            lastReleaseYearFilter = releaseYearFilter;
        }

        if (runtimeChanged) {
            lastRuntimeFilter = runtimeFilter;
        }

        props.addProperty(EventStreamProperty.updated_content_type_filter, Boolean.toString(contentTypeChanged));
        props.addProperty(EventStreamProperty.content_type_filter, contentTypeFilter);
        props.addProperty(EventStreamProperty.updated_release_year_filter, Boolean.toString(releaseYearChanged));
        props.addProperty(EventStreamProperty.release_year_filter, releaseYearFilter);
        props.addProperty(EventStreamProperty.updated_run_time_filter, Boolean.toString(runtimeChanged));
        props.addProperty(EventStreamProperty.run_time_filter, runtimeFilter);

        sendEvent(EventStreamEvent.APPLIED_FILTER, props);
    }

    /**
     * A null tag or the naTag constant sends the n/a tag; any other tag sends its override or tag.
     */
    public void sendChangedAudioLanguageEvent(LanguageTag languageTag) {
        PropertyBuilder props = defaultProperties();
        props.addProperty(EventStreamProperty.session_id, AuthManager.getInstance().getUserId());
        String audioLanguageTag = EventStreamProperty.n_a.getTag();
        if (languageTag != null && languageTag != LanguageTag.naTag) {
            audioLanguageTag = languageTag.getOverrideOrTag();
        }

        props.addProperty(EventStreamProperty.audio_language, audioLanguageTag);
        sendEvent(EventStreamEvent.CHANGED_AUDIO_LANGUAGE, props);
    }

    /**
     * A null tag or the naTag constant sends "off"; any other tag sends its override or tag in
     * lower case.
     */
    public void sendChangedSubtitleEvent(LanguageTag languageTag) {
        PropertyBuilder props = defaultProperties();
        props.addProperty(EventStreamProperty.session_id, AuthManager.getInstance().getUserId());
        String subtitle = "off";
        if (languageTag != null && languageTag != LanguageTag.naTag) {
            subtitle = languageTag.getOverrideOrTag().toLowerCase();
        }
        props.addProperty(EventStreamProperty.subtitle, subtitle);
        sendEvent(EventStreamEvent.CHANGED_SUBTITLE, props);
    }

    /**
     * max_volume_level is always 100. Content fields are added only for non-null content, with
     * top_content_id set to the parent id for episodes and to the n/a tag otherwise.
     */
    public void sendChangedVolumeEvent(
            int volumeLevel, long positionMillis, Content content, String codec, String outputDevice) {
        PropertyBuilder props = defaultProperties();
        props.addProperty(EventStreamProperty.session_id, AuthManager.getInstance().getUserId());
        props.addProperty(EventStreamProperty.max_volume_level, Integer.toString(100));
        props.addProperty(EventStreamProperty.new_volume_level, Integer.toString(volumeLevel));
        props.addProperty(EventStreamProperty.position_milliseconds, Long.toString(positionMillis));
        props.addProperty(EventStreamProperty.codec, codec);
        props.addProperty(EventStreamProperty.output_device, outputDevice);
        if (content != null) {
            props.addProperty(EventStreamProperty.content_id, content.id);
            if (content.contentType == ContentType.Episode) {
                props.addProperty(EventStreamProperty.top_content_id, content.parentId);
            } else {
                props.addProperty(EventStreamProperty.top_content_id, EventStreamProperty.n_a.getTag());
            }
        }
        sendEvent(EventStreamEvent.CHANGED_VOLUME, props);
    }

    public void sendClearedFiltersEvent() {
        PropertyBuilder props = defaultProperties();
        props.addProperty(EventStreamProperty.screen_name, EventStreamScreen.view_all_filter_drawer.getTag());
        sendEvent(EventStreamEvent.CLEARED_FILTERS, props);
    }

    /**
     * content must be non-null. Episodes carry the parent id, the show from the subtitle, the
     * season number and the episode name. Any other content sends the n/a tag for all four, so the
     * payload has the same keys either way.
     */
    public void sendCompletedDownloadEvent(
            Content content, boolean success, String downloadLength, String contentSize, int attempt, int maxAttempt, String downloadType) {
        PropertyBuilder props = defaultProperties();
        props.addProperty(EventStreamProperty.referring_page, referringPage);
        props.addProperty(EventStreamProperty.stz_content_type, content.contentType.toString());
        props.addProperty(EventStreamProperty.video_title, content.title);
        props.addProperty(EventStreamProperty.screen_name, currentPage);
        props.addProperty(EventStreamProperty.content_id, content.id);
        if (content.contentType == ContentType.Episode) {
            props.addProperty(EventStreamProperty.top_content_id, content.parentId);
            props.addProperty(EventStreamProperty.show, content.subtitle);
            props.addProperty(EventStreamProperty.season, Integer.toString(content.getSeasonNumber()));
            props.addProperty(EventStreamProperty.episode, content.episodeName);
        } else {
            props.addProperty(EventStreamProperty.top_content_id, EventStreamProperty.n_a.getTag());
            props.addProperty(EventStreamProperty.show, EventStreamProperty.n_a.getTag());
            props.addProperty(EventStreamProperty.season, EventStreamProperty.n_a.getTag());
            props.addProperty(EventStreamProperty.episode, EventStreamProperty.n_a.getTag());
        }
        props.addProperty(EventStreamProperty.session_id, AuthManager.getInstance().getUserId());
        props.addProperty(EventStreamProperty.success, Boolean.toString(success));
        props.addProperty(EventStreamProperty.download_time, downloadLength);
        props.addProperty(EventStreamProperty.size, contentSize);
        props.addProperty(EventStreamProperty.attempt, Integer.toString(attempt));
        props.addProperty(EventStreamProperty.max_attempts, Integer.toString(maxAttempt));
        props.addProperty(EventStreamProperty.download_type, downloadType);
        sendEvent(EventStreamEvent.COMPLETED_DOWNLOAD, props);
    }

    public void sendCompletedPaymentEvent(
            String paymentMethod, boolean renew) {
        PropertyBuilder props = defaultProperties();
        props.addProperty(EventStreamProperty.payment_method, paymentMethod);
        // referringPage is the screen that was current before the present one.
        props.addProperty(EventStreamProperty.referring_page, referringPage);
        props.addProperty(EventStreamProperty.renew, Boolean.toString(renew));
        sendEvent(EventStreamEvent.COMPLETED_PAYMENT, props);
    }

    /**
     * end_time_milliseconds carries the playback position passed in.
     */
    public void sendCompletedPlaybackEvent(long positionMillis) {
        PropertyBuilder props = defaultProperties();
        props.addProperty(EventStreamProperty.session_id, AuthManager.getInstance().getUserId());
        props.addProperty(EventStreamProperty.end_time_milliseconds, Long.toString(positionMillis));
        sendEvent(EventStreamEvent.COMPLETED_PLAYBACK, props);
    }

    public void sendCompletedSeekEvent(long positionMillis) {
        PropertyBuilder props = defaultProperties();
        props.addProperty(EventStreamProperty.session_id, AuthManager.getInstance().getUserId());
        props.addProperty(EventStreamProperty.end_position_milliseconds, Long.toString(positionMillis));
        sendEvent(EventStreamEvent.COMPLETED_SEEK, props);
    }

    /**
     * content must be non-null; its title and content type are read directly.
     */
    public void sendCompletedShareEvent(
            Content content, String shareType) {
        PropertyBuilder props = defaultProperties();
        props.addProperty(EventStreamProperty.screen_name, currentPage);
        props.addProperty(EventStreamProperty.share_type, shareType);
        props.addProperty(EventStreamProperty.video_title, content.title);
        props.addProperty(EventStreamProperty.stz_content_type, content.contentType.toString());
        sendEvent(EventStreamEvent.COMPLETED_SHARE, props);
    }

    /**
     * referring_page is fixed to the plan selection screen tag, not the tracked referringPage.
     * auth_method may be null, which the builder stores as a null value, and the email is added
     * only when one is known.
     */
    public void sendCreatedAccountEvent() {
        PropertyBuilder props = defaultProperties();
        UserAccount userAccount = UserDataManager.getInstance().accountDetails.getData();
        String email = userAccount != null ? userAccount.getEmail() : null;
        String authMethod = userAccount != null ? userAccount.getAuthMethodTag() : null;
        props.addProperty(EventStreamProperty.referring_page, EventStreamScreen.plan_selection.getTag());
        props.addProperty(EventStreamProperty.auth_method, authMethod);
        if (email != null) {
            props.addProperty(EventStreamProperty.email_address, email);
        }
        sendEvent(EventStreamEvent.CREATED_ACCOUNT, props);
    }

    public void sendDeletedProfileEvent() {
        PropertyBuilder props = defaultProperties();
        props.addProperty(EventStreamProperty.screen_name, currentPage);
        sendEvent(EventStreamEvent.DELETED_PROFILE, props);
    }

    /**
     * The counts arrive as strings and are sent unchanged.
     */
    public void sendEditedMyListEvent(
            String deletedDownloadsCount, String deletedPlaylistCount, String deletedFavoritesCount) {
        PropertyBuilder props = defaultProperties();
        props.addProperty(EventStreamProperty.screen_name, currentPage);
        props.addProperty(EventStreamProperty.deleted_downloads, deletedDownloadsCount);
        props.addProperty(EventStreamProperty.deleted_playlist_items, deletedPlaylistCount);
        props.addProperty(EventStreamProperty.deleted_favorites, deletedFavoritesCount);
        sendEvent(EventStreamEvent.EDITED_MY_LIST, props);
    }

    /**
     * Both ratings are sent as given, null included.
     */
    public void sendEditedParentalControlsEvent(String movieRating, String tvRating) {
        PropertyBuilder props = defaultProperties();
        props.addProperty(EventStreamProperty.movie_max_rating, movieRating);
        props.addProperty(EventStreamProperty.tv_max_rating, tvRating);
        sendEvent(EventStreamEvent.EDITED_PARENTAL_CONTROLS, props);
    }

    public void sendEditedProfileEvent(boolean updateImg, boolean updateName) {
        PropertyBuilder props = defaultProperties();
        props.addProperty(EventStreamProperty.screen_name, currentPage);
        props.addProperty(EventStreamProperty.updated_profile_avatar, Boolean.toString(updateImg));
        props.addProperty(EventStreamProperty.updated_profile_name, Boolean.toString(updateName));
        sendEvent(EventStreamEvent.EDITED_PROFILE, props);
    }

    /**
     * content and cta must be non-null; the cta contributes its tag.
     */
    public void sendEngagedWithEdCollectionEvent(
            Content content, EventStreamProperty cta) {
        PropertyBuilder props = defaultProperties();
        props.addProperty(EventStreamProperty.ed_collection_landing_cta, cta.getTag());
        props.addProperty(EventStreamProperty.stz_content_type, content.contentType.toString());
        props.addProperty(EventStreamProperty.video_title, content.title);
        sendEvent(EventStreamEvent.ENGAGED_WITH_ED_COLLECTION_LANDING, props);
    }

    /**
     * content and cta must be non-null; coming_soon is filled from isComplete.
     */
    public void sendEngagedWithFeatureBannerEvent(
            Content content, EventStreamProperty cta) {
        PropertyBuilder props = defaultProperties();
        props.addProperty(EventStreamProperty.stz_content_type, content.contentType.toString());
        props.addProperty(EventStreamProperty.coming_soon, Boolean.toString(content.isComplete()));
        props.addProperty(EventStreamProperty.featured_cta, cta.getTag());
        props.addProperty(EventStreamProperty.video_title, content.title);
        sendEvent(EventStreamEvent.ENGAGED_WITH_FEATURE_BANNER, props);
    }

    /**
     * status carries the tag of the attempt status passed in, which must be non-null.
     */
    public void sendEnteredAccountEmailEvent(
            boolean recognized, EventStreamProperty attemptStatus) {
        PropertyBuilder props = defaultProperties();
        props.addProperty(EventStreamProperty.screen_name, currentPage);
        props.addProperty(EventStreamProperty.recognized_email, Boolean.toString(recognized));
        props.addProperty(EventStreamProperty.status, attemptStatus.getTag());
        sendEvent(EventStreamEvent.ENTERED_ACCOUNT_EMAIL, props);
    }

    public void sendEnteredAccountPinEvent(EventStreamProperty attemptStatus) {
        PropertyBuilder props = defaultProperties();
        props.addProperty(EventStreamProperty.screen_name, currentPage);
        props.addProperty(EventStreamProperty.status, attemptStatus.getTag());
        sendEvent(EventStreamEvent.ENTERED_ACCOUNT_PIN, props);
    }

    /**
     * The campaign's utm_content is reported as the deep link content id.
     */
    public void sendEnteredFromDeeplinkEvent(String action, String source,
            com.alroto.android.starzcommon.IntegrationActivity.CampaignInfo campaign) {
        // A null campaign becomes a null content id, which the overload below reports as the n/a
        // tag.
        sendEnteredFromDeeplinkEvent(action, source, campaign == null ? null : campaign.content);
    }

    /**
     * action must be non-null because it is lowercased. source goes out as the campaign id, and a
     * null or empty content id is sent as the n/a tag.
     */
    public void sendEnteredFromDeeplinkEvent(
            String action, String source, String contentId) {
        PropertyBuilder props = defaultProperties();
        props.addProperty(EventStreamProperty.deep_link_action, action.toLowerCase());
        props.addProperty(EventStreamProperty.deep_link_campaign_id, source);
        if ((contentId != null) && (!contentId.isEmpty())) {
            props.addProperty(EventStreamProperty.deep_link_content_id, contentId);
        } else {
            props.addProperty(EventStreamProperty.deep_link_content_id, EventStreamProperty.n_a.getTag());
        }
        sendEvent(EventStreamEvent.ENTERED_FROM_DEEP_LINK, props);
    }

    /**
     * error_level is left out when null, while error_code is always added, even when null.
     */
    public void sendErrorEvent(String errorCode, String errorLevel) {
        PropertyBuilder props = defaultProperties();
        props.addProperty(EventStreamProperty.screen_name, currentPage);
        props.addProperty(EventStreamProperty.error_code, errorCode);
        if (errorLevel != null) {
            props.addProperty(EventStreamProperty.error_level, errorLevel);
        }
        sendEvent(EventStreamEvent.ERROR, props);
    }

    /**
     * Every sender funnels into this gate. Events go out only when the Performance cookie category
     * is accepted, the tag is non-empty and api exists; otherwise they are dropped without a
     * trace. props is handed to the background task and changed again in dispatchEvent, so callers
     * must not reuse it after this call.
     */
    public void sendEvent(EventKey eventKey, PropertyBuilder props) {
        if (AppConfig.CookiesCategory.Performance.accepted) {
            if ((!TextUtils.isEmpty(eventKey.getTag())) && (api != null)) {
                // The flag is cleared even when no email is known, so it affects one event only.
                if (sendEmailNext) {
                    sendEmailNext = false;
                    String email = null;
                    UserAccount userAccount = UserDataManager.getInstance().accountDetails.getData();
                    if (userAccount != null) {
                        email = userAccount.getEmail();
                    }
                    if (email != null) {
                        props.addProperty(EventStreamProperty.email_address, email);
                    }
                }
                Context context = appContext;
                // the advertising info is looked up in the background before the event is dispatched
                AppUtil.backgroundExecutor.execute(new AdvertisingIdTask(context, 16,
                        (advertisingId, limitAdTracking) -> dispatchEvent(props, eventKey, advertisingId, limitAdTracking)));
            }
        }
    }

    public void sendExitedFullscreenEvent() {
        PropertyBuilder props = defaultProperties();
        props.addProperty(EventStreamProperty.session_id, AuthManager.getInstance().getUserId());
        sendEvent(EventStreamEvent.EXITED_FULLSCREEN, props);
    }

    /**
     * Does nothing while no screen is current. A screen is reported as exited only if it differs,
     * ignoring case, from the last one reported. Example: leaving "Home" sends the event, a second
     * call while still on "home" is skipped, and after moving to "Search" the next call sends
     * again.
     */
    public void sendExitedViewEvent() {
        if (currentPage != null) {
            if (!(exitedPage == null || !exitedPage.equalsIgnoreCase(currentPage))) {
                return;
            }

            exitedPage = currentPage;

            PropertyBuilder props = defaultProperties();
            props.addProperty(EventStreamProperty.screen_name, exitedPage);
            sendEvent(EventStreamEvent.EXITED_VIEW, props);
        }
    }

    /**
     * A null artist is sent as the literal "n/a".
     */
    public void sendFavoritedCastEvent(Artist artist) {
        PropertyBuilder props = defaultProperties();
        String castName = "n/a";
        if (artist != null) {
            castName = artist.name;
        }
        props.addProperty(EventStreamProperty.cast_crew_name, castName);
        sendEvent(EventStreamEvent.FAVORITED_CAST, props);
    }

    public void sendForgotPasswordEvent() {
        PropertyBuilder props = defaultProperties();
        props.addProperty(EventStreamProperty.screen_name, currentPage);
        sendEvent(EventStreamEvent.CLICKED_FORGOT_PASSWORD, props);
    }

    /**
     * Resets the milestone counter first, so sendReachedPlaybackMilestoneEvent counts from zero
     * for this playback. downloaded and offline are always "false" here. content and its
     * subscribed value must be non-null, since the Boolean is unboxed.
     */
    public void sendInitiatedPlaybackEvent(Content content) {
        lastMilestoneSent = 0L;
        PropertyBuilder props = defaultProperties();
        props.addProperty(EventStreamProperty.coming_soon, Boolean.toString(content.isComplete()));
        props.addProperty(EventStreamProperty.content_id, content.id);
        props.addProperty(EventStreamProperty.downloaded, Boolean.toString(false));
        props.addProperty(EventStreamProperty.free, Boolean.toString(content.getSubscribed()));
        props.addProperty(EventStreamProperty.offline, Boolean.toString(false));
        props.addProperty(EventStreamProperty.referring_page, getReferringPage());
        props.addProperty(EventStreamProperty.screen_name, currentPage);
        props.addProperty(EventStreamProperty.video_title, content.title);
        props.addProperty(EventStreamProperty.stz_content_type, content.contentType.toString());
        if (content.contentType == ContentType.Episode) {
            props.addProperty(EventStreamProperty.top_content_id, content.parentId);
        } else {
            props.addProperty(EventStreamProperty.top_content_id, EventStreamProperty.n_a.getTag());
        }
        props.addProperty(EventStreamProperty.from_home, Boolean.toString(fromHome));
        sendEvent(EventStreamEvent.INITIATED_PLAYBACK, props);
    }

    /**
     * Reads the screen through getCurrentPage, which returns the same field other senders read
     * directly.
     */
    public void sendInteractedWithAlexaEvent(String alexaAction) {
        PropertyBuilder props = defaultProperties();
        props.addProperty(EventStreamProperty.alexa_action, alexaAction);
        props.addProperty(EventStreamProperty.screen_name, getCurrentPage());
        sendEvent(EventStreamEvent.INTERACTED_WITH_ALEXA, props);
    }

    public void sendLoadedSourceEvent(String sourceUrl) {
        PropertyBuilder props = defaultProperties();
        props.addProperty(EventStreamProperty.session_id, AuthManager.getInstance().getUserId());
        props.addProperty(EventStreamProperty.source_url, sourceUrl);
        sendEvent(EventStreamEvent.LOADED_SOURCE, props);
    }

    /**
     * login_method is the static value from setLoginAuthMethod, and the email is added only when
     * one is known. If sendEmailNext is also set, sendEvent writes the same key again from the
     * same account details.
     */
    public void sendLoggedInEvent(boolean restore) {
        PropertyBuilder props = defaultProperties();
        String email = null;
        props.addProperty(EventStreamProperty.login_method, loginAuthMethod);
        props.addProperty(EventStreamProperty.restore, Boolean.toString(restore));
        UserAccount userAccount = UserDataManager.getInstance().accountDetails.getData();
        if (userAccount != null) {
            email = userAccount.getEmail();
        }
        if (email != null) {
            props.addProperty(EventStreamProperty.email_address, email);
        }
        sendEvent(EventStreamEvent.LOGGED_IN, props);
    }

    public void sendMutedEvent() {
        PropertyBuilder props = defaultProperties();
        props.addProperty(EventStreamProperty.session_id, AuthManager.getInstance().getUserId());
        sendEvent(EventStreamEvent.MUTED, props);
    }

    /**
     * Drops the event when no screen is current or when the item repeats the last one reported,
     * ignoring case. fromHome and navigated are updated before sending, so they change even if
     * sendEvent later drops the event for consent or setup.
     */
    public void sendNavigatedEvent(EventStreamProperty navigationItem) {
        if (currentPage != null) {
            if (!(navigated == null || !navigated.equalsIgnoreCase(navigationItem.getTag()))) {
                return;
            }

            fromHome = navigationItem.getTag().equalsIgnoreCase(EventStreamProperty.navigation_item_home.getTag());
            navigated = navigationItem.getTag();
            PropertyBuilder props = defaultProperties();
            props.addProperty(EventStreamProperty.screen_name, currentPage);
            props.addProperty(EventStreamProperty.navigation_item, navigationItem.getTag());
            sendEvent(EventStreamEvent.NAVIGATED, props);
        }
    }

    /**
     * Uses the same repeat filter as sendNavigatedEvent with its own static value, and leaves
     * fromHome untouched.
     */
    public void sendNavigatedSettingsEvent(EventStreamProperty settingsItem) {
        if (currentPage != null) {
            if (!(navigatedSettings == null || !navigatedSettings.equalsIgnoreCase(settingsItem.getTag()))) {
                return;
            }

            navigatedSettings = settingsItem.getTag();
            PropertyBuilder props = defaultProperties();
            props.addProperty(EventStreamProperty.screen_name, currentPage);
            props.addProperty(EventStreamProperty.settings_navigation_item, settingsItem.getTag());
            sendEvent(EventStreamEvent.NAVIGATED_SETTINGS, props);
        }
    }

    public void sendPausedPlaybackEvent(long positionMillis) {
        PropertyBuilder props = defaultProperties();
        props.addProperty(EventStreamProperty.session_id, AuthManager.getInstance().getUserId());
        props.addProperty(EventStreamProperty.paused_position_milliseconds, Long.toString(positionMillis));
        sendEvent(EventStreamEvent.PAUSED_PLAYBACK, props);
    }

    /**
     * Sends only when the position is more than 5000 ms past the last milestone. Example: after a
     * reset to 0, 4000 is skipped, 6000 is sent and stored, 11000 is skipped because it equals
     * 6000 + 5000, and 11001 is sent. After a backward seek to 3000 from 20000, nothing is sent
     * until the position passes 25000.
     */
    public void sendReachedPlaybackMilestoneEvent(long positionMillis) {
        if (positionMillis <= lastMilestoneSent + 5000L) {
            return;
        }

        lastMilestoneSent = positionMillis;
        PropertyBuilder props = defaultProperties();
        props.addProperty(EventStreamProperty.session_id, AuthManager.getInstance().getUserId());
        props.addProperty(EventStreamProperty.position_milliseconds, Long.toString(positionMillis));
        sendEvent(EventStreamEvent.REACHED_PLAYBACK_MILESTONE, props);
    }

    public void sendResumedPlaybackEvent(long positionMillis) {
        PropertyBuilder props = defaultProperties();
        props.addProperty(EventStreamProperty.session_id, AuthManager.getInstance().getUserId());
        props.addProperty(EventStreamProperty.resumed_position_milliseconds, Long.toString(positionMillis));
        sendEvent(EventStreamEvent.RESUMED_PLAYBACK, props);
    }

    /**
     * Reads the static last header and position. A position of zero or below, including the
     * initial -1, and a null or empty header are sent as the n/a tag.
     */
    public void sendScrolledSwimlaneEvent() {
        PropertyBuilder props = defaultProperties();
        props.addProperty(EventStreamProperty.screen_name, currentPage);
        int swimlanePosition = getLastSwimlanePosition();
        if (swimlanePosition > 0) {
            props.addProperty(EventStreamProperty.swimlane_position, Integer.toString(swimlanePosition));
        } else {
            props.addProperty(EventStreamProperty.swimlane_position, EventStreamProperty.n_a.getTag());
        }
        java.lang.String header = getLastSwimlaneHeader();
        if (header != null && !header.isEmpty()) {
            props.addProperty(EventStreamProperty.swimlane_header, header);
        } else {
            props.addProperty(EventStreamProperty.swimlane_header, EventStreamProperty.n_a.getTag());
        }
        sendEvent(EventStreamEvent.SCROLLED_SWIMLANE, props);
    }

    /**
     * Null keywords, keywords shorter than two characters and a repeat of the current keyword
     * ignoring case are all ignored. Example: "ab" is sent, "AB" next is dropped, and "abc" is
     * sent and moves "ab" into previousSearch.
     */
    public void sendSearchedEvent(String keyword) {
        if (keyword == null) {
            return;
        }

        if (keyword.length() >= 2) {
            if (!(currentSearch == null || !currentSearch.equalsIgnoreCase(keyword))) {
                return;
            }

            previousSearch = currentSearch;
            currentSearch = keyword;
            PropertyBuilder props = defaultProperties();
            props.addProperty(EventStreamProperty.keyword, keyword);
            sendEvent(EventStreamEvent.SEARCHED, props);
        }
    }

    public void sendSearchedProvidersEvent() {
        PropertyBuilder props = defaultProperties();
        sendEvent(EventStreamEvent.SEARCHED_PROVIDERS, props);
    }

    /**
     * A null category means the view-all tag at position "0", whatever position was passed. The
     * category is stored before sending so later filter events can report it.
     */
    public void sendSelectedBrowseCategoryEvent(String category, String position) {
        if (category == null) {
            category = EventStreamProperty.browse_category_view_all.getTag();
            position = "0";
        }
        browseCategory = category;
        PropertyBuilder props = defaultProperties();
        props.addProperty(EventStreamProperty.screen_name, currentPage);
        props.addProperty(EventStreamProperty.browse_category, category);
        props.addProperty(EventStreamProperty.browse_category_position, position);
        sendEvent(EventStreamEvent.SELECTED_BROWSE_CATEGORY, props);
    }

    /**
     * Promotions report carousel version a, their sort order as position and the fixed "HOME"
     * type. Carousel items report version b, their order and their carousel type, or "n/a" when
     * that type is empty. Any other entity, null included because instanceof is false for null,
     * gets only version b. When no content object was found, no content keys are added.
     */
    public void sendSelectedCarouselItemEvent(JsonEntity entity) {
        PropertyBuilder props = defaultProperties();
        boolean isPromotion = entity instanceof Promotion;
        Content content = null;

        EventStreamProperty carouselVersionProperty = EventStreamProperty.carousel_version_b;
        if (isPromotion) {
            carouselVersionProperty = EventStreamProperty.carousel_version_a;
        }
        props.addProperty(EventStreamProperty.carousel_version, carouselVersionProperty.getTag());


        if (isPromotion) {
            Promotion promotion = (Promotion) entity;
            content = promotion.mainContent;
            props.addProperty(EventStreamProperty.carousel_item_position, Long.toString(promotion.sortOrder));
            props.addProperty(EventStreamProperty.carousel_type, "HOME");
        } else if (entity instanceof CarouselItem) {
            CarouselItem carouselItem = (CarouselItem) entity;
            content = carouselItem.resolve(Content.class);
            props.addProperty(EventStreamProperty.carousel_item_position, Long.toString(carouselItem.order));

            EventStreamProperty carouselTypeProperty = EventStreamProperty.carousel_type;
            String carouselType = "n/a";
            if (entity != null && !TextUtils.isEmpty(((CarouselItem) entity).carouselType)) {
                carouselType = ((CarouselItem) entity).carouselType;
            }
            props.addProperty(carouselTypeProperty, carouselType);
        }

        if (content != null) {
            props.addProperty(EventStreamProperty.content_id, content.id);
            props.addProperty(EventStreamProperty.stz_content_type, content.contentType.toString());
            props.addProperty(EventStreamProperty.video_title, content.title);

            if (content.contentType == ContentType.Episode) {
                props.addProperty(EventStreamProperty.top_content_id, content.parentId);
                props.addProperty(EventStreamProperty.show, content.subtitle);
                props.addProperty(EventStreamProperty.season, Integer.toString(content.getSeasonNumber()));
                props.addProperty(EventStreamProperty.episode, content.episodeName);
            } else {
                props.addProperty(EventStreamProperty.top_content_id, EventStreamProperty.n_a.getTag());
                props.addProperty(EventStreamProperty.show, EventStreamProperty.n_a.getTag());
                props.addProperty(EventStreamProperty.season, EventStreamProperty.n_a.getTag());
                props.addProperty(EventStreamProperty.episode, EventStreamProperty.n_a.getTag());
            }
        }
        sendEvent(EventStreamEvent.SELECTED_CAROUSEL_ITEM, props);
    }

    public void sendSelectedEpisodesEvent() {
        PropertyBuilder props = defaultProperties();
        props.addProperty(EventStreamProperty.screen_name, currentPage);
        sendEvent(EventStreamEvent.SELECTED_EPISODES, props);
    }

    public void sendSelectedExtrasEvent() {
        PropertyBuilder props = defaultProperties();
        props.addProperty(EventStreamProperty.screen_name, currentPage);
        sendEvent(EventStreamEvent.SELECTED_EXTRAS, props);
    }

    public void sendSelectedInfoEvent() {
        PropertyBuilder props = defaultProperties();
        props.addProperty(EventStreamProperty.screen_name, currentPage);
        sendEvent(EventStreamEvent.SELECTED_INFO, props);
    }

    public void sendSelectedLoginTypeEvent(EventStreamProperty loginType) {
        PropertyBuilder props = defaultProperties();
        props.addProperty(EventStreamProperty.login_type, loginType.getTag());
        sendEvent(EventStreamEvent.SELECTED_LOGIN_TYPE, props);
    }

    public void sendSelectedManageSubscriptionEvent() {
        PropertyBuilder props = defaultProperties();
        props.addProperty(EventStreamProperty.screen_name, currentPage);
        sendEvent(EventStreamEvent.SELECTED_MANAGE_SUBSCRIPTION, props);
    }

    public void sendSelectedPaymentMethodEvent(EventStreamProperty paymentMethod) {
        PropertyBuilder props = defaultProperties();
        props.addProperty(EventStreamProperty.payment_method, paymentMethod.getTag());
        sendEvent(EventStreamEvent.SELECTED_PAYMENT_METHOD, props);
    }

    public void sendSelectedProviderEvent(String provider) {
        PropertyBuilder props = defaultProperties();
        props.addProperty(EventStreamProperty.screen_name, currentPage);
        props.addProperty(EventStreamProperty.provider, provider);
        sendEvent(EventStreamEvent.SELECTED_PROVIDER, props);
    }

    public void sendSelectedRatingEvent(String rating) {
        PropertyBuilder props = defaultProperties();
        props.addProperty(EventStreamProperty.rating, rating);
        sendEvent(EventStreamEvent.SELECTED_RATING, props);
    }

    /**
     * content must be non-null.
     */
    public void sendSelectedSearchItemEvent(String itemPosition, Content content) {
        PropertyBuilder props = defaultProperties();
        props.addProperty(EventStreamProperty.swimlane_item_position, itemPosition);
        props.addProperty(EventStreamProperty.video_title, content.title);
        props.addProperty(EventStreamProperty.stz_content_type, content.contentType.toString());
        props.addProperty(EventStreamProperty.content_id, content.id);
        // Only episodes get a show value, taken from the subtitle; all other types send the n/a
        // tag.
        if (content.contentType == ContentType.Episode) {
            props.addProperty(EventStreamProperty.show, content.subtitle);
        } else {
            props.addProperty(EventStreamProperty.show, EventStreamProperty.n_a.getTag());
        }
        sendEvent(EventStreamEvent.SELECTED_SEARCH_ITEM, props);
    }

    public void sendSelectedSeeAllProvidersEvent() {
        PropertyBuilder props = defaultProperties();
        sendEvent(EventStreamEvent.SELECTED_SEE_ALL_PROVIDERS, props);
    }

    /**
     * Header and position follow the same n/a rules as sendScrolledSwimlaneEvent; swimlaneType is
     * sent as given.
     */
    public void sendSelectedSwimlaneHeaderEvent(String swimlaneType) {
        PropertyBuilder props = defaultProperties();
        java.lang.String header = getLastSwimlaneHeader();
        if (header != null && !header.isEmpty()) {
            props.addProperty(EventStreamProperty.swimlane_header, header);
        } else {
            props.addProperty(EventStreamProperty.swimlane_header, EventStreamProperty.n_a.getTag());
        }
        int swimlanePosition = getLastSwimlanePosition();
        if (swimlanePosition > 0) {
            props.addProperty(EventStreamProperty.swimlane_position, Integer.toString(swimlanePosition));
        } else {
            props.addProperty(EventStreamProperty.swimlane_position, EventStreamProperty.n_a.getTag());
        }

        props.addProperty(EventStreamProperty.screen_name, currentPage);
        props.addProperty(EventStreamProperty.swimlane_type, swimlaneType);
        sendEvent(EventStreamEvent.SELECTED_SWIMLANE_HEADER, props);
    }

    /**
     * A null content sends video_title "n/a" and no content id, show, season or episode keys.
     * cast_crew_name is added only for a non-null artist.
     */
    public void sendSelectedSwimlaneItemEvent(
            Content content, String itemPosition, String swimlaneType, Artist artist) {
        PropertyBuilder props = defaultProperties();
        java.lang.String header = getLastSwimlaneHeader();
        if (header != null && !header.isEmpty()) {
            props.addProperty(EventStreamProperty.swimlane_header, header);
        } else {
            props.addProperty(EventStreamProperty.swimlane_header, EventStreamProperty.n_a.getTag());
        }

        int swimlanePosition = getLastSwimlanePosition();
        if (swimlanePosition > 0) {
            props.addProperty(EventStreamProperty.swimlane_position, Integer.toString(swimlanePosition));
        } else {
            props.addProperty(EventStreamProperty.swimlane_position, EventStreamProperty.n_a.getTag());
        }

        props.addProperty(EventStreamProperty.swimlane_item_position, itemPosition);
        props.addProperty(EventStreamProperty.screen_name, currentPage);
        if (content == null) {
            props.addProperty(EventStreamProperty.video_title, "n/a");
        } else {
            props.addProperty(EventStreamProperty.video_title, content.title);
            props.addProperty(EventStreamProperty.content_id, content.id);
            if (content.contentType == ContentType.Episode) {
                props.addProperty(EventStreamProperty.top_content_id, content.parentId);
                props.addProperty(EventStreamProperty.show, content.subtitle);
                props.addProperty(EventStreamProperty.season, Integer.toString(content.getSeasonNumber()));
                props.addProperty(EventStreamProperty.episode, content.episodeName);
            } else {
                props.addProperty(EventStreamProperty.top_content_id, EventStreamProperty.n_a.getTag());
                props.addProperty(EventStreamProperty.show, EventStreamProperty.n_a.getTag());
                props.addProperty(EventStreamProperty.season, EventStreamProperty.n_a.getTag());
                props.addProperty(EventStreamProperty.episode, EventStreamProperty.n_a.getTag());
            }
        }

        props.addProperty(EventStreamProperty.swimlane_type, swimlaneType);

        if (artist != null) {
            props.addProperty(EventStreamProperty.cast_crew_name, artist.name);
        }

        sendEvent(EventStreamEvent.SELECTED_SWIMLANE_ITEM, props);
    }

    public void sendSkippedPrerollEvent() {
        PropertyBuilder props = defaultProperties();
        sendEvent(EventStreamEvent.SKIPPED_PREROLL, props);
    }

    /**
     * A preview is reported under its parent's title, so that parent must be non-null. The content
     * type is always sent as Preview, even when non-preview content is passed in.
     */
    public void sendStartedAutoplayTrailerEvent(Content content) {
        if (content == null) {
            return;
        }

        PropertyBuilder props = defaultProperties();
        Content trailer = content;
        if (content.contentType == ContentType.Preview) {
            trailer = content.getParent();
        }
        props.addProperty(EventStreamProperty.screen_name, currentPage);
        props.addProperty(EventStreamProperty.stz_content_type, ContentType.Preview.toString());
        props.addProperty(EventStreamProperty.video_title, trailer.title);
        sendEvent(EventStreamEvent.STARTED_AUTOPLAY_TRAILER, props);
    }

    /**
     * content must be non-null. The episode fields follow the same pattern as
     * sendCompletedDownloadEvent, and the three quality arguments are sent as given.
     */
    public void sendStartedDownloadEvent(
            Content content, String qualityId, String quality_resolution_id, String bitrate_resolution_id) {
        PropertyBuilder props = defaultProperties();
        props.addProperty(EventStreamProperty.referring_page, referringPage);
        props.addProperty(EventStreamProperty.stz_content_type, content.contentType.toString());
        props.addProperty(EventStreamProperty.video_title, content.title);
        props.addProperty(EventStreamProperty.screen_name, currentPage);
        if (content.contentType == ContentType.Episode) {
            props.addProperty(EventStreamProperty.top_content_id, content.parentId);
            props.addProperty(EventStreamProperty.show, content.subtitle);
            props.addProperty(EventStreamProperty.season, Integer.toString(content.getSeasonNumber()));
            props.addProperty(EventStreamProperty.episode, content.episodeName);
        } else {
            props.addProperty(EventStreamProperty.top_content_id, EventStreamProperty.n_a.getTag());
            props.addProperty(EventStreamProperty.show, EventStreamProperty.n_a.getTag());
            props.addProperty(EventStreamProperty.season, EventStreamProperty.n_a.getTag());
            props.addProperty(EventStreamProperty.episode, EventStreamProperty.n_a.getTag());
        }
        props.addProperty(EventStreamProperty.session_id, AuthManager.getInstance().getUserId());
        props.addProperty(EventStreamProperty.content_id, content.id);
        props.addProperty(EventStreamProperty.content_quality, qualityId);
        props.addProperty(EventStreamProperty.target_quality_resolution, quality_resolution_id);
        props.addProperty(EventStreamProperty.target_quality_bitrate, bitrate_resolution_id);
        sendEvent(EventStreamEvent.STARTED_DOWNLOAD, props);
    }

    /**
     * Sends no event. In debug builds only, a non-empty trace id saved under KEY_TEALIUM_TRACE_ID
     * is shown in a short toast and rejoined through joinTrace; release builds do nothing. When
     * prepare calls this, api has just been assigned, so joinTrace can act.
     */
    public void sendStartedExperienceEvent() {
        if (AppUtil.isDebug) {
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(app);
            String traceId = pref.getString(KEY_TEALIUM_TRACE_ID, "");
            if (!traceId.isEmpty()) {
                String msg = "Re-Joining Tealium Trace with ID: ".concat(traceId);
                Toast.makeText(app, msg, Toast.LENGTH_SHORT).show();
                getInstance().joinTrace(traceId);
            }
        }
    }

    public void sendStartedLoginEvent(String loginCta) {
        PropertyBuilder props = defaultProperties();
        props.addProperty(EventStreamProperty.login_cta, loginCta);
        sendEvent(EventStreamEvent.STARTED_LOGIN, props);
    }

    /**
     * content must be non-null. content_source is left out when playerName is null, and
     * affiliate_name uses the argument, not getAffiliate.
     */
    public void sendStartedPlaybackEvent(
            long inMS, String affiliateName, Content content, String playerName, boolean isPreRollSubscription, boolean isPreRollSkipped, String playerDialog) {
        PropertyBuilder props = defaultProperties();
        props.addProperty(EventStreamProperty.screen_name, currentPage);
        props.addProperty(EventStreamProperty.session_id, AuthManager.getInstance().getUserId());
        props.addProperty(EventStreamProperty.startup_time_milliseconds, Long.toString(inMS));
        props.addProperty(EventStreamProperty.affiliate_name, affiliateName);
        props.addProperty(EventStreamProperty.content_id, content.id);
        if (playerName != null) {
            props.addProperty(EventStreamProperty.content_source, playerName);
        }
        props.addProperty(EventStreamProperty.preroll, Boolean.toString(isPreRollSubscription));
        props.addProperty(EventStreamProperty.preroll_skipped, Boolean.toString(isPreRollSkipped));
        props.addProperty(EventStreamProperty.player_dialog, playerDialog);
        if (content.contentType == ContentType.Episode) {
            props.addProperty(EventStreamProperty.top_content_id, content.parentId);
        } else {
            props.addProperty(EventStreamProperty.top_content_id, EventStreamProperty.n_a.getTag());
        }

        props.addProperty(EventStreamProperty.from_home, Boolean.toString(fromHome));

        sendEvent(EventStreamEvent.STARTED_PLAYBACK, props);
    }

    public void sendStartedSeekEvent(long positionMillis) {
        PropertyBuilder props = defaultProperties();
        props.addProperty(EventStreamProperty.session_id, AuthManager.getInstance().getUserId());
        props.addProperty(EventStreamProperty.start_position_milliseconds, Long.toString(positionMillis));
        sendEvent(EventStreamEvent.STARTED_SEEK, props);
    }

    public void sendStartedShareEvent(Content content) {
        PropertyBuilder props = defaultProperties();
        props.addProperty(EventStreamProperty.screen_name, currentPage);
        props.addProperty(EventStreamProperty.video_title, content.title);
        props.addProperty(EventStreamProperty.stz_content_type, content.contentType.toString());
        sendEvent(EventStreamEvent.STARTED_SHARE, props);
    }

    /**
     * screen_name is fixed to the start_free_trial tag rather than the tracked current page.
     */
    public void sendStartedSubscriptionEvent(String trialCta) {
        PropertyBuilder props = defaultProperties();
        props.addProperty(EventStreamProperty.screen_name, EventStreamScreen.start_free_trial.getTag());
        props.addProperty(EventStreamProperty.trial_cta, trialCta);
        sendEvent(EventStreamEvent.STARTED_SUBSCRIPTION, props);
    }

    /**
     * Same title and type rules as sendStartedAutoplayTrailerEvent, with msPlayed sent as
     * position_milliseconds.
     */
    public void sendStoppedAutoplayTrailerEvent(Content content, long msPlayed) {
        if (content == null) {
            return;
        }

        PropertyBuilder props = defaultProperties();
        Content trailer = content;
        if (content.contentType == ContentType.Preview) {
            trailer = content.getParent();
        }
        props.addProperty(EventStreamProperty.screen_name, currentPage);
        props.addProperty(EventStreamProperty.stz_content_type, ContentType.Preview.toString());
        props.addProperty(EventStreamProperty.video_title, trailer.title);
        props.addProperty(EventStreamProperty.position_milliseconds, Long.toString(msPlayed));
        sendEvent(EventStreamEvent.STOPPED_AUTOPLAY_TRAILER, props);
    }

    public void sendSwitchedPlanEvent() {
        PropertyBuilder props = defaultProperties();
        sendEvent(EventStreamEvent.SWITCHED_PLAN, props);
    }

    public void sendSwitchedProfileEvent() {
        PropertyBuilder props = defaultProperties();
        props.addProperty(EventStreamProperty.screen_name, currentPage);
        sendEvent(EventStreamEvent.SWITCHED_PROFILE, props);
    }

    public void sendSwitchedResultsOrderEvent(EventStreamProperty resultsOrder) {
        PropertyBuilder props = defaultProperties();
        props.addProperty(EventStreamProperty.results_order, resultsOrder.getTag());
        sendEvent(EventStreamEvent.SWITCHED_RESULTS_ORDER, props);
    }

    public void sendSwitchedResultsViewEvent(EventStreamProperty resultsView) {
        PropertyBuilder props = defaultProperties();
        props.addProperty(EventStreamProperty.results_view, resultsView.getTag());
        sendEvent(EventStreamEvent.SWITCHED_RESULTS_VIEW, props);
    }

    public void sendToggledPasswordViewEvent() {
        PropertyBuilder props = defaultProperties();
        props.addProperty(EventStreamProperty.screen_name, currentPage);
        sendEvent(EventStreamEvent.TOGGLED_PASSWORD_VIEW, props);
    }

    public void sendToggledRatingsViewEvent(EventStreamProperty ratingTab) {
        PropertyBuilder props = defaultProperties();
        props.addProperty(EventStreamProperty.rating_tab, ratingTab.getTag());
        sendEvent(EventStreamEvent.TOGGLED_RATINGS_VIEW, props);
    }

    public void sendUnmutedEvent() {
        PropertyBuilder props = defaultProperties();
        props.addProperty(EventStreamProperty.session_id, AuthManager.getInstance().getUserId());
        sendEvent(EventStreamEvent.UNMUTED, props);
    }

    public void sendViewedLegalDocsEvent(EventStreamProperty documentType) {
        PropertyBuilder props = defaultProperties();
        props.addProperty(EventStreamProperty.screen_name, currentPage);
        props.addProperty(EventStreamProperty.legal_document_type, documentType.getTag());
        sendEvent(EventStreamEvent.VIEWED_LEGAL_DOCS, props);
    }

    /**
     * Convenience form with no content or artist.
     */
    public void sendViewedScreenEvent(EventStreamScreen screen) {
        sendViewedScreenEvent(screen, null, null);
    }

    /**
     * Ignores null tags and any repeat of the current screen, ignoring case. Otherwise it shifts
     * currentPage into referringPage and clears engagedSwimlanes before sending. Example: on
     * "home", viewing "details" sets referringPage to "home" and currentPage to "details", and
     * viewing "Details" next does nothing. Content type and title are added only for non-null
     * content.
     */
    public void sendViewedScreenEvent(
            EventStreamScreen screen, Content content, Artist artist) {
        String screenName = screen.getTag();
        if (screenName != null) {
            if (currentPage != null) {
                if (currentPage.equalsIgnoreCase(screenName)) {
                    return;
                }
            }

            engagedSwimlanes.clear(); // engaged swimlanes
            referringPage = currentPage;
            currentPage = screenName;
            PropertyBuilder props = defaultProperties();
            props.addProperty(EventStreamProperty.screen_name, screenName);

            String typeName = null;
            java.lang.String title = null;
            if (content != null) {
                typeName = content.contentType.toString();
                title = content.title;
            }

            if (typeName != null) {
                props.addProperty(EventStreamProperty.stz_content_type, typeName);
            }
            if (title != null) {
                props.addProperty(EventStreamProperty.video_title, title);
            }
            if (artist != null) {
                props.addProperty(EventStreamProperty.cast_crew_name, artist.name);
            }
            props.addProperty(EventStreamProperty.from_home, Boolean.toString(fromHome));
            sendEvent(EventStreamEvent.VIEWED_SCREEN, props);
        }
    }

    /**
     * Reports the given position and header directly, with no n/a substitution and without
     * recording the header in engagedSwimlanes.
     */
    public void sendScrolledSwimlaneEvent(int position, String swimlane) {
        PropertyBuilder props = defaultProperties();
        props.addProperty(EventStreamProperty.screen_name, currentPage);
        props.addProperty(EventStreamProperty.swimlane_position, Integer.toString(position));
        props.addProperty(EventStreamProperty.swimlane_header, swimlane);
        sendEvent(EventStreamEvent.SCROLLED_SWIMLANE, props);
    }

    /**
     * Each sender calls this once, adds its keys and hands the result to sendEvent, which keeps it
     * for the background dispatch. Returning the same builder twice would carry keys from one
     * event into the next.
     */
    public abstract PropertyBuilder defaultProperties();

    /**
     * A null or empty result makes prepare return without building api, so nothing is dispatched
     * until a later prepare succeeds.
     */
    public abstract String getDataSourceId();

    /**
     * Extra property keys with fixed tags, for which isPeopleProperty always returns false.
     * PropertyBuilder.addProperty takes EventStreamProperty keys only, so these cannot be added
     * through it.
     */
    public enum InternalProperty implements PropertyKey {
        // DRM related
        DRM_Security_Level("DRM_Security_Level"),
        DRM_WM("DRM_WM"),
        DRM_Playready("DRM_PR"),
        error_type("ErrorType"),
        error_text("ErrorText"),
        retry_count("Count"),
        device_state("Device State"),
        app_state("App State");

        private final String tag;

        InternalProperty(String tag) {
            this.tag = tag;
        }

        public boolean isPeopleProperty() {
            return false;
        }

        @Override
        public String getTag() {
            return this.tag;
        }
    }

    /**
     * Event keys with fixed tags that can be passed to sendEvent; isTimedEvent always returns
     * false.
     */
    public enum InternalEvent implements EventKey {
        playBackRetryBefore("Retry Playback Before Render"),
        playBackRetryAfter("Retry Playback After Render"),
        error("Error");

        private final String tag;

        InternalEvent(String tag) {
            this.tag = tag;
        }

        public boolean isTimedEvent() {
            return false;
        }

        @Override
        public String getTag() {
            return this.tag;
        }
    }

    /**
     * sendEvent drops any key whose tag is null or empty.
     */
    public interface EventKey {

        String getTag();
    }

    public interface PropertyKey {

        String getTag();
    }

    /**
     * A non-static inner class, so it can only be created with an enclosing stream instance, as
     * defaultProperties implementations have. The map uses raw types and starts at capacity 1,
     * growing as keys are added.
     */
    public final class PropertyBuilder {
        public final HashMap data = new HashMap<>(1);

        /**
         * Skips null keys and keys with empty tags but stores null values. A later call with the
         * same key overwrites the earlier value.
         */
        public final void addProperty(EventStreamProperty propertyKey, String propertyValue) {
            if ((propertyKey == null) || (TextUtils.isEmpty(propertyKey.getTag()))) {
                return;
            }

            data.put(propertyKey.getTag(), propertyValue);
        }

        @Override
        public final String toString() {
            return "PropertyBuilder{data=" + data + "}";
        }
    }

}
