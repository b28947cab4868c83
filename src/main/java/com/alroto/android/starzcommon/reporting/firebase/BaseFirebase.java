/*
 * Turns app actions such as downloads, offline playback, sign-up and purchase steps, carousel taps
 * and searches into Firebase Analytics events through one app-wide subclass instance. initialize
 * builds that instance by reflection and calls prepare. prepare gets the analytics client only
 * when the subclass reports a data source id, and it logs the app-open event except on TV devices.
 * Each send method checks its input, adds keys to the builder that defaultProperties returns, and
 * hands off to one of the two sendEvent(String...) methods, which drop the event unless the ads
 * cookie category is accepted, the tag is non-empty and the client exists. State shared across
 * calls is the static selectedSku, which links the purchase event to later account and success
 * events, and the last page tag, which suppresses repeated content views.
 */
package com.alroto.android.starzcommon.reporting.firebase;

import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.alroto.android.starzcommon.reporting.googleAnalytics.AnalyticsScreen;
import com.alroto.android.starzcommon.reporting.googleAnalytics.BaseGoogleAnalytics;
import com.alroto.android.starzcommon.reporting.tealium.EventStreamScreen;
import com.alroto.android.starzcommon.util.AppUtil;

import app.content.Content;
import app.content.ContentUtils;
import app.content.AppConfig;
import app.content.DownloadItem;
import app.content.JsonEntity;
import app.content.SubscriptionPlan;
import app.player.BasePlayer;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public abstract class BaseFirebase {
    /**
     * These two strings are the only values sendStarzAppSpoolupStartedPlaybackEvent writes under
     * the playback_trigger property.
     */
    public static final String PLAYBACK_TRIGGER_AUTO_PLAY = "auto played";
    public static final String PLAYBACK_TRIGGER_USER_INITIATED = "user initiated";
    private static final String STAG = "BaseFirebase";
    /**
     * Static, so it is shared by every instance. It is written only by
     * sendStarzAppSubscriptionPurchaseEvent and read by the created-account and
     * subscription-success events, so those two carry a SKU only after a purchase event has been
     * sent in this process.
     */
    private static String selectedSku;
    protected final Context appContext;
    protected final String TAG = AppUtil.describeObject(this);
    /**
     * The page tag that sendContentViewEvent last reported. It starts as null, so the first
     * content view is always sent.
     */
    private String currentPage;
    /**
     * When a subclass sets this, every getInstance call runs prepare again, which fetches the
     * analytics client again and, off TV devices, logs another app-open event.
     */
    protected boolean isApiKeyLocal = false;
    /**
     * The single instance built by initialize. It stays null until initialize succeeds, so
     * getInstance returns null before then.
     */
    private static BaseFirebase helper;
    protected final Application app;
    /**
     * Null until prepare finds a data source id. While it is null, every sendEvent call returns
     * null and logs nothing.
     */
    protected FirebaseAnalytics api;


    public BaseFirebase(Application app) {
        this.app = app;
        this.appContext = app.getApplicationContext();
    }

    /**
     * This does not create the instance. It returns whatever initialize stored, after first
     * re-running prepare when isApiKeyLocal is set.
     */
    public static synchronized BaseFirebase getInstance() {
        BaseFirebase helper = BaseFirebase.helper;
        if (helper != null && helper.isApiKeyLocal) {
            helper.prepare();
        }
        return BaseFirebase.helper;
    }

    /**
     * Only the first successful call has any effect. Later calls see a non-null instance and
     * return at once, so the class passed to them is ignored.
     */
    public static <T extends BaseFirebase> void initialize(Application app, Class<T> firebaseClass) {
        if (getInstance() != null) {
            return;
        }

        try {
            // The subclass must declare a public constructor that takes only an Application. Any
            // failure in the lookup, in construction or in prepare is rethrown as an unchecked
            // RuntimeException.
            helper = firebaseClass.getConstructor(Application.class).newInstance(app);
            helper.prepare();
        } catch (Exception e) {
            throw new RuntimeException("DEV ERROR", e);
        }
    }

    /**
     * This reads the data source id from the stored singleton rather than from this object. A null
     * id leaves api null, which turns every send into a no-op. The app-open event goes out right
     * after the client is set, so it is subject to the same consent check as any other event.
     */
    public void prepare() {
        if (helper.getDataSourceId() == null) {
            return;
        }

        api = FirebaseAnalytics.getInstance(appContext);
        if (!AppUtil.isTvDevice) {
            helper.sendStarzAppOpenEvent();
        }
    }

    /**
     * Returning null disables analytics for this instance, because prepare then never obtains the
     * client.
     */
    public abstract String getDataSourceId();

    public void sendCheckoutEvent() {
        sendEvent(FirebaseAnalytics.Event.BEGIN_CHECKOUT);
    }

    /**
     * A tag repeated back to back is sent only once, and the comparison ignores case. For example,
     * "Home" followed by "home" sends one event, and a later "Search" sends again. A screen with
     * no tag is dropped without updating currentPage. The event itself is named from the content
     * and carousel, not from the page.
     */
    public void sendContentViewEvent(EventStreamScreen eventStreamScreen, Content content, String carouselName) {
        String pageName = eventStreamScreen.getTag();
        if (pageName == null) {
            return;
        }

        // prevent duplications
        if (currentPage == null || !currentPage.equalsIgnoreCase(pageName)) {
            currentPage = pageName;
            sendCustomTagNameEvent(content, carouselName);
        }
    }

    public void sendCustomTagNameEvent(Content content, String carouselName) {
        sendEvent(FirebaseEvent.getTagName(content, carouselName));
    }

    /**
     * Download events take id and title from the item and record whether the network is connected
     * at the moment of sending. A null item sends nothing.
     */
    public void sendDownloadCompletedEvent(DownloadItem item, String downloader) {
        if (item == null) {
            return;
        }

        PropertyBuilder builder = defaultProperties();
        builder.putProperty(FirebaseProperty.content_id, item.id);
        builder.putProperty(FirebaseProperty.content_title, item.getName());
        builder.putProperty(FirebaseProperty.network_connected, Boolean.toString(AppUtil.isNetworkConnected()));
        builder.putProperty(FirebaseProperty.downloader, downloader);

        sendEvent(FirebaseEvent.STARZ_APP_DOWNLOAD_COMPLETED, builder);
    }

    /**
     * A null content means the event describes all downloads: all_content is "true" and no id or
     * title is added. Otherwise all_content is "false" and the single item's id and title are
     * included.
     */
    public void sendDownloadDeletedEvent(Content content, boolean redownload, String deleteReason) {
        PropertyBuilder builder = defaultProperties();
        if (content == null) {
            builder.putProperty(FirebaseProperty.all_content, Boolean.toString(true));
            builder.putProperty(FirebaseProperty.redownload, Boolean.toString(redownload));
        } else {
            builder.putProperty(FirebaseProperty.all_content, Boolean.toString(false));
            builder.putProperty(FirebaseProperty.content_id, content.id);
            builder.putProperty(FirebaseProperty.content_title, content.getName());
        }
        builder.putProperty(FirebaseProperty.redownload, Boolean.toString(redownload));
        builder.putProperty(FirebaseProperty.delete_reason, deleteReason);
        builder.putProperty(FirebaseProperty.network_connected, Boolean.toString(AppUtil.isNetworkConnected()));

        sendEvent(FirebaseEvent.STARZ_APP_DOWNLOAD_DELETED, builder);
    }

    public void sendDownloadErrorEvent(Content content, String error) {
        if (content == null) {
            return;
        }

        PropertyBuilder builder = defaultProperties();
        builder.putProperty(FirebaseProperty.content_id, content.id);
        builder.putProperty(FirebaseProperty.content_title, content.getName());
        builder.putProperty(FirebaseProperty.network_connected, Boolean.toString(AppUtil.isNetworkConnected()));
        builder.putProperty(FirebaseProperty.error, error);

        sendEvent(FirebaseEvent.STARZ_APP_DOWNLOAD_ERROR, builder);
    }

    public void sendDownloadExpiredEvent(DownloadItem item, boolean expiredMild, int expiredReason) {
        if (item == null) {
            return;
        }

        PropertyBuilder builder = defaultProperties();
        builder.putProperty(FirebaseProperty.content_id, item.id);
        builder.putProperty(FirebaseProperty.content_title, item.getName());
        builder.putProperty(FirebaseProperty.expired_mild, Boolean.toString(expiredMild));
        builder.putProperty(FirebaseProperty.expired_reason, Integer.toString(expiredReason));
        builder.putProperty(FirebaseProperty.network_connected, Boolean.toString(AppUtil.isNetworkConnected()));

        sendEvent(FirebaseEvent.STARZ_APP_DOWNLOAD_EXPIRED, builder);
    }

    /**
     * Only sessions that are DownloadItem instances count, so streamed playback never produces
     * this event or the other offline-playback events below. A null or non-download session, or a
     * session without content, sends nothing.
     */
    public void sendDownloadPlaybackCompletedEvent(BasePlayer.PlaySession playSession) {
        if (!(playSession instanceof DownloadItem)) {
            return;
        }

        Content content = playSession.getContent();
        if (content == null) {
            return;
        }

        PropertyBuilder builder = defaultProperties();
        builder.putProperty(FirebaseProperty.content_id, content.id);
        builder.putProperty(FirebaseProperty.content_title, content.getName());
        builder.putProperty(FirebaseProperty.network_connected, Boolean.toString(AppUtil.isNetworkConnected()));

        sendEvent(FirebaseEvent.STARZ_APP_DOWNLOAD_PLAYBACK_COMPLETED, builder);
    }

    public void sendDownloadPlaybackErrorEvent(BasePlayer.PlaySession playSession, String error) {
        if (!(playSession instanceof DownloadItem)) {
            return;
        }

        Content content = playSession.getContent();
        if (content == null) {
            return;
        }

        PropertyBuilder builder = defaultProperties();
        builder.putProperty(FirebaseProperty.content_id, content.id);
        builder.putProperty(FirebaseProperty.content_title, content.getName());
        builder.putProperty(FirebaseProperty.network_connected, Boolean.toString(AppUtil.isNetworkConnected()));
        builder.putProperty(FirebaseProperty.error, error);

        sendEvent(FirebaseEvent.STARZ_APP_DOWNLOAD_PLAYBACK_ERROR, builder);
    }

    public void sendDownloadPlaybackStartedEvent(DownloadItem item) {
        if (item == null) {
            return;
        }

        PropertyBuilder builder = defaultProperties();
        builder.putProperty(FirebaseProperty.content_id, item.id);
        builder.putProperty(FirebaseProperty.content_title, item.getName());
        builder.putProperty(FirebaseProperty.network_connected, Boolean.toString(AppUtil.isNetworkConnected()));

        sendEvent(FirebaseEvent.STARZ_APP_DOWNLOAD_PLAYBACK_STARTED, builder);
    }

    public void sendDownloadPlaybackTerminatedEvent(BasePlayer.PlaySession playSession) {
        if (!(playSession instanceof DownloadItem)) {
            return;
        }

        Content content = playSession.getContent();
        if (content == null) {
            return;
        }

        PropertyBuilder builder = defaultProperties();
        builder.putProperty(FirebaseProperty.content_id, content.id);
        builder.putProperty(FirebaseProperty.content_title, content.getName());
        builder.putProperty(FirebaseProperty.network_connected, Boolean.toString(AppUtil.isNetworkConnected()));

        sendEvent(FirebaseEvent.STARZ_APP_DOWNLOAD_PLAYBACK_TERMINATED, builder);
    }

    public void sendDownloadStartedEvent(DownloadItem item, String downloader) {
        if (item == null) {
            return;
        }

        PropertyBuilder builder = defaultProperties();
        builder.putProperty(FirebaseProperty.content_id, item.id);
        builder.putProperty(FirebaseProperty.content_title, item.getName());
        builder.putProperty(FirebaseProperty.network_connected, Boolean.toString(AppUtil.isNetworkConnected()));
        builder.putProperty(FirebaseProperty.downloader, downloader);

        sendEvent(FirebaseEvent.STARZ_APP_DOWNLOAD_STARTED, builder);
    }

    public void sendEmailEnteredEvent() {
        sendEvent(FirebaseEvent.STARZ_TV_EMAIL_ENTERED);
    }

    public void sendEmailScreenExitEvent() {
        sendEvent(FirebaseEvent.STARZ_APP_EMAIL_SCREEN_EXIT, defaultProperties());
    }

    /**
     * Events are reported only while the Google Analytics helper's current page is the home tag,
     * so taps on any other page are dropped. The entity must convert to Content, or nothing is
     * sent.
     */
    public void sendEngagedWithCarouselEvent(JsonEntity entity, int position, boolean directPlay, FirebaseProperty carouselType, boolean isHero) {
        if (!BaseGoogleAnalytics.getInstance().getCurrentPage().equals(AnalyticsScreen.home.tag)) {
            return;
        }

        Content content = ContentUtils.toContent(entity);
        if (content == null) {
            return;
        }

        PropertyBuilder builder = defaultProperties();
        builder.putProperty(FirebaseProperty.content_id, content.id);
        builder.putProperty(FirebaseProperty.content_title, content.getName());
        builder.putProperty(FirebaseProperty.position, Integer.toString(position));
        builder.putProperty(FirebaseProperty.direct_play, Boolean.toString(directPlay));
        builder.putProperty(FirebaseProperty.carousel_type, carouselType.getTag());
        // A hero tap is reported only at position 1, under its own event. For example, hero at
        // position 2 sends nothing, while a non-hero carousel at position 2 sends
        // STARZ_APP_ENGAGED_CAROUSEL.
        if (isHero) {
            // Only Engaged Carousel POSITION #1
            if (position == 1) {
                sendEvent(FirebaseEvent.STARZ_APP_ENGAGED_CAROUSEL_POS_ONE, builder);
            }
        } else {
            sendEvent(FirebaseEvent.STARZ_APP_ENGAGED_CAROUSEL, builder);
        }

    }

    /**
     * This goes through the path without properties, so defaultProperties is not attached to
     * events sent this way.
     */
    public Boolean sendEvent(FirebaseEvent event) {
        return sendEvent(event.getTag());
    }

    public void sendGetNewCodeEvent() {
        sendEvent(FirebaseEvent.STARZ_TV_GET_NEW_CODE_BUTTON);
    }

    public void sendLoggedInUserPurchaseStartEvent() {
        sendEvent(FirebaseEvent.STARZ_APP_LOGGED_IN_USER_PURCHASE_START, defaultProperties());
    }

    public void sendLoginSuccessEvent() {
        sendEvent(FirebaseAnalytics.Event.LOGIN);
    }

    public void sendLoginWithEmailEvent() {
        sendEvent(FirebaseEvent.STARZ_TV_LOGIN_WITH_EMAIL);
    }

    public void sendLoginWithGoogleEvent() {
        sendEvent(FirebaseEvent.STARZ_TV_LOGIN_WITH_GOOGLE);
    }

    /**
     * The plan must not be null, because its productId is read directly. This call does not change
     * selectedSku.
     */
    public void sendPlanSelectedEvent(SubscriptionPlan plan) {
        PropertyBuilder builder = defaultProperties();
        builder.putProperty(FirebaseProperty.selected_sku, plan.productId);
        sendEvent(FirebaseEvent.STARZ_TV_PLAN_SELECTED, builder);
    }

    public void sendPurchaseEvent() {
        sendEvent(FirebaseAnalytics.Event.PURCHASE);
    }

    public void sendPurchaseSelectorBackEvent() {
        sendEvent(FirebaseEvent.STARZ_APP_PURCHASE_SELECTOR_BACK_BUTTON, defaultProperties());
    }

    public void sendPurchaseSelectorCloseEvent() {
        sendEvent(FirebaseEvent.STARZ_APP_PURCHASE_SELECTOR_CLOSE_BUTTON, defaultProperties());
    }

    /**
     * The event name is the string form of the screen-view event followed directly by the screen's
     * tag.
     */
    public void sendScreenViewEvent(FirebaseScreen screen) {
        sendEvent(FirebaseEvent.STARZ_TV_SCREEN_VIEW + screen.tag);
    }

    public void sendSearchEvent(String query) {
        PropertyBuilder builder = defaultProperties();
        builder.putString(FirebaseAnalytics.Param.SEARCH_TERM, query);
        sendEvent(FirebaseAnalytics.Event.SEARCH, builder);
    }

    public void sendShareEvent(String contentId, String destination) {
        PropertyBuilder builder = defaultProperties();
        builder.putString(FirebaseAnalytics.Param.ITEM_ID, contentId);
        builder.putString(FirebaseAnalytics.Param.METHOD, destination);
        sendEvent(FirebaseAnalytics.Event.SHARE, builder);
    }

    public void sendSignUpEvent(String method) {
        PropertyBuilder builder = defaultProperties();
        builder.putString(FirebaseAnalytics.Param.METHOD, method);
        sendEvent(FirebaseAnalytics.Event.SIGN_UP, builder);
    }

    public void sendSpoolupDismissedEvent() {
        sendEvent(FirebaseEvent.STARZ_APP_SPOOLUP_DISMISSED);
    }

    public void sendSpoolupOpenedEvent() {
        sendEvent(FirebaseEvent.STARZ_APP_SPOOLUP_OPENED);
    }

    public void sendStartFreeTrialSelectedEvent() {
        sendEvent(FirebaseEvent.STARZ_TV_START_FREE_TRIAL_BUTTON);
    }

    public void sendStarzAppAddFavoritesEvent() {
        sendEvent(FirebaseEvent.STARZ_APP_ADD_FAVORITES);
    }

    public void sendStarzAppAddPlaylistEvent() {
        sendEvent(FirebaseEvent.STARZ_APP_ADD_PLAYLIST);
    }

    public void sendStarzAppBuyStarzEvent() {
        sendEvent(FirebaseEvent.STARZ_APP_BUY_STARZ_BUTTON);
    }

    /**
     * The SKU is added only if a subscription purchase event set it earlier. Otherwise the event
     * carries only the default properties.
     */
    public void sendStarzAppCreatedAccountEvent() {
        PropertyBuilder builder = defaultProperties();
        if (selectedSku != null) {
            builder.putProperty(FirebaseProperty.selected_sku, selectedSku);
        }
        sendEvent(FirebaseEvent.STARZ_APP_CREATED_ACCOUNT, builder);
    }

    public void sendStarzAppEnteredEmailEvent() {
        PropertyBuilder builder = defaultProperties();
        sendEvent(FirebaseEvent.STARZ_APP_ENTERED_EMAIL, builder);
    }

    public void sendStarzAppHaveStarzEvent() {
        sendEvent(FirebaseEvent.STARZ_APP_HAVE_STARZ_BUTTON);
    }

    public void sendStarzAppLoginSuccessEvent() {
        sendEvent(FirebaseEvent.STARZ_APP_LOGIN_SUCCESS);
    }

    public void sendStarzAppOpenEvent() {
        sendEvent(FirebaseEvent.STARZ_APP_OPEN);
    }

    public void sendStarzAppPlaybackCompletedEvent() {
        sendEvent(FirebaseEvent.STARZ_APP_PLAYBACK_COMPLETED);
    }

    public void sendStarzAppProfileFinishCreateEvent() {
        sendEvent(FirebaseEvent.STARZ_APP_PROFILE_FINISH_CREATE);
    }

    public void sendStarzAppRestoreStarzEvent() {
        sendEvent(FirebaseEvent.STARZ_APP_RENEW_STARZ);
    }

    public void sendStarzAppRootedDeviceEvent() {
        sendEvent(FirebaseEvent.STARZ_APP_ROOTED_DEVICE);
    }

    /**
     * This maps the flag to one of the two trigger strings, so true sends "user initiated" and
     * false sends "auto played".
     */
    public final void sendStarzAppSpoolupStartedPlaybackEvent(boolean isUserInitiated) {
        PropertyBuilder builder = defaultProperties();
        String playbackTrigger = isUserInitiated ? PLAYBACK_TRIGGER_USER_INITIATED : PLAYBACK_TRIGGER_AUTO_PLAY;
        builder.putString(FirebaseProperty.playback_trigger.getTag(), playbackTrigger);
        sendEvent(FirebaseEvent.STARZ_APP_SPOOLUP_STARTED_PLAYBACK.getTag(), builder);
    }

    public final void sendStarzAppSpoolupStartedTrailerEvent() {
        sendEvent(FirebaseEvent.STARZ_APP_SPOOLUP_STARTED_TRAILER);
    }

    public void sendStarzAppStartFreeTrialEvent() {
        PropertyBuilder builder = defaultProperties();
        sendEvent(FirebaseEvent.STARZ_APP_START_FREE_TRIAL, builder);
    }

    public void sendStarzAppStartedPlaybackEvent() {
        sendEvent(FirebaseEvent.STARZ_APP_STARTED_PLAYBACK);
    }

    public void sendStarzAppSubAcctExistsEvent() {
        sendEvent(FirebaseEvent.STARZ_APP_SUB_ACCT_EXISTS);
    }

    public void sendStarzAppSubAcctFailEvent() {
        sendEvent(FirebaseEvent.STARZ_APP_SUB_ACCT_FAIL);
    }

    public void sendStarzAppSubRenewStartEvent() {
        sendEvent(FirebaseEvent.STARZ_APP_SUB_RESTORE_START);
    }

    public void sendStarzAppSubscriptionPurchaseEvent(SubscriptionPlan plan) {
        PropertyBuilder builder = defaultProperties();
        // A null plan still records a SKU, the fixed fallback product id, so the later account and
        // success events always have one after this call.
        selectedSku = plan != null ? plan.productId : "com.alroto.android.subscription";
        builder.putProperty(FirebaseProperty.selected_sku, selectedSku);
        sendEvent(FirebaseEvent.STARZ_APP_SUBSCRIPTION_PURCHASE, builder);
    }

    public void sendStarzAppSubscriptionSuccessEvent() {
        PropertyBuilder builder = defaultProperties();
        if (selectedSku != null) {
            builder.putProperty(FirebaseProperty.selected_sku, selectedSku);
        }
        sendEvent(FirebaseEvent.STARZ_APP_SUBSCRIPTION_SUCCESS, builder);
    }

    public void sendStarzAppUpdateEvent() {
        sendEvent(FirebaseEvent.STARZ_APP_UPDATE);
    }

    /**
     * This returns null when the event is dropped (consent not given, empty tag or no client) and
     * true once it has been handed to the analytics client. It never returns false.
     */
    public Boolean sendEvent(String tag) {
        if (!AppConfig.CookiesCategory.Ads.accepted || TextUtils.isEmpty(tag) || api == null) {
            return null;
        }

        // log the event directly through the analytics client, without parameters
        api.logEvent(tag, null);
        return true;
    }

    /**
     * Each event that carries properties starts from the builder this returns and then adds its
     * own keys to it.
     */
    public abstract PropertyBuilder defaultProperties();

    /**
     * An inner class, so it can only be created through a BaseFirebase instance. A later put with
     * the same key replaces the earlier value.
     */
    public final class PropertyBuilder {
        public final HashMap<String, String> properties = new HashMap<>(1);

        public PropertyBuilder() {
        }

        /**
         * An empty or null key is skipped without any error. The value is stored as given,
         * including null.
         */
        public final void putString(String key, String value) {
            if (TextUtils.isEmpty(key)) {
                return;
            }

            properties.put(key, value);
        }

        /**
         * A null property, or one whose tag is empty, is skipped, which keeps nameless keys out of
         * the event.
         */
        public final void putProperty(FirebaseProperty name, String value) {
            if (name == null || TextUtils.isEmpty(name.getTag())) {
                return;
            }

            properties.put(name.getTag(), value);
        }

        @Override
        public final String toString() {
            return "PropertyBuilder{" +
                    "data=" + properties +
                    '}';
        }
    }

    /**
     * The contract for a value that supplies its analytics name through getTag.
     */
    public interface Tagged {
        String getTag();
    }

    /**
     * Unlike the screen-based overload, this one does not check for repeated views, so every call
     * logs a view_item event.
     */
    public void sendContentViewEvent(String itemName) {
        PropertyBuilder builder = defaultProperties();
        builder.putString(FirebaseAnalytics.Param.ITEM_NAME, itemName);
        sendEvent(FirebaseAnalytics.Event.VIEW_ITEM, builder);
    }

    public Boolean sendEvent(FirebaseEvent event, PropertyBuilder builder) {
        return sendEvent(event.getTag(), builder);
    }

    /**
     * The builder must not be null once the consent, tag and client checks pass, because its map
     * is read right after them.
     */
    public Boolean sendEvent(String tag, PropertyBuilder builder) {
        Objects.toString(builder);

        if (!AppConfig.CookiesCategory.Ads.accepted || TextUtils.isEmpty(tag) || api == null) {
            return null;
        }

        Bundle values = null;

        // With no properties, the Bundle stays null, so the event is logged with no parameters at
        // all rather than with an empty Bundle.
        if (builder.properties.size() > 0) {
            values = new Bundle();
            for (Map.Entry<String, String> entry : builder.properties.entrySet()) {
                // Appending "" turns a null value into the text "null". For example, a content_id
                // of null is sent as the string "null" instead of being left out.
                values.putString(entry.getKey(), entry.getValue() + "");
            }
        }

        api.logEvent(tag, values);
        return true;
    }
}
