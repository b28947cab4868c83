/*
 * Builds Firebase Analytics events for app start, navigation, content clicks, playback, login and
 * purchases, and sends them through one shared tracker that a subclass creates with initialize and
 * that getInstance hands out. Each public send method fills an EventParams bundle in a fixed
 * order: default user, device and consent properties first, then the screen name and content
 * details, then the event's own keys. The bundle then goes to sendEvent, which logs it at once or
 * holds it as the single DelayedEvent until a main-thread timer fires. Nothing is logged until
 * prepare has created the Firebase instance, nor while the Ads cookie category is unaccepted.
 * Instance fields carry state between calls: the current page and content for screen dedupe, the
 * last swimlane for click fallbacks, one-shot TV routing flags, and the playback state that
 * playback-start events set and heartbeat, complete and terminated events read.
 */
package com.alroto.android.starzcommon.reporting.googleAnalytics;

import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.TextUtils;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.alroto.android.starzcommon.IntegrationActivity;
import com.alroto.android.starzcommon.reporting.appsflyer.AppsFlyerTracker;
import com.alroto.android.starzcommon.util.AppUtil;

import app.activation.AuthManager;
import app.activation.LoaderRegistry;
import app.activation.UserDataManager;

import app.content.AppConfig;
import app.content.ContentBlock;
import app.content.ContentUtils;
import app.content.Content;
import app.content.JsonEntity;
import app.content.PromotedLink;
import app.content.SubscriptionPlan;
import app.content.UserAccount;
import app.content.UserInfo;

import sd.DevSettings;

import app.dispatch.ActionRunnable;

import app.imageloading.LocaleManager;
import app.imageloading.PreferencesHelper;

import app.player.BasePlayer;

import app.billing.BillingPeriod;
import types.ContentType;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * Concrete trackers extend this class and return the data source id and flavor. They must expose a
 * public constructor that takes only an Application, because initialize looks that constructor up
 * by reflection.
 */
public abstract class BaseGoogleAnalytics {
    /**
     * A callback that flushes the one delayed event
     */
    public static void flushDelayedEvent(BaseGoogleAnalytics delayedHandler) {
        // Sends and clears the single pending delayed event through the private flushPendingEvent;
        // when nothing is pending the call has no effect.
        delayedHandler.flushPendingEvent();
    }
    public static final int SCREEN_REPORT_DELAY = 3000;

    /**
     * Asset Types
     */
    public static final String ASSET_TYPE_IMAGE = "image";
    public static final String ASSET_TYPE_VIDEO = "video";
    public static final String ASSET_TYPE_GIF = "gif";

    /**
     * Reported as playback_type. The video playback methods choose one value from their rolled,
     * roll, spool and trailer flags and store it, and the heartbeat, complete and terminated
     * events repeat the stored value.
     */
    public static final String PLAYBACK_TYPE_USER_INITIATED = "user initiated";
    public static final String PLAYBACK_TYPE_AUTOROLL_NO_ACTION = "autoroll no action";
    public static final String PLAYBACK_TYPE_AUTOROLL_ACTION = "autoroll action";
    public static final String PLAYBACK_TYPE_SPOOLUP_NO_ACTION = "spoolup no action";
    public static final String PLAYBACK_TYPE_SPOOLUP_ACTION = "spoolup action";
    public static final String PLAYBACK_TYPE_TRAILER_AUTOPLAY = "trailer autoplay";
    /**
     * Content type reported for previews
     */
    public static final String CONTENT_TYPE_TRAILER = "Trailer";

    /**
     * Values of modal_interaction, set by sendModalViewEvent and sendModalClickEvent respectively.
     */
    public static final String MODAL_INTERACTION_VIEW = "view";
    public static final String MODAL_INTERACTION_CLICK = "click";
    public static final String MODAL_CLICK_DISMISS = "DISMISS";

    public static final String CREATED_FROM_ACCOUNT_SETTINGS = "from account settings";
    public static final String CREATED_FROM_AUTO = "automatically";
    public static final String CREATED_FROM_SIGN_UP = "from sign up";

    /**
     * Platform values returned by getPlatform and reported under the platform key on every event.
     */
    protected static final String DEVICE_ANDROID_MOBILE = "android";
    protected static final String DEVICE_ANDROID_TV = "android_tv";
    protected static final String DEVICE_FIRE_TV = "fire_tv";
    protected static final String DEVICE_KINDLE_TABLET = "fire_tablet";
    private static final String STAG = "BaseGoogleAnalytics";

    /**
     * The one shared tracker, set only inside initialize and null until that succeeds, so
     * getInstance returns null before then.
     */
    private static BaseGoogleAnalytics helper;
    protected final String TAG = AppUtil.describeObject(this);
    protected final Application app;
    protected final Context appContext;
    /**
     * Created lazily by prepare. While it is null, enableTracking does nothing and sendEvent
     * returns null without logging or scheduling anything.
     */
    protected FirebaseAnalytics api;
    /**
     * Guards finishPrepare so the app-initialized event is attempted at most once per tracker
     * instance.
     */
    private boolean isAppInitialized;
    /**
     * Screen name of the last screen view that passed the dedupe check, used as screen_name by
     * most events. It starts empty rather than null.
     */
    private String currentPage = "";
    /**
     * Content of the last screen view. It is compared by reference with the next one, so the same
     * screen name with a different content object still counts as a new view.
     */
    private Content currentContent = null;
    /**
     * Set by sendVideoCompleteEvent and cleared by sendVideoPlaybackEvent. While it is true,
     * sendVideoTerminatedEvent sends nothing, so a finished video is not also reported as
     * terminated.
     */
    private boolean isVideoComplete;
    /**
     * Set after a subscription purchase or change; the next sendAppResumedEvent skips sending and
     * clears it.
     */
    private boolean justPurchased;
    /**
     * Fallback header for click and swimlane-end events when the caller passes an empty header.
     */
    private String lastSwimlaneHeader = null;
    /**
     * Fallback vertical position when a click event receives -1. It starts at -1, so with nothing
     * stored the fallback reports -1 itself.
     */
    private int lastSwimlanePosition = -1;
    /**
     * One-shot routing flags read by sendSwimlaneClickEvent, which clears whichever flag it acts
     * on.
     */
    private boolean isTvCarousel = false;
    private boolean isTvEditorial = false;
    private boolean isTvSearch = false;
    /**
     * Passed to flavoredKey to build the flavored affiliate and user-type keys; fixed at
     * construction from getFlavor.
     */
    private String flavor = "";
    /**
     * Reported on every event. setSni sends an app-launch event only on a change from false to
     * true.
     */
    private boolean sni = false;
    /**
     * Playback state shared between events. The start methods set isRolled, playbackType and
     * originContent, while the complete and terminated methods set referringContent to the content
     * just played, for a later rolled playback to report.
     */
    private boolean isRolled = false;
    private String playbackType = null;
    private Content originContent = null;
    private Content referringContent = null;

    /**
     * At most one event waits for the timer; scheduling another replaces it, and the old one is
     * dropped unsent.
     */
    private DelayedEvent delayedEvent = null;
    /**
     * Posted in resetDelayedEventTimer and removed in stopDelayedEventTimer; keeping it in one
     * field makes both calls refer to the same object.
     */
    private Runnable delayedEventCallback = new ActionRunnable(0x0d, this);

    /**
     * Defaults for content properties
     */
    public static final String CONTENT_ID_DEFAULT = "";
    public static final String CONTENT_TITLE_DEFAULT = "";
    public static final String CONTENT_TYPE_DEFAULT = "";
    /**
     * -1 is the value EventParams.putInt ignores, so season and episode keys are left out for
     * content that is not an episode.
     */
    public static final int EPISODE_NUMBER_DEFAULT = -1;
    public static final int SEASON_NUMBER_DEFAULT = -1;


    /**
     * Constructs the GA instance.
     */
    public BaseGoogleAnalytics(Application application) {
        this.app = application;
        this.appContext = application.getApplicationContext();
        // getFlavor is called from the base constructor, before any subclass field initializers
        // run, so an override must not depend on the subclass's own instance fields.
        this.flavor = getFlavor();
    }

    /**
     * Creates and prepares the GA instance through the derived class's (Application) constructor.
     * Does nothing if an instance already exists.
     */
    public static <T extends BaseGoogleAnalytics> void initialize(Application application, Class<T> clazz) {
        // getInstance also prepares an existing tracker. A repeated initialize call therefore
        // re-runs prepare and keeps the first instance, even if clazz differs.
        if (null != getInstance()) {
            return;
        }
        try {
            // getConstructor finds only public constructors, so the subclass needs a public one
            // taking exactly one Application parameter.
            Constructor<T> constructor = clazz.getConstructor(Application.class);
            // helper is assigned before prepare runs because prepare reads the data source id
            // through helper rather than through this.
            BaseGoogleAnalytics.helper = constructor.newInstance(application);
            BaseGoogleAnalytics.helper.prepare();
        } catch (Exception ex) {
            // Any reflection failure, such as a missing constructor or one that throws, and any
            // exception from prepare, surfaces as an unchecked RuntimeException wrapping the
            // cause.
            throw new RuntimeException("DEV ERROR", ex);
        }
    }

    /**
     * A null return keeps prepare from creating the Firebase instance, which leaves every send
     * method silent.
     */
    public abstract String getDataSourceId();
    public abstract String getFlavor();


    /**
     * Returns the shared tracker, preparing it first if needed.
     *
     * @return The tracker, or null if not initialized
     */
    public static synchronized BaseGoogleAnalytics getInstance() {
        // Preparing on every lookup lets a tracker whose data source id was null at first pick up
        // the Firebase instance once an id is available. Once api exists, prepare does nothing.
        if (null != helper) {
            helper.prepare();
        }
        return helper;
    }

    /**
     * Applies the ads consent to tracking and reports app initialization once.
     */
    public void finishPrepare() {
        // Applies the current Ads consent through enableTracking. This needs prepare to have
        // created api first; otherwise the call does nothing.
        enableTracking(AppConfig.CookiesCategory.Ads.accepted);
        // The flag is set before sending. If api is still null or Ads consent is missing at this
        // point, the app-initialized event is lost and is not retried on a later call.
        if (!isAppInitialized) {
            this.isAppInitialized = true;
            sendAppInitializedEvent(AnalyticsScreen.splash_screen);
        }
    }

    /**
     * Creates the analytics api if a data source is available. If preparation has already been done then
     * the call is a NO-OP.
     */
    public void prepare() {
        // Reads the id through helper, so this must only run after initialize has assigned helper.
        if (null == helper.getDataSourceId()) {
            return;
        }
        if (null == api) {
            api = FirebaseAnalytics.getInstance(appContext);
        }
    }

    /**
     * Enables or disables analytics collection; collection stays enabled where consent is not required.
     *
     * @param enable whether the user allows tracking
     */
    public void enableTracking(boolean enable) {
        if (api != null) {
            boolean isGDPRCountry = isGDPRCountry();
            // Collection is forced on outside consent countries. For example, isGDPRCountry false
            // with enable false gives true, while isGDPRCountry true with enable false gives
            // false.
            Boolean enableTrack = (!isGDPRCountry || enable);
            api.setAnalyticsCollectionEnabled(enableTrack);
        }
    }

    public void setSni(boolean sni) {
        // Only a change from false to true sends APP_LAUNCH_SNI. Calling with true while already
        // true sends nothing, and false just resets the flag so a later true sends again.
        if (!this.sni && sni) {
            this.sni = true;
            getInstance().sendAppLaunchSniEvent();
        }
        else {
            this.sni = sni;
        }
    }

    public String getCurrentPage() {
        return currentPage;
    }

    //region Set / Get last swimlane
    public String getLastSwimlaneHeader() {
        return lastSwimlaneHeader;
    }

    public void setLastSwimlaneHeader(String header) {
        this.lastSwimlaneHeader = header;
    }

    public int getLastSwimlanePosition() {
        return lastSwimlanePosition;
    }

    public void setLastSwimlanePosition(int position) {
        this.lastSwimlanePosition = position;
    }
    //endregion

    //region Getter/Setter for TV carousel events
    public boolean isTvCarousel() {
        return isTvCarousel;
    }

    public void setTvCarousel(boolean isTvCarousel) {
        this.isTvCarousel = isTvCarousel;
    }
    //endregion

    //region Getter/Setter for TV editorial events
    public boolean isTvEditorial() {
        return isTvEditorial;
    }

    public void setTvEditorial(boolean isTvEditorial) {
        this.isTvEditorial = isTvEditorial;
    }
    //endregion

    //region Getter/Setter for TV search events
    public boolean isTvSearch() {
        return isTvSearch;
    }

    public void setTvSearch(boolean isTvSearch) {
        this.isTvSearch = isTvSearch;
    }
    //endregion

    //region public event-sending methods
    public final void sendAccountCreatedEvent(String nString) {
        sendAccountCreatedEvent(nString, null);
    }

    public final void sendAccountCreatedEvent(String nString, SubscriptionPlan packageData) {
        EventParams builder = new EventParams();
        addDefaultProperties(builder);
        addCommonProperties(builder, currentPage, null);
        // Account creation reuses the validation key that the login events fill with attempt,
        // failure or success.
        builder.putString(AnalyticsParam.validation.key, nString);
        Bundle params = builder.bundle;
        if (null != packageData) {
            // The single plan is wrapped in a list so fillProductList builds the items array
            // exactly as the purchase events do.
            List<SubscriptionPlan> products = Collections.singletonList(packageData);
            params.putParcelableArrayList(FirebaseAnalytics.Param.ITEMS, fillProductList(products));
        }
        sendEvent(AnalyticsEvent.ACCOUNT_CREATED.eventName, params);
        // Creating an account clears the sni flag, as a successful login does.
        setSni(false);
    }

    public final void sendAddProfileEvent(String nString) {
        EventParams builder = new EventParams();
        addDefaultProperties(builder);
        addCommonProperties(builder, currentPage, null);
        builder.putString(AnalyticsParam.add_profile_created_from.key, nString);
        sendEvent(AnalyticsEvent.ADD_PROFILE.eventName, builder.bundle);
    }

    public final void sendAddToPlaylistEvent(Content playlistItem, boolean added) {
        // Removals send nothing; only an added item produces an event.
        if (added) {
            EventParams builder = new EventParams();
            addDefaultProperties(builder);
            addCommonProperties(builder, currentPage, playlistItem);
            sendEvent(AnalyticsEvent.ADD_TO_PLAYLIST.eventName, builder.bundle);
        }
    }

    public final void sendAppInitializedEvent(AnalyticsScreen sScreen) {
        EventParams builder = new EventParams();
        addDefaultProperties(builder);
        // Uses the passed screen instead of currentPage; finishPrepare passes splash_screen.
        addCommonProperties(builder, sScreen.value, null);
        sendEvent(AnalyticsEvent.APP_INITIALIZED.eventName, builder.bundle);
    }

    private void sendAppLaunchSniEvent() {
        EventParams builder = new EventParams();
        addDefaultProperties(builder);
        addCommonProperties(builder, currentPage, null);
        sendEvent(AnalyticsEvent.APP_LAUNCH_SNI.eventName, builder.bundle);
    }

    public final void sendAppResumedEvent() {
        // A resume directly after a purchase or subscription change is not reported. The flag is
        // cleared either way, so only the first resume after a purchase is skipped.
        if (!justPurchased) {
            EventParams builder = new EventParams();
            addDefaultProperties(builder);
            addCommonProperties(builder, currentPage, null);
            sendEvent(AnalyticsEvent.APP_RESUMED.eventName, builder.bundle);
        }
        justPurchased = false;
    }

    public final void sendCarouselClickEvent(JsonEntity entity, int verticalPos, int horizontalPos, String contentHeader, boolean isVideoAsset) {
        EventParams builder = new EventParams();
        addDefaultProperties(builder);
        // The JSON entity is converted to Content so that content properties can be added.
        // sendSwimlaneClickEvent routes here for TV carousel clicks.
        Content entityContent = ContentUtils.toContent(entity);
        addCommonProperties(builder, currentPage, entityContent);

        if (!TextUtils.isEmpty(contentHeader)) {
            builder.putString(AnalyticsParam.content_discovery_header.key, contentHeader);
        }

        builder.putString(AnalyticsParam.content_click_location.key, "carousel");
        builder.putString(AnalyticsParam.content_horizontal_position.key, Integer.toString(horizontalPos));
        builder.putString(AnalyticsParam.content_vertical_position.key, Integer.toString(1));
        // isVideoAsset sets both the asset type (video or image) and trailer_playing, which
        // putBoolean stores as the text true or false.
        builder.putString(AnalyticsParam.asset_type.key, isVideoAsset ? ASSET_TYPE_VIDEO : ASSET_TYPE_IMAGE);
        builder.putBoolean(AnalyticsParam.trailer_playing.key, isVideoAsset);
        sendEvent(AnalyticsEvent.CONTENT_DISCOVERY_CLICK.eventName, builder.bundle);
    }

    public final void sendCategoryClickEvent(ContentBlock blockEntity, int verticalPos, int horizontalPos, String contentHeader) {
        EventParams builder = new EventParams();
        addDefaultProperties(builder);
        addCommonProperties(builder, currentPage, blockEntity);

        // A vertical position of -1 means unknown and is replaced by the last stored swimlane
        // position.
        if (verticalPos == -1) {
            verticalPos = getLastSwimlanePosition();
        }

        // An empty header falls back to the last stored swimlane header. If that is also null or
        // empty, putString leaves the key out.
        if (!TextUtils.isEmpty(contentHeader)) {
            builder.putString(AnalyticsParam.content_discovery_header.key, contentHeader);
        } else {
            builder.putString(AnalyticsParam.content_discovery_header.key, getLastSwimlaneHeader());
        }

        builder.putString(AnalyticsParam.content_click_location.key, "swimlane");
        builder.putString(AnalyticsParam.content_horizontal_position.key, Integer.toString(horizontalPos));
        builder.putString(AnalyticsParam.content_vertical_position.key, Integer.toString(verticalPos));
        builder.putString(AnalyticsParam.asset_type.key, ASSET_TYPE_IMAGE);
        builder.putBoolean(AnalyticsParam.trailer_playing.key, false);
        sendEvent(AnalyticsEvent.CONTENT_DISCOVERY_CLICK.eventName, builder.bundle);
    }

    public final void sendContentHeartbeatEvent(BasePlayer.PlaySession playSession, AnalyticsScreen sScreen) {
        // Without a session or content, nothing is sent.
        if (playSession == null) {
            return;
        }
        Content entity = playSession.getContent();
        if (entity != null) {
            EventParams builder = new EventParams();
            addDefaultProperties(builder);
            addCommonProperties(builder, sScreen.value, entity);
            // Duration is converted from milliseconds to whole seconds with truncation; for
            // example, 5,400,999 ms gives 5400.
            long contentDurationSec = entity.durationMillis / 1000L;
            // The resume position is used directly as the number of seconds played.
            long contentPlayedSec = playSession.getResumePosition();
            // The percentage rounds half up. 1350 of 5400 seconds gives 25.0 + 0.5, cast to 25,
            // and 1377 seconds gives 25.5 + 0.5, cast to 26.
            int percentage = (int) (contentPlayedSec * 100.0 / contentDurationSec + 0.5);

            // Live sessions report the origin content stored by sendPrerollVideoPlaybackEvent.
            // On-demand sessions of a rolled playback report the referring content stored by the
            // last complete or terminated event.
            if (playSession.isLive()) {
                addOriginContentProperties(builder, originContent);
            }
            else if (isRolled) {
                addReferringContentProperties(builder, referringContent);
            }

            // playbackType is whatever the last playback-start event chose. If none has run it is
            // null, and putString leaves it out.
            builder.putString(AnalyticsParam.playback_type.key, playbackType);
            builder.putString(AnalyticsParam.content_run_time.key, Long.toString(contentDurationSec));
            builder.putString(AnalyticsParam.progress_seconds.key, Long.toString(contentPlayedSec));
            builder.putString(AnalyticsParam.progress_percentile.key, Integer.toString(percentage));
            sendEvent(AnalyticsEvent.CONTENT_HEARTBEAT.eventName, builder.bundle);
        }
    }

    public final void sendDeepLinkOpenEvent(IntegrationActivity.DeepLinkData deepLinkData, Content deepLinkItem) {
        EventParams builder = new EventParams();
        addDefaultProperties(builder);
        addCommonProperties(builder, currentPage, deepLinkItem);
        // Campaign keys are added only when the deep link carries campaign info; otherwise the
        // event has just the default and common properties.
        addCampaignProperties(deepLinkData, builder);
        sendEvent(AnalyticsEvent.DEEP_LINK_OPEN.eventName, builder.bundle);
    }

    public final void sendEEFreeTrialEvent(List<SubscriptionPlan> products, AnalyticsScreen sScreen, String nString, double taxAmount, String couponCode, String trialLength, String validation, String paymentMethod, double price, int quantity, double credit, double disc) {
        EventParams builder = new EventParams();
        addDefaultProperties(builder);
        addCommonProperties(builder, sScreen.value, null);
        // Shipping is passed as an empty string and currency as null, so putString drops both. The
        // price is used as the unit price in the transaction value.
        addTransactionLevelProperties(builder, taxAmount, "", couponCode, price, quantity, credit, disc, null);
        ArrayList<Bundle> items = fillProductList(products);
        // params is the same Bundle as builder.bundle, so the putString calls below still land in
        // the event after the items list is added.
        Bundle params = builder.bundle;
        params.putParcelableArrayList(FirebaseAnalytics.Param.ITEMS, items);
        builder.putString(AnalyticsParam.trial_length.key, trialLength);
        // Shares the ECOMMERCE_PURCHASE event name with paid subscriptions; flow_type free trial
        // distinguishes it from their new subscriber and winback flows.
        builder.putString(AnalyticsParam.flow_type.key, "free trial");
        builder.putString(AnalyticsParam.validation.key, validation);
        builder.putString(AnalyticsParam.billing_frequency.key, getSubscriptionPlan());
        builder.putString(AnalyticsParam.payment_method.key, paymentMethod);
        // The flavored affiliate key holds the account's subscription provider. When there is
        // none, the value is empty and the key is left out.
        builder.putString(AnalyticsParam.flavor_affiliate.flavoredKey(flavor), getStarzAffiliate());
        sendEvent(AnalyticsEvent.ECOMMERCE_PURCHASE.eventName, params);
    }

    public final void sendEcommercePurchaseEvent() {
        EventParams evtParamsBuilder = new EventParams();
        // Sends only the default properties: no screen name, content or transaction fields.
        addDefaultProperties(evtParamsBuilder);
        sendEvent(AnalyticsEvent.ECOMMERCE_PURCHASE.eventName, evtParamsBuilder.bundle);
    }

    public final void sendEditorialClickEvent(Content editorialItem, int verticalPos, int horizontalPos, String contentHeader) {
        EventParams builder = new EventParams();
        addDefaultProperties(builder);
        addCommonProperties(builder, currentPage, editorialItem);

        // Same -1 and header fallbacks as sendCategoryClickEvent, reported with click location
        // editorial.
        if (verticalPos == -1) {
            verticalPos = getLastSwimlanePosition();
        }

        if (!TextUtils.isEmpty(contentHeader)) {
            builder.putString(AnalyticsParam.content_discovery_header.key, contentHeader);
        } else {
            builder.putString(AnalyticsParam.content_discovery_header.key, getLastSwimlaneHeader());
        }

        builder.putString(AnalyticsParam.content_click_location.key, "editorial");
        builder.putString(AnalyticsParam.content_horizontal_position.key, Integer.toString(horizontalPos));
        builder.putString(AnalyticsParam.content_vertical_position.key, Integer.toString(verticalPos));
        builder.putString(AnalyticsParam.asset_type.key, ASSET_TYPE_IMAGE);
        builder.putBoolean(AnalyticsParam.trailer_playing.key, false);
        sendEvent(AnalyticsEvent.CONTENT_DISCOVERY_CLICK.eventName, builder.bundle);
    }

    public final void sendEnteredEmailEvent(String nString, String flow) {
        EventParams builder = new EventParams();
        addDefaultProperties(builder);
        addCommonProperties(builder, currentPage, null);
        builder.putString(AnalyticsParam.email_recognition_status.key, nString);
        builder.putString(AnalyticsParam.flow_type.key, flow);
        sendEvent(AnalyticsEvent.ENTERED_EMAIL.eventName, builder.bundle);
    }

    public final void sendExitWithoutAccountEvent() {
        EventParams builder = new EventParams();
        addDefaultProperties(builder);
        addCommonProperties(builder, currentPage, null);
        sendEvent(AnalyticsEvent.EXIT_WITHOUT_ACCOUNT.eventName, builder.bundle);
    }

    public final void sendFeaturedBannerClickEvent(Content featuredBannerItem, int verticalPos, int horizontalPos, String contentHeader) {
        EventParams builder = new EventParams();
        addDefaultProperties(builder);
        addCommonProperties(builder, currentPage, featuredBannerItem);

        if (verticalPos == -1) {
            verticalPos = getLastSwimlanePosition();
        }

        // Unlike the other discovery clicks, an empty header is left out here instead of falling
        // back to the last swimlane header.
        if (!TextUtils.isEmpty(contentHeader)) {
            builder.putString(AnalyticsParam.content_discovery_header.key, contentHeader);
        }

        builder.putString(AnalyticsParam.content_click_location.key, "featured banner");
        builder.putString(AnalyticsParam.content_horizontal_position.key, Integer.toString(horizontalPos));
        builder.putString(AnalyticsParam.content_vertical_position.key, Integer.toString(verticalPos));
        builder.putString(AnalyticsParam.asset_type.key, ASSET_TYPE_IMAGE);
        builder.putBoolean(AnalyticsParam.trailer_playing.key, false);
        sendEvent(AnalyticsEvent.CONTENT_DISCOVERY_CLICK.eventName, builder.bundle);
    }

    public final void sendLoginEvent() {
        EventParams builder = new EventParams();
        addDefaultProperties(builder);
        addCommonProperties(builder, currentPage, null);
        // Login attempt, failure and success share the LOGIN event name. They differ only in
        // validation, plus failure_reason on failures.
        builder.putString(AnalyticsParam.validation.key, "attempt");
        sendEvent(AnalyticsEvent.LOGIN.eventName, builder.bundle);
    }

    public final void sendLoginFailEvent(String nString) {
        EventParams builder = new EventParams();
        addDefaultProperties(builder);
        addCommonProperties(builder, currentPage, null);
        builder.putString(AnalyticsParam.validation.key, "failure");
        builder.putString(AnalyticsParam.failure_reason.key, nString);
        sendEvent(AnalyticsEvent.LOGIN.eventName, builder.bundle);
    }

    public final void sendLoginSuccessEvent() {
        EventParams builder = new EventParams();
        addDefaultProperties(builder);
        addCommonProperties(builder, currentPage, null);
        builder.putString(AnalyticsParam.validation.key, "success");
        sendEvent(AnalyticsEvent.LOGIN.eventName, builder.bundle);
        // A successful login clears the sni flag without sending anything.
        setSni(false);
    }

    public final void sendModalClickEvent(AnalyticsModal modalValue, String nString) {
        EventParams builder = new EventParams();
        String modal = modalValue.value;
        addDefaultProperties(builder);
        addCommonProperties(builder, currentPage, null);
        builder.putString(AnalyticsParam.modal.key, modal);
        builder.putString(AnalyticsParam.modal_interaction.key, MODAL_INTERACTION_CLICK);

        // click_text is included only when the clicked text is non-empty.
        if (!TextUtils.isEmpty(nString)) {
            builder.putString(AnalyticsParam.click_text.key, nString);
        }
        sendEvent(AnalyticsEvent.MODAL.eventName, builder.bundle);
    }

    public final void sendModalViewEvent(AnalyticsModal modalValue) {
        EventParams builder = new EventParams();
        String modal = modalValue.value;
        addDefaultProperties(builder);
        addCommonProperties(builder, currentPage, null);
        builder.putString(AnalyticsParam.modal.key, modal);
        builder.putString(AnalyticsParam.modal_interaction.key, MODAL_INTERACTION_VIEW);
        sendEvent(AnalyticsEvent.MODAL.eventName, builder.bundle);
    }

    public final void sendPrerollVideoPlaybackEvent(PromotedLink entity,
                                                    Content originContent,
                                                    boolean isRolled,
                                                    boolean roll,
                                                    boolean spool) {
        EventParams builder = new EventParams();
        addDefaultProperties(builder);
        addCommonProperties(builder, AnalyticsScreen.player.value, entity);

        // Stores the rolled state, and later the origin content, so the heartbeat, complete and
        // terminated events for this session can report them.
        this.isRolled = isRolled;
        // If not rolled, the type is user initiated. If rolled, it is autoroll when roll is true
        // and spoolup otherwise, each followed by action when spool is true and no action when it
        // is false. For example, isRolled true, roll false and spool true gives spoolup action.
        playbackType = PLAYBACK_TYPE_USER_INITIATED;
        if (isRolled) {
            if (roll) {
                playbackType = spool ? PLAYBACK_TYPE_AUTOROLL_ACTION : PLAYBACK_TYPE_AUTOROLL_NO_ACTION;
            }
            else {
                playbackType = spool ? PLAYBACK_TYPE_SPOOLUP_ACTION : PLAYBACK_TYPE_SPOOLUP_NO_ACTION;
            }
        }

        builder.putString(AnalyticsParam.playback_type.key, playbackType);
        // entity must be non-null because its fields are read directly. A zero id is left out, and
        // putInt would also drop -1.
        if (entity.promotedContentId != 0) {
            // EventParams.putInt takes the value first and the key second.
            builder.putInt(entity.promotedContentId, AnalyticsParam.promoted_content_id.key);
        }
        if (!TextUtils.isEmpty(entity.promotedTitle)) {
            builder.putString(AnalyticsParam.promoted_content_title.key, entity.promotedTitle);
        }

        // originContent replaces any earlier origin, even with null, so a null here removes the
        // origin keys from later live heartbeats and completions.
        this.originContent = originContent;
        addOriginContentProperties(builder, originContent);

        sendEvent(AnalyticsEvent.VIDEO_PLAYBACK.eventName, builder.bundle);
    }

    public final void sendSearchClickEvent(Content searchResultItem, int positionInt, String nString) {
        EventParams builder = new EventParams();
        addDefaultProperties(builder);
        addCommonProperties(builder, currentPage, searchResultItem);
        builder.putString(AnalyticsParam.content_click_location.key, "search");
        builder.putString(AnalyticsParam.content_horizontal_position.key, Integer.toString(positionInt));
        // Search clicks always report vertical position 0, with the header fixed to search
        // results.
        builder.putString(AnalyticsParam.content_vertical_position.key, "0");
        builder.putString(AnalyticsParam.content_discovery_header.key, "search results");
        builder.putString(AnalyticsParam.search_term.key, nString);

        sendEvent(AnalyticsEvent.CONTENT_DISCOVERY_CLICK.eventName, builder.bundle);
    }

    public final void sendCTAClickEvent(String nString) {
        EventParams builder = new EventParams();
        addDefaultProperties(builder);
        addCommonProperties(builder, currentPage, null);
        // The click location is the current page name, the same value as screen_name.
        builder.putString(AnalyticsParam.cta_click_location.key, currentPage);
        builder.putString(AnalyticsParam.cta_click_text.key, nString);
        sendEvent(AnalyticsEvent.CTA_CLICK.eventName, builder.bundle);
    }

    public final void sendSubscriptionAttemptEvent(SubscriptionPlan product) {
        UserAccount userDetail = null;
        EventParams builder = new EventParams();
        // Account details may be null; in that case is_trial reports no.
        userDetail = UserDataManager.getInstance().accountDetails.getData();

        addDefaultProperties(builder);

        addCommonProperties(builder, currentPage, null);

        // A null product still produces a one-element list, which fillProductList skips, so the
        // items array comes out empty.
        List<SubscriptionPlan> products = Collections.singletonList(product);
        builder.bundle.putParcelableArrayList(FirebaseAnalytics.Param.ITEMS,
                fillProductList(products));

        // Authenticated users without a limited account count as winback; everyone else, including
        // signed-out users, counts as a new subscriber.
        builder.putString(AnalyticsParam.flow_type.key, (AuthManager.getInstance().isAuthenticated() && !AuthManager.getInstance().isLimitedAccount()) ? "winback flow" : "new subscriber flow");
        builder.putString(AnalyticsParam.validation.key, "attempt");
        builder.putString(AnalyticsParam.is_offer.key, "no");
        builder.putString(AnalyticsParam.is_trial.key, (userDetail != null && userDetail.getTrialDays() > 0) ? "yes" : "no");
        // A non-null product must have a term whose productTags list has at least one entry, since
        // the first tag is read without checks.
        builder.putString(AnalyticsParam.billing_frequency.key, (product != null) ? product.term.productTags.get(0) : "");
        builder.putString(AnalyticsParam.payment_method.key, (product != null) ? product.paymentGateway : "");
        sendEvent(AnalyticsEvent.SUBSCRIPTION_ATTEMPT.eventName, builder.bundle);
    }

    public final void sendSubscriptionEvent(SubscriptionPlan product, double taxAmount, String shippingCost, String couponCode, double credit, double discount, boolean isNewSub, String associate) {
        EventParams builder = new EventParams();
        UserAccount userDetail = UserDataManager.getInstance().accountDetails.getData();

        addDefaultProperties(builder);

        addCommonProperties(builder, currentPage, null);

        // A missing product or empty price counts as 0.00. addTransactionLevelProperties then
        // reports a value of 0.0, because the price is not above zero.
        String price = (product != null && !TextUtils.isEmpty(product.price)) ? product.price : "0.00";
        // formatPrice strips currency symbols and separators, so $9.99 becomes 9.99. A missing
        // product defaults to quantity 1 and an empty currency, which putString drops.
        addTransactionLevelProperties(builder, taxAmount, shippingCost, couponCode,
                formatPrice(price), product != null ? product.quantity : 1, credit, discount,
                product != null ? product.currency : "");

        List<SubscriptionPlan> products = Collections.singletonList(product);
        builder.bundle.putParcelableArrayList(FirebaseAnalytics.Param.ITEMS,
                fillProductList(products));

        // Here the caller decides the flow type, whereas sendSubscriptionAttemptEvent derives it
        // from AuthManager.
        builder.putString(AnalyticsParam.flow_type.key, isNewSub ? "new subscriber flow" : "winback flow");
        builder.putString(AnalyticsParam.validation.key, "success");
        builder.putString(AnalyticsParam.billing_frequency.key, (product != null) ? product.term.productTags.get(0) : "");
        builder.putString(AnalyticsParam.payment_method.key, (product != null) ? product.paymentGateway : "");
        builder.putString(AnalyticsParam.flavor_affiliate.flavoredKey(flavor), associate);
        builder.putString(AnalyticsParam.is_offer.key, "no");
        builder.putString(AnalyticsParam.is_trial.key, (userDetail != null && userDetail.getTrialDays() > 0) ? "yes" : "no");
        // Set before sending, so the app resume that follows the purchase flow is not reported.
        justPurchased = true;
        sendEvent(AnalyticsEvent.ECOMMERCE_PURCHASE.eventName, builder.bundle);
    }

    public final void sendSubscriptionChangeEvent(SubscriptionPlan oldProduct, SubscriptionPlan newProduct, double taxAmount, String shippingCost, String couponCode, double credit, double disc){
        EventParams builder = new EventParams();
        UserAccount userDetail = UserDataManager.getInstance().accountDetails.getData();

        addDefaultProperties(builder);
        addCommonProperties(builder, currentPage, null);

        String price = (newProduct != null && !TextUtils.isEmpty(newProduct.price)) ? newProduct.price : "0.00";
        addTransactionLevelProperties(builder, taxAmount, shippingCost, couponCode,
                formatPrice(price), newProduct != null ? newProduct.quantity : 1, credit, disc,
                newProduct != null ? newProduct.currency : "");
        List<SubscriptionPlan> products = Collections.singletonList(newProduct);
        builder.bundle.putParcelableArrayList(FirebaseAnalytics.Param.ITEMS,
                fillProductList(products));

        // The old and new SKUs are each added only when the matching plan is present.
        if(oldProduct!=null)
            builder.putString(AnalyticsParam.previous_sku.key, oldProduct.productId);
        if(newProduct!=null)
            builder.putString(AnalyticsParam.new_sku.key, newProduct.productId);

        // Marks a purchase so the next sendAppResumedEvent is skipped, as sendSubscriptionEvent
        // does.
        justPurchased = true;
        sendEvent(AnalyticsEvent.SUBSCRIPTION_CHANGE.eventName, builder.bundle);
    }

    public final void sendSwimlaneClickEvent(JsonEntity entity, int catPosInt, int contPosInt, String contentHeader) {
        // The short overload passes false for the trailer flag.
        sendSwimlaneClickEvent(entity, catPosInt, contPosInt, contentHeader, false);
    }

    public final void sendSwimlaneClickEvent(JsonEntity entity, int catPosInt, int contPosInt, String contentHeader, boolean watching) {
        EventParams builder = new EventParams();

        // The TV flags are checked in the order carousel, editorial, search. The first one set
        // decides the route and is cleared, so each flag affects one click only.
        if (isTvCarousel()) {
            sendCarouselClickEvent(entity, catPosInt, contPosInt, contentHeader, watching);
            setTvCarousel(false);
            return;
        }

        if (isTvEditorial()) {
            // The entity is cast to Content, so an editorial click must pass a Content or a
            // ClassCastException is thrown.
            sendEditorialClickEvent((Content) entity, catPosInt, contPosInt, contentHeader);
            setTvEditorial(false);
            return;
        }

        // A flagged search click sends nothing here; only the flag is cleared.
        if (isTvSearch()) {
            setTvSearch(false);
            return;
        }

        addDefaultProperties(builder);
        addCommonProperties(builder, currentPage, entity);

        // Same -1 fallback as the other discovery clicks; for example, catPosInt -1 with a stored
        // position of 3 reports vertical position 3.
        if (catPosInt == -1) {
            catPosInt = getLastSwimlanePosition();
        }

        if (!TextUtils.isEmpty(contentHeader)) {
            builder.putString(AnalyticsParam.content_discovery_header.key, contentHeader);
        } else {
            builder.putString(AnalyticsParam.content_discovery_header.key, getLastSwimlaneHeader());
        }
        builder.putString(AnalyticsParam.content_click_location.key, "swimlane");
        builder.putString(AnalyticsParam.content_horizontal_position.key, Integer.toString(contPosInt));
        builder.putString(AnalyticsParam.content_vertical_position.key, Integer.toString(catPosInt));
        builder.putString(AnalyticsParam.asset_type.key, ASSET_TYPE_IMAGE);
        builder.putBoolean(AnalyticsParam.trailer_playing.key, false);
        sendEvent(AnalyticsEvent.CONTENT_DISCOVERY_CLICK.eventName, builder.bundle);
    }

    public final void sendSwimlaneEndEvent(String nString) {
        EventParams builder = new EventParams();
        addDefaultProperties(builder);
        addCommonProperties(builder, currentPage, null);

        // An empty header falls back to the last swimlane header, as in the click events.
        if (!TextUtils.isEmpty(nString)) {
            builder.putString(AnalyticsParam.content_discovery_header.key, nString);
        } else {
            builder.putString(AnalyticsParam.content_discovery_header.key, getLastSwimlaneHeader());
        }
        sendEvent(AnalyticsEvent.SWIMLANE_END.eventName, builder.bundle);
    }

    public final void sendVideoCompleteEvent(BasePlayer.PlaySession playSession, AnalyticsScreen screenName) {
        // Needs a session with content; otherwise nothing is sent and the completion flag is left
        // unchanged.
        if (playSession == null) {
            return;
        }
        Content entity = playSession.getContent();
        if (entity != null) {
            EventParams builder = new EventParams();
            addDefaultProperties(builder);
            // A null screen falls back to currentPage. Live sessions describe the playback info
            // rather than the session content.
            addCommonProperties(builder,
                    (null == screenName) ? currentPage : screenName.value,
                    playSession.isLive() ? playSession.getPlaybackInfo() : entity);

            if (playSession.isLive()) {
                addOriginContentProperties(builder, originContent);
            }
            else if (isRolled) {
                addReferringContentProperties(builder, referringContent);
            }

            builder.putString(AnalyticsParam.playback_type.key, playbackType);

            // Marking completion suppresses any terminated event for the same playback until the
            // next sendVideoPlaybackEvent.
            isVideoComplete = true;
            // The finished content becomes the referring content for the next rolled playback.
            referringContent = entity;
            sendEvent(AnalyticsEvent.VIDEO_COMPLETE.eventName, builder.bundle);
        }
    }

    public final void sendVideoPlaybackEvent(Content entity, boolean isRolled, boolean roll, boolean trailerPlay, boolean spool, AnalyticsScreen screenName) {
        EventParams builder = new EventParams();
        addDefaultProperties(builder);
        addCommonProperties(builder, (null == screenName) ? currentPage : screenName.value, entity);

        // A new playback clears the completion flag, so its termination can be reported again.
        isVideoComplete = false;

        this.isRolled = isRolled;
        playbackType = PLAYBACK_TYPE_USER_INITIATED;
        if (isRolled) {
            if (roll) {
                playbackType = spool ? PLAYBACK_TYPE_AUTOROLL_ACTION : PLAYBACK_TYPE_AUTOROLL_NO_ACTION;
            }
            else {
                playbackType = spool ? PLAYBACK_TYPE_SPOOLUP_ACTION : PLAYBACK_TYPE_SPOOLUP_NO_ACTION;
            }
            // A rolled playback reports what played before it, taken from the last complete or
            // terminated event. That content may be null, in which case no referring keys are
            // added.
            addReferringContentProperties(builder, referringContent);
        }
        else if (trailerPlay) {
            playbackType = PLAYBACK_TYPE_TRAILER_AUTOPLAY;
        }
        builder.putString(AnalyticsParam.playback_type.key, playbackType);
        sendEvent(AnalyticsEvent.VIDEO_PLAYBACK.eventName, builder.bundle);
    }

    public final void sendVideoTerminatedEvent(BasePlayer.PlaySession playSession, AnalyticsScreen screenName) {
        // Skipped when the playback already completed or there is no session.
        if (isVideoComplete || playSession == null) {
            return;
        }
        Content entity = playSession.getContent();
        if (entity != null) {
            EventParams builder = new EventParams();
            addDefaultProperties(builder);
            addCommonProperties(builder,
                    (null == screenName) ? currentPage : screenName.value,
                    playSession.isLive() ? playSession.getPlaybackInfo() : entity);

            if (playSession.isLive()) {
                addOriginContentProperties(builder, originContent);
            }
            else if (isRolled) {
                addReferringContentProperties(builder, referringContent);
            }

            builder.putString(AnalyticsParam.playback_type.key, playbackType);
            // Duration is reported in whole seconds, truncated from milliseconds.
            builder.putString(AnalyticsParam.content_run_time.key, Long.toString(entity.durationMillis / 1000L));
            // Progress is reported only when the resume position is positive, so a playback
            // terminated at the very start sends no progress_seconds.
            if(playSession.getResumePosition()>0)
                builder.putString(AnalyticsParam.progress_seconds.key, Long.toString(playSession.getResumePosition()));

            // As with completion, the terminated content becomes the referring content for a later
            // rolled playback.
            referringContent = entity;
            sendEvent(AnalyticsEvent.VIDEO_TERMINATED.eventName, builder.bundle);
        }
    }

    public final void sendScreenViewEvent(AnalyticsScreen sScreen, boolean nboolean) {
        // The short overloads default to no content, no products, no delay and useDelay false.
        sendScreenViewEvent(sScreen, nboolean, null, null);
    }

    public final void sendScreenViewEvent(AnalyticsScreen sScreen, boolean nboolean, Content entity) {
        sendScreenViewEvent(sScreen, nboolean, entity, null);
    }

    public final void sendScreenViewEvent(AnalyticsScreen sScreen, boolean nboolean, Content entity, List<SubscriptionPlan> products) {
        sendScreenViewEvent(sScreen, nboolean, entity, products, 0, false);
    }

    public final void sendScreenViewEvent(AnalyticsScreen sScreen, boolean breBuiltBoolean, Content entity, List<SubscriptionPlan> products, int reportDelayMs, boolean useDelay) {
        String nString = sScreen.value;

        // With useDelay set, the view is dropped when a delayed event is pending and its name
        // equals the screen value.
        if ((delayedEvent != null && delayedEvent.eventName.equals(nString) && useDelay)) {
            return;
        }
        // A view is sent only when the screen name differs from currentPage (ignoring case) or the
        // content is a different reference. For example, home followed by home with the same
        // content object sends once.
        if (nString != null &&
                (currentPage == null || !currentPage.equalsIgnoreCase(nString) || currentContent != entity)) {
            EventParams builder = new EventParams();
            // currentPage and currentContent are updated before sending, so a delayed view already
            // counts as current even if it is later dropped unsent.
            this.currentPage = nString;
            this.currentContent = entity;
            addDefaultProperties(builder);
            addCommonProperties(builder, nString, entity);
            // String.valueOf stores the flag as the text true or false under from_nav.
            builder.putString(AnalyticsParam.from_nav.key, String.valueOf(breBuiltBoolean));
            Bundle bundle = builder.bundle;
            if (null != products) {
                bundle.putParcelableArrayList(FirebaseAnalytics.Param.ITEMS, fillProductList(products));
            }
            // A positive reportDelayMs schedules the view on the delayed timer instead of logging
            // it now.
            sendEvent(AnalyticsEvent.SCREENVIEW.eventName, bundle, reportDelayMs);
        }
    }
    //endregion


    /**
     * Resets the delayed reporting timer, cancels the old event and schedules the new one
     */
    public void resetDelayedEventTimer(DelayedEvent event, int delayMS) {
        // Cancelling first keeps at most one timer and one pending event; the replaced event is
        // not sent.
        stopDelayedEventTimer();
        this.delayedEvent = event;
        // Posts the single delayedEventCallback field, which stopDelayedEventTimer removes again.
        AppUtil.postDelayedOnMain(delayedEventCallback, delayMS, false);
    }

    /**
     * Stops timer and forgets any outstanding events
     *
     * @See flushDelayedEvent
     */
    public void stopDelayedEventTimer() {
        // Clearing delayedEvent drops the pending event without sending it; sendEvent calls this
        // before every immediate log.
        delayedEvent = null;
        AppUtil.removeMainCallbacks(delayedEventCallback);
    }

    /**
     * When the delay timer expires or is explicitly flushed, sends off event
     *
     * @See flushDelayedEvent
     */
    private void flushPendingEvent() {
        // Sends through sendEvent with no delay, which itself stops the timer, then clears the
        // slot. If api became null or Ads consent was withdrawn in the meantime, the event is
        // discarded.
        if (delayedEvent != null) {
            sendEvent(delayedEvent.eventName, delayedEvent.bundle);
            delayedEvent = null;
        }
    }

    /**
     * Posts an event to google analytics service with the provided name and bundle, if not null/empty
     *
     * @param eventName    non-null name of event to send
     * @param params       bundle params to send with event, if any
     * @param reportDelayMs delay reporting of event for input milliseconds if > 0
     * @return true if event is sent or scheduled, null if not
     */

    public Boolean sendEvent(String eventName, Bundle params, int reportDelayMs) {
        // Events are neither logged nor scheduled without both the Firebase instance and accepted
        // Ads consent, whatever enableTracking decided for non-consent countries. Such events are
        // dropped, not queued.
        if (api == null || !AppConfig.CookiesCategory.Ads.accepted) {
            return null;
        }
        // A null bundle or an empty name also returns null.
        if (null != params && !TextUtils.isEmpty(eventName)) {
            if (reportDelayMs > 0) {
                resetDelayedEventTimer(new DelayedEvent(eventName, params), reportDelayMs);
            } else {
                // Any pending delayed event is discarded unsent before an immediate event is
                // logged.
                stopDelayedEventTimer();
                api.logEvent(eventName, params);
                int PREF_MODE = PreferencesHelper.MODE_PRIVATE;
                // Pretty logging is switched on by a boolean in the default shared preferences,
                // which reads as false when absent.
                if (PreferenceManager.getDefaultSharedPreferences(appContext).
                        getBoolean("com.alroto.mobile.debug.logging.ga360", false)) {
                    logPrettyOutput(eventName, params);
                } else {
                    String debugStr = params.toString();
                }
            }
            return true;
        }
        return null;
    }

    public Boolean sendEvent(String eventName, Bundle params) {
        return sendEvent(eventName, params, 0);
    }

    private void logPrettyOutput(String eventName, Bundle params) {
        StringBuilder msg = new StringBuilder();
        msg.append("GA 360 Event<br>");
        msg.append(eventName + ":<br>");
        // Items lists are expanded one bundle per line with deeper indentation; other values are
        // written as key = value.
        for (String key : params.keySet()) {
            Object obj = params.get(key);
            // ArrayList values are read back as a Bundle list; among the values this class puts,
            // only the items list is an ArrayList.
            if (obj instanceof ArrayList) {
                msg.append("&nbsp;&nbsp;&nbsp;&nbsp;" + key + ":<br>");
                ArrayList<Bundle> list = params.getParcelableArrayList(key);
                if (list != null) {
                    for (int i = 0; i < list.size(); i++) {
                        Bundle subBundle = list.get(i);
                        msg.append("&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;" + "Bundle" + i + ":<br>");
                        for (String subKey : subBundle.keySet()) {
                            msg.append("&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;"
                                    + subKey + " = \"" + subBundle.get(subKey) + "\"<br>");
                        }
                    }
                }
            } else {
                msg.append("&nbsp;&nbsp;&nbsp;&nbsp;" + key + " = \"" + params.get(key) + "\"<br>");
            }
        }
        msg.append("&nbsp;<br>");
        // Html.fromHtml turns the markup, including the non-breaking-space indents, into plain
        // text.
        String str = Html.fromHtml(msg.toString()).toString();
    }


    /**
     * Adds standard params to all metrics
     *
     * @param builder collector of data
     */
    public void addDefaultProperties(EventParams builder) {
        // Authorization implies authentication, so authorized is false whenever the user is signed
        // out.
        boolean authenticated = isLoggedIn();
        boolean authorized = authenticated && !isNotAuthorized();
        String subscriptionState = "none";
        UserAccount accountDetail = UserDataManager.getInstance().accountDetails.getData();
        String subscriptionPlan = "none";

        // Signed out gives none, and signed in but not authorized gives cancel. Authorized with
        // loaded account details and a plan name gives active; authorized without account details
        // stays none.
        if (authenticated && !authorized) {
            subscriptionState = "cancel";
        }
        String customer_type = "unknown";
        // Customer type needs both account details and user info; subscription types other than
        // the three listed stay unknown.
        if (null != accountDetail) {
            UserInfo u = UserDataManager.getInstance().info.getData();
            if (u != null) {
                switch (u.subscriptionType) {
                    case IAP:
                        customer_type = "iap";
                        break;
                    case MVPD:
                        customer_type = "mvpd";
                        break;
                    case GUEST:
                        customer_type = "guest";
                        break;
                }
            }
            String planName = accountDetail.getPlanName();
            if (planName != null && authorized) {
                // A plan name of na is reported as none, while the state is still set to active.
                subscriptionPlan = planName.equals("na") ? "none" : planName;
                subscriptionState = "active";
            }
        }

        builder.putString(AnalyticsParam.subscription_plan.key, subscriptionPlan);
        builder.putString(AnalyticsParam.subscription_state.key, subscriptionState);
        builder.putString(AnalyticsParam.flavor_user_type.flavoredKey(flavor), customer_type);

        // The HTTP user agent is added only when either AppUtil device check is true.
        if (AppUtil.isTvDevice || AppUtil.isAmazonDevice()) {
            builder.putString(AnalyticsParam.user_agent_string.key, System.getProperty("http.agent"));
        }

        builder.putString(AnalyticsParam.authenticated_state.key, authenticated ? "authenticated" : "not authenticated");
        builder.putString(AnalyticsParam.authorized_state.key, authorized ? "authorized" : "not authorized");
        builder.putString(AnalyticsParam.device_uid.key, getDeviceId());
        builder.putString(AnalyticsParam.user_id.key, getUserId());
        builder.putString(AnalyticsParam.environment.key, getEnvironment());
        builder.putString(AnalyticsParam.platform.key, getPlatform());
        builder.putString(AnalyticsParam.app_language.key, getAppLanguage());

        // The test filter is set only when a campaign other than NONE is selected.
        String GA360Campaign = getGA360Campaign();
        if (GA360Campaign != null && !GA360Campaign.equals("NONE")) {
            builder.putString(AnalyticsParam.test_filter.key, GA360Campaign);
        }

        builder.putBoolean(AnalyticsParam.sni.key, sni);

        // Purchase events write the same flavored affiliate key after this call, overwriting it
        // when their value is non-empty.
        String affiliate = getAffiliate();
        if (affiliate != null) {
            builder.putString(AnalyticsParam.flavor_affiliate.flavoredKey(flavor), affiliate);
        }

        // env_country comes from the loaded config's catalog partner and is skipped while the
        // config is not loaded.
        AppConfig config = LoaderRegistry.getInstance().configLoader.getData();
        if (config != null) {
            builder.putString(AnalyticsParam.env_country.key, config.catalogPartner);
        }
        // Consent keys are added last, on every event that uses the default properties.
        addConsentProperties(builder);
    }

    private void addCampaignProperties(IntegrationActivity.DeepLinkData deepLinkData, EventParams builder) {
        if (deepLinkData != null && deepLinkData.campaign != null) {
            IntegrationActivity.CampaignInfo info = deepLinkData.campaign;
            builder.putString(AnalyticsParam.campaign_source.key, info.source);
            builder.putString(AnalyticsParam.campaign_medium.key, info.medium);
            builder.putString(AnalyticsParam.campaign_name.key, info.name);
            builder.putString(AnalyticsParam.campaign_content.key, info.content);
            builder.putString(AnalyticsParam.campaign_term.key, info.term);
        }
    }
    private void addCommonProperties(EventParams builder,
                                     String nString,
                                     JsonEntity entity) {
        // The screen name goes in first and is lowercased by putString; a null or empty name
        // leaves the key out.
        builder.putString(AnalyticsParam.screen_name.key, nString);

        if (null != entity) {
            // The later checks are independent of this one. An entity that matches Content and
            // also PromotedLink or ContentBlock gets content properties first, and the later keys
            // then overwrite title, type and id where their values are non-empty.
            if (entity instanceof Content) {
                addContentProperties(builder, (Content) entity);
            }

            if (entity instanceof PromotedLink) {
                addPrerollContentProperties(builder, (PromotedLink) entity);
            }
            else if (entity instanceof ContentBlock) {
                addBlockProperties(builder, (ContentBlock) entity);
            }
        }

        // Every event built here carries the AppsFlyerTracker ID, when it is non-empty.
        builder.putString(AnalyticsParam.appsflyer_id.key, AppsFlyerTracker.getInstance().getAppsFlyerID());
    }

    private void addConsentProperties(EventParams builder) {
        // anonymize_ip is 1 in consent countries and 0 elsewhere; consent_level summarises the
        // accepted cookie categories.
        builder.putString("anonymize_ip", isGDPRCountry() ? "1" : "0");
        builder.putString("consent_level", getConsentLevel());
    }

    private String getConsentLevel() {
        boolean essential = AppConfig.CookiesCategory.Essential.accepted;
        boolean performance = AppConfig.CookiesCategory.Performance.accepted;
        boolean ads = AppConfig.CookiesCategory.Ads.accepted;
        // Checks run in order, so performance wins over ads. Performance and ads without essential
        // give performance, ads alone gives advertising, and none of the optional categories gives
        // essential.
        if (essential && performance && ads) {
            return "all";
        } else if (performance) {
            return "performance";
        } else if (ads) {
            return "advertising";
        }
        return "essential";
    }

    private void addContentProperties(EventParams builder,
                                      Content entity) {

        // Season and episode numbers are read only for episodes; the episode number comes from
        // seasonIndex.
        int season_number = (null != entity && entity.contentType == ContentType.Episode) ? (entity.getSeasonNumber()) : SEASON_NUMBER_DEFAULT;
        int episode_number = (null != entity && entity.contentType == ContentType.Episode) ? (entity.seasonIndex) : EPISODE_NUMBER_DEFAULT;
        // Episodes are titled by their parent series through getContentTitle.
        String content_title = (null != entity) ? getContentTitle(entity) : CONTENT_TITLE_DEFAULT;
        String content_type = getContentTypeGA(entity);
        String content_id = (null != entity) ? (entity.id) : CONTENT_ID_DEFAULT;
        // Gated means not subscribed. With a null entity both booleans stay null, and putBoolean
        // leaves them out.
        Boolean is_gated_content = (null != entity) ? (!entity.isSubscribed) : null;
        Boolean is_original = (null != entity) ? entity.hasTrailer : null;

        // putInt drops -1 values, so non-episodes get no season or episode keys.
        builder.putInt(season_number, AnalyticsParam.season_number.key);
        builder.putInt(episode_number, AnalyticsParam.episode_number.key);
        builder.putString(AnalyticsParam.content_title.key, content_title);
        builder.putString(AnalyticsParam.content_type.key, content_type);
        builder.putString(AnalyticsParam.content_id.key, content_id);
        builder.putBoolean(AnalyticsParam.is_gated_content.key, is_gated_content);
        builder.putBoolean(AnalyticsParam.is_original.key, is_original);

    }

    /**
     * Writes origin keys only for a non-null entity. contentType must be non-null, because its
     * first key is read directly.
     */
    private void addOriginContentProperties(EventParams builder, Content entity) {
        if (entity != null) {
            builder.putString(AnalyticsParam.origin_content_title.key, getContentTitle(entity));
            builder.putString(AnalyticsParam.origin_content_id.key, entity.id);
            builder.putString(AnalyticsParam.origin_content_type.key, entity.contentType.keys[0]);
            // Season and episode are added only for episodes.
            if (entity.contentType == ContentType.Episode) {
                builder.putInt(entity.getSeasonNumber(), AnalyticsParam.origin_content_season.key);
                builder.putInt(entity.seasonIndex, AnalyticsParam.origin_content_episode.key);
            }
        }
    }

    /**
     * Same shape as the origin properties, written under the ref_ keys.
     */
    private void addReferringContentProperties(EventParams builder, Content entity) {
        if (entity != null) {
            builder.putString(AnalyticsParam.ref_content_title.key, getContentTitle(entity));
            builder.putString(AnalyticsParam.ref_content_id.key, entity.id);
            builder.putString(AnalyticsParam.ref_content_type.key, entity.contentType.keys[0]);
            if (entity.contentType == ContentType.Episode) {
                builder.putInt(entity.getSeasonNumber(), AnalyticsParam.ref_content_season.key);
                builder.putInt(entity.seasonIndex, AnalyticsParam.ref_content_episode.key);
            }
        }
    }

    private void addPrerollContentProperties(EventParams builder, PromotedLink entity) {
        String content_title = (null != entity) ? (entity.name) : CONTENT_TITLE_DEFAULT;
        // Preroll entries always report content_type preroll, replacing any type already added.
        String content_type = "preroll";
        String content_id = (null != entity) ? (entity.id) : CONTENT_ID_DEFAULT;

        builder.putString(AnalyticsParam.content_title.key, content_title);
        builder.putString(AnalyticsParam.content_type.key, content_type);
        builder.putString(AnalyticsParam.content_id.key, content_id);
    }

    private void addBlockProperties(EventParams builder, ContentBlock blockEntity) {
        // Blocks contribute only their title.
        builder.putString(AnalyticsParam.content_title.key, blockEntity.title);
    }

    private void addTransactionLevelProperties(EventParams builder, double taxAmount, String shippingCost, String couponCode, double price, int quantity, double credit, double disc, String currency) {
        Random rand = new Random();
        // n is in 0 to 8,999,999, so n + 1,000,000 has seven digits and the id is ten characters;
        // for example, n = 234567 gives 0001234567.
        int  n = rand.nextInt(9000000);

        builder.putString("transaction_id", "000" + (n + 1000000));

        builder.putString("shipping", shippingCost);
        // total adds tax and subtracts credit and discount
        double TOTAL_VAL = (price > 0) ? ((quantity * price) + taxAmount - credit - disc) : 0.0;
        // With price 9.99, quantity 1, tax 0.80, credit 0 and discount 1.00, the value is 9.79; a
        // price of zero or less gives 0.0 regardless of tax. Value and tax go in as doubles
        // directly, bypassing EventParams' lowercasing and empty checks.
        builder.bundle.putDouble("value", TOTAL_VAL);
        builder.bundle.putDouble("tax", taxAmount);
        // A null or empty coupon or currency is left out by putString.
        builder.putString("coupon", couponCode);
        builder.putString("currency", currency);
    }

    private Double formatPrice(String nString) {
        // Removes everything except digits and dots, so $1,299.00 becomes 1299.00. Input with no
        // digits leaves an empty or dot-only string, which Double.valueOf rejects with
        // NumberFormatException.
        return Double.valueOf(nString.replaceAll("[^0-9\\.]+", ""));
    }

    private ArrayList<Bundle> fillProductList(List<SubscriptionPlan> products) {
        // Null or empty input yields an empty list, never null, so callers can always put the
        // result as items.
        if (products == null || products.size() == 0) {
            return new ArrayList<Bundle>();
        } else {
            ArrayList<Bundle> items = new ArrayList<Bundle>();
            for (int i = 0; i <= products.size() - 1; i++) {
                EventParams builder = new EventParams();
                SubscriptionPlan product = products.get(i);
                // Null entries are skipped, so the result can be shorter than the input.
                if (null != product) {
                    String sku = product.productId;

                    // SKU and name are lowercased; missing values become empty and are then left
                    // out by putString.
                    builder.putString(FirebaseAnalytics.Param.ITEM_ID, sku != null ? sku.toLowerCase() : "");
                    builder.putString(FirebaseAnalytics.Param.ITEM_NAME, product.getName() != null ? product.getName().toLowerCase() : "");
                    // item_category is the billing period in days: monthly 30, quarterly 90,
                    // semiannual 180 and annual 365. Any other or missing term reports 0.
                    String bp = "0";
                    if (null != product.term) {
                        if (product.term == BillingPeriod.Monthly) {
                            bp = "30";
                        } else if (product.term == BillingPeriod.Quarterly) {
                            bp = "90";
                        } else if (product.term == BillingPeriod.SemiAnnual) {
                            bp = "180";
                        } else if (product.term == BillingPeriod.Annual) {
                            bp = "365";
                        } else {
                            bp = "0";
                        }
                    }
                    builder.putString("item_category", bp);
                    builder.putString(FirebaseAnalytics.Param.ITEM_VARIANT, "");
                    builder.putString(FirebaseAnalytics.Param.ITEM_BRAND, product.providerDisplayName);

                    String price = product.price;
                    // An empty price counts as 0.00.
                    double value = formatPrice(!TextUtils.isEmpty(price) ? price : "0.00");

                    if(value!=-1)
                        builder.bundle.putDouble(FirebaseAnalytics.Param.PRICE, value);

                    builder.putString("currency", product.currency);

                    // Each item reports a quantity of 1, whatever the plan's own quantity field
                    // holds.
                    int quantity = 1;
                    builder.putInt(quantity, FirebaseAnalytics.Param.QUANTITY);
                    builder.putString("dimension44", "");

                    items.add(builder.bundle);
                }
            }
            return items;
        }
    }

    private boolean isNotAuthorized() {
        return AuthManager.getInstance().isAuthenticatedNoAuthz();
    }

    private boolean isLoggedIn() {
        return AuthManager.getInstance().isAuthenticated();
    }

    private boolean isGDPRCountry() {
        // Consent-country check shared by enableTracking and the anonymize_ip property.
        return LoaderRegistry.getInstance().isConsentRequired();
    }

    private String getAppLanguage() {
        String appLanguage = LocaleManager.instance.getSelectedLanguage().getOverrideOrTag();
        return appLanguage;
    }

    private String getStarzAffiliate() {

        // Returns the account's subscription provider, or an empty string when there is no account
        // or no provider. Callers pass it to putString, which then leaves the key out.
        String starzAffiliate = "";
        String paymentMethod = "";
        UserAccount u = UserDataManager.getInstance().accountDetails.getData();
        if(u==null)
            paymentMethod = null;
        else
            paymentMethod = u.getSubscriptionProvider(false);

        if (!TextUtils.isEmpty(paymentMethod)) {

            starzAffiliate = paymentMethod;
        }

        return starzAffiliate;
    }

    private String getSubscriptionPlan() {
        UserAccount u = UserDataManager.getInstance().accountDetails.getData();
        String planName = null;
        String paymentMethod = u == null ? null : u.getSubscriptionProvider(false);
        if (u != null) {
            planName = u.getPlanName();
        }
        // The lowercased plan name is reported only when a subscription provider exists; otherwise
        // the result is none.
        if (!TextUtils.isEmpty(paymentMethod) && planName != null) {
            return planName.toLowerCase();
        }
        return "none";
    }

    private String getEnvironment() {
        // Reports dev when AppUtil.isDebug is true, and prod otherwise.
        return AppUtil.isDebug ? "dev" : "prod";
    }

    private String getGA360Campaign() {
        DevSettings devSettings = DevSettings.instance;
        // Without a DevSettings instance the result is NONE, which addDefaultProperties treats as
        // no test filter.
        if (devSettings != null) {
            return devSettings.getSelectedCampaign().value;
        }
        return "NONE";
    }

    private String getPlatform() {

        // The first match wins, so a device with AppUtil.isFireTv reports DEVICE_FIRE_TV even when
        // isTvDevice is also set. A tablet must pass both the tablet and the vendor check to
        // report DEVICE_KINDLE_TABLET.
        if (AppUtil.isFireTv) {

            return DEVICE_FIRE_TV;

        } else if (AppUtil.isTvDevice) {

            return DEVICE_ANDROID_TV;

        } else if (AppUtil.isTabletContext(appContext) && AppUtil.isAmazonDevice()) {

            return DEVICE_KINDLE_TABLET;

        } else {

            return DEVICE_ANDROID_MOBILE;
        }
    }

    private String getUserId() {

        UserInfo info = UserDataManager.getInstance().info.getData();

        // Null when there is no user info or no account; putString then leaves user_id out.
        if (info != null && UserInfo.getAccount() != null) {

            return UserInfo.getAccount().userId;
        }

        return null;
    }

    private String getDeviceId() {

        // Until the config has loaded, the device id comes from the device loader; after that,
        // from the config's analytics params.
        if (null == LoaderRegistry.getInstance().configLoader.getData()) {
            return LoaderRegistry.getInstance().deviceLoader.getData().loadDeviceId(appContext);
        }

        return LoaderRegistry.getInstance().configLoader.getData().analyticsParams.deviceId;
    }

    private String getAffiliate() {

        UserInfo userInfo = UserDataManager.getInstance().info.getData();
        // Null when no user info or affiliate is loaded, so addDefaultProperties adds no affiliate
        // key.
        if (userInfo != null && userInfo.affiliate != null) {
            return userInfo.affiliate.reportingName;
        }

        return null;
    }

    private String getContentTypeGA(Content entity) {
        String content_type = CONTENT_TYPE_DEFAULT;
        if (null != entity && entity.contentType != null) {
            String typeName = entity.contentType.keys[0];
            if (typeName != null) {
                // Previews are reported as Trailer, which putString lowercases to trailer. Other
                // types use their first key, and a null key keeps the empty default.
                content_type = (entity.contentType == ContentType.Preview) ? CONTENT_TYPE_TRAILER : typeName;
            }
        }
        return content_type;
    }

    private String getContentTitle(Content entity) {
        if (null != entity) {
            // Episodes report their series title when a parent exists; otherwise, and for all
            // other types, the content's own name is used.
            if (entity.contentType == ContentType.Episode) {
                Content series = entity.getParent();
                if (null != series) {
                    return series.title;
                }
            }
            return entity.getName();
        }
        return null;
    }

    /**
     * A single event that can be delayed and flushed/reset as needed
     */
    public final class DelayedEvent {
        /**
         * Holds the bundle passed to sendEvent by reference, so it is sent as it stands when
         * flushed.
         */
        public final String eventName;
        public final Bundle bundle;

        public DelayedEvent(String name, Bundle params) {
            this.eventName = name;
            this.bundle = params;
        }
    }

    /**
     * Local helper for accumulating/filtering outgoing key-values
     *
     * @See sendEvent
     */
    public final class EventParams {
        /**
         * Each builder owns a fresh Bundle. Send methods write to it directly to add lists and
         * doubles, which the put methods cannot express.
         */
        public final Bundle bundle = new Bundle();

        /**
         * Adds an int param k-v, only if value is not -1
         *
         * @param key   key
         * @param value int value
         */
        public final void putInt(int value, String key) {
            // -1 is the skip value, matching SEASON_NUMBER_DEFAULT and EPISODE_NUMBER_DEFAULT; 0
            // and other negative numbers are kept.
            if (value != -1) {
                bundle.putInt(key, value);
            }
        }

        /**
         * Adds a param k-v as lower case text, only if value object not null
         *
         * @param key   key
         * @param value boolean value
         */
        public final void putBoolean(String key, Boolean value) {
            if (value == null) {
                return;
            }
            // Booleans are stored as the strings true or false, not as Bundle booleans.
            String strValue = value.toString().toLowerCase();
            bundle.putString(key, strValue);
        }

        /**
         * Adds a param k-v in lower case, only if key and value are not empty
         *
         * @param key   key
         * @param value String value
         */
        public final void putString(String key, String value) {
            // Values are lowercased, and a null or empty key or value is dropped. For example, the
            // screen name Home is sent as home, and an empty header adds nothing; keys are not
            // lowercased.
            if (!TextUtils.isEmpty(key) && !TextUtils.isEmpty(value)) {
                bundle.putString(key, value.toLowerCase());
            }
        }
    }
}
