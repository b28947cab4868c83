/*
 * Wraps the AppsFlyer SDK as one process-wide tracker whose subclass is chosen at startup.
 * initialize builds the subclass by reflection and runs prepare, which creates the SDK client only
 * when ad cookies are accepted and a data source id exists. finishPrepare then applies
 * consent-based anonymization, starts tracking and subscribes to deep links. Every event goes
 * through sendEvent, which drops it until tracking has started and adds the device id to it. Deep
 * links from the SDK, or from first-launch conversion data, are handed to IntegrationActivity.
 */
package com.alroto.android.starzcommon.reporting.appsflyer;

import android.app.Application;
import android.content.Context;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerLib;
import com.appsflyer.deeplink.DeepLink;
import com.appsflyer.deeplink.DeepLinkResult;
import com.alroto.android.starzcommon.IntegrationActivity;
import com.alroto.android.starzcommon.reporting.tealium.EventStreamScreen;
import com.alroto.android.starzcommon.util.AppUtil;

import app.activation.LoaderRegistry;

import app.content.AppConfig;
import app.content.Artist;
import app.content.Content;
import app.content.SubscriptionPlan;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.Map;

public abstract class AppsFlyerTracker {
    protected final String TAG = AppUtil.describeObject(this);
    protected final Application app;
    protected final Context appContext;
    /**
     * Set only by initialize; getInstance returns null before that.
     */
    private static AppsFlyerTracker helper;
    protected String apiKey;
    protected AppsFlyerLib api;
    /**
     * Set true by enableTracking after the SDK starts and false after it stops; sendEvent drops
     * events while it is false.
     */
    private boolean trackingStarted = false;
    /**
     * When set, it is added to every logged event under param_1.
     */
    private String deviceId;

    public abstract String getDataSourceId();

    /**
     * Collects event parameters keyed by property tag. A null property or one with an empty tag is
     * dropped without error. It is an inner class, so building one needs a tracker instance.
     */
    public final class PropertyBuilder {
        public final HashMap data = new HashMap(1);

        public final void put(AppsFlyerProperty property, String value) {
            if ((property != null) && !TextUtils.isEmpty(property.getTag())) {
                data.put(property.getTag(), value);
            }
        }

        @Override
        public final String toString() {
            return "PropertyBuilder{" +
                    "data=" + data +
                    '}';
        }

    }

    public interface Tagged {
        String getTag();
    }
    
    /**
     * Keys read from conversion data: the deep link value and the first-launch flag.
     */
    private static final String DEEPLINK = "af_dp";
    private static final String IS_FIRST_LAUNCH = "is_first_launch";

    public AppsFlyerTracker(Application app) {
        this.app = app;
        appContext = app.getApplicationContext();
    }

    /**
     * Static entry point that forwards an SDK deep link result to the given tracker's private
     * handler.
     */
    public static void dispatchDeepLink(final AppsFlyerTracker mTracker,DeepLinkResult deepLinkResult) { mTracker.handleDeepLink(deepLinkResult); }

    /**
     * Opens the link only for FOUND with a non-empty value. NOT_FOUND is ignored, and any other
     * status only reads its error.
     */
    private void handleDeepLink(DeepLinkResult deepLinkResult) {
        DeepLinkResult.Status status = deepLinkResult.getStatus();
        if (status == DeepLinkResult.Status.FOUND) {
            DeepLink deepLink = deepLinkResult.getDeepLink();
            if (deepLink != null) {
                deepLink.toString();
                String url = deepLink.getDeepLinkValue();
                if (!TextUtils.isEmpty(url)) {
                    IntegrationActivity.openDeepLink(app,url);
                }
            }
        } else if (status != DeepLinkResult.Status.NOT_FOUND) {
            deepLinkResult.getError().toString();
        }
    }

    /**
     * Also stores the flag under gdpr.anonymize.data, which finishPrepare reads back to decide
     * anonymization on later launches.
     */
    private void anonymizeData(boolean dataAnonymize) {
        api.anonymizeUser(dataAnonymize);
        PreferenceManager.getDefaultSharedPreferences(appContext).edit().putBoolean("gdpr.anonymize.data", dataAnonymize).apply();
    }

    public static synchronized AppsFlyerTracker getInstance() {
        return helper;
    }

    /**
     * Later calls return at once, so the first subclass passed wins. The subclass needs a public
     * constructor taking an Application. Any failure in construction or in prepare is rethrown
     * wrapped in a RuntimeException. helper is assigned before prepare because prepare reads the
     * data source id through it.
     */
    public static <T extends AppsFlyerTracker> void initialize(Application app, Class<T> targetClazz) {
        AppsFlyerTracker instance = getInstance();
        if (instance != null) {
            return;
        }
        try {
            Constructor<T> c = targetClazz.getConstructor(Application.class);
            instance = c.newInstance(app);
            helper = instance;
            instance.prepare();
        } catch (Exception e) {
            String msg = "DEV ERROR";
            throw new RuntimeException(msg, e);
        }
    }

    /**
     * Only successful conversion data is acted on; the other callbacks are empty.
     */
    AppsFlyerConversionListener conversionListener = new AppsFlyerConversionListener() {
        @Override
        public final void onAppOpenAttribution(Map<String, String> map) {
        }

        @Override
        public final void onAttributionFailure(String s) {
        }

        @Override
        public final void onConversionDataFail(String s) {
        }

        @Override
        public final void onConversionDataSuccess(Map<String, Object> map) {
            // Both keys must be present, and the deep link opens only when the first-launch flag
            // is true.
            if (map.containsKey(IS_FIRST_LAUNCH) && (Boolean) map.get(IS_FIRST_LAUNCH)) {
                if (map.containsKey(DEEPLINK)) {
                    String deeplink = (String) map.get(DEEPLINK);
                    IntegrationActivity.openDeepLink(app, deeplink);
                }
            }
        }
    };

    /**
     * Leaves api null when ad cookies are not accepted or the data source id is empty. Every send
     * then returns without logging, and finishPrepare does nothing.
     */
    private synchronized void prepare() {
        {
            // skip the initialization unless ads cookies are accepted
            if (!AppConfig.CookiesCategory.Ads.accepted) {
                return;
            }
        }
        {
            if ((api == null)) {
                String dataSourceId = helper.getDataSourceId();
                if (TextUtils.isEmpty(dataSourceId)) {
                    return;
                }

                api = AppsFlyerLib.getInstance().init(dataSourceId, conversionListener, appContext);
            }
            if (api != null) {
                ensureDeviceId(null);
            }
        }
    }

    public void enableTracking(boolean isTracking) {
        enableTracking(isTracking, false);
    }

    /**
     * An empty argument loads the id from the registered device id loader. The field changes only
     * when the result is non-empty, so an earlier id is kept if loading yields nothing.
     */
    public void ensureDeviceId(String deviceId) {
        if (TextUtils.isEmpty(deviceId)) {
            deviceId = LoaderRegistry.getInstance().deviceIdLoader.getDeviceInfo().loadDeviceId(app);
        }
        if (!TextUtils.isEmpty(deviceId)) {
            this.deviceId = deviceId;
        }
    }

    public abstract String getUserID();

    /**
     * Runs only if prepare created the client. When consent is required and ads are rejected, data
     * is always anonymized. When ads are accepted, data is anonymized if the stored flag is true,
     * and the flag defaults to true when never saved. Example: first run, consent required, ads
     * accepted, so the flag is absent, reads true, and anonymizeData(true) stores true.
     */
    public void finishPrepare() {
        if (api != null) {
            {
                if (LoaderRegistry.getInstance().isConsentRequired()) {
                    if (AppConfig.CookiesCategory.Ads.accepted) {
                        if (PreferenceManager.getDefaultSharedPreferences(this.appContext)
                                .getBoolean("gdpr.anonymize.data", true))
                            anonymizeData(true);
                    } else {
                        anonymizeData(true);
                    }
                }
                enableTracking(AppConfig.CookiesCategory.Ads.accepted);
                ensureDeviceId(null);
                this.api.subscribeForDeepLink(this::handleDeepLink);
            }
        }
    }

    /**
     * Returns an empty string when the SDK client was never created.
     */
    public String getAppsFlyerID() {
        if (api != null) {
            return api.getAppsFlyerUID(appContext);
        }
        return "";
    }

    // 1) Add to cart
    public void sendAddToCartEvent() {
        sendAddToCartEvent(false);
    }

    public void sendAuthenticatedAddToCartEvent() {
        sendEvent(AppsFlyerEvent.AUTHENTICATED_ADD_TO_CART, null);
    }

    public void sendAuthenticatedSigninEvent() {
        sendEvent(AppsFlyerEvent.AUTHENTICATED_SIGNIN, null);
    }

    public void sendAuthenticatedSourceEvent() {
        sendEvent(AppsFlyerEvent.AUTHENTICATED_SOURCE, null);
    }

    /**
     * Returns without logging when tracking has not started, the client is missing or the event is
     * null. A builder the caller passes in is changed by adding the device id. A builder is
     * created when none was passed, so the id is always sent when known.
     */
    public void sendEvent(AppsFlyerEvent event, PropertyBuilder bld) {
        if (!trackingStarted) {
            return;
        }
        if ((api == null) || (event == null)) {
            return;
        }
        if (deviceId != null) {
            if (bld == null) {
                bld = new PropertyBuilder();
            }
            bld.put(AppsFlyerProperty.param_1,deviceId);
        }
        api.logEvent(appContext, event.getTag(), bld != null ? bld.data : null);
    }


    // 2) initiated checkout
    public void sendInitiatedCheckoutEvent(boolean isRenew, boolean isReberburse) {
        // Starts from the subclass's default properties; both flags are sent as "true" or "false".
        PropertyBuilder props = defaultProperties();
        props.put(AppsFlyerProperty.renew,Boolean.toString(isRenew).toLowerCase());
        props.put(AppsFlyerProperty.sni,Boolean.toString(isReberburse).toLowerCase());
        sendEvent(AppsFlyerEvent.INITIATED_CHECKOUT, props);

    }
    // 3) purchase
    public void sendPurchaseEvent(SubscriptionPlan subscriptionPlan, boolean isRenew, boolean isReberburse) {
        PropertyBuilder props = defaultProperties();
        props.put(AppsFlyerProperty.renew,Boolean.toString(isRenew).toLowerCase());
        props.put(AppsFlyerProperty.sni,Boolean.toString(isReberburse).toLowerCase());
        // The sku is sent lowercased, or as an empty string when the plan has no product id; the
        // plan itself must not be null.
        props.put(AppsFlyerProperty.sku,subscriptionPlan.productId != null ? subscriptionPlan.productId.toLowerCase() : "");
        sendEvent(AppsFlyerEvent.PURCHASE, props);
    }
    // 4) renew add to cart
    public void sendRenewAddToCartEvent() {
        // Sent with no properties beyond the device id that sendEvent adds.
        AppsFlyerEvent event = AppsFlyerEvent.RENEW_ADD_TO_CART;
        if (api != null) {
            sendEvent(event, null);
        }
    }
    // 5) renew initiated checkout
    public void sendRenewInitiatedCheckoutEvent() {
        AppsFlyerEvent event = AppsFlyerEvent.RENEW_INITIATED_CHECKOUT;
        if (api != null) {
            sendEvent(event, null);
        }
    }
    // 6) renew purchase
    public void sendRenewPurchaseEvent() {
        AppsFlyerEvent event = AppsFlyerEvent.RENEW_PURCHASE;
        if (api != null) {
            sendEvent(event, null);
        }
    }

    // 7) trial start
    public abstract void sendTrialStartEvent(SubscriptionPlan subscriptionPlan, boolean isRenew);
    // 8) complete registration
    public abstract void sendCompleteRegistrationEvent(boolean isRenew);
    // 9) subscription purchase succeeded
    public abstract void sendSubscriptionPurchaseSucceededEvent();
    // 10) subscription purchase failed
    public abstract void sendSubscriptionPurchaseFailedEvent();
    // 11) subscription account created
    public abstract void sendSubscriptionAccountCreatedEvent();
    // 12) subscription account creation failed
    public abstract void sendSubscriptionAccountCreationFailedEvent();
    // 13) subscription account exists
    public abstract void sendSubscriptionAccountExistsEvent();
    // 14) subscription purchase started
    public abstract void sendSubscriptionPurchaseStartedEvent();

    public abstract void sendRenewButtonEvent();

    // 1) gateway
    public abstract void sendGatewayEvent();

    // 2) profile
    public abstract  void sendProfileEvent();

    // 3) have starz
    public abstract void sendHaveStarzEvent();

    // 4) free trial starz
    public abstract void sendFreeTrialStarzEvent();


    //Content Menu Events
    public abstract void sendContentViewEvent(EventStreamScreen eventStreamScreen, Content content);

    public abstract void sendContentViewEvent(Content content);


    public abstract void sendLoginEvent();
    public abstract void sendLoginSuccessEvent(String username);

    // Movie/content Specific Events
    public abstract void sendAddToFavoritesEvent(Artist artist);

    public abstract void sendAddToPlaylistEvent(Content content);

    public abstract void sendAppStartAndroidVersionReportEvent();

    public abstract void sendAppStartEvent();

    /**
     * Base builder for the checkout and purchase events; it must not be null, since properties are
     * put into it directly.
     */
    public abstract PropertyBuilder defaultProperties();

    public abstract void sendSubscriptionRestoreStartedEvent();

    public abstract void sendSubscriptionRestoreSucceededEvent();

    public abstract void sendSubscriptionRestoreFailedEvent();

    /**
     * Unlike checkout and purchase, this starts from an empty builder rather than
     * defaultProperties.
     */
    public void sendAddToCartEvent(boolean isReberburse) {
        PropertyBuilder props = new PropertyBuilder();
        props.put(AppsFlyerProperty.sni,Boolean.toString(isReberburse).toLowerCase());
        sendEvent(AppsFlyerEvent.ADD_TO_CART, props);
    }

    public void enableTracking(boolean enable, boolean setAnonymizeData) {
        if (api == null) {
            return;
        }
        String bc_app_key = helper.getDataSourceId();

        // With setAnonymizeData, data is anonymized exactly when consent is required and tracking
        // is being disabled; otherwise anonymization is cleared.
        if (setAnonymizeData)
            anonymizeData(LoaderRegistry.getInstance().isConsentRequired() && !enable);

        // A stop happens only when consent is required. With no consent requirement, a disable
        // request falls through and starts tracking like an enable.
        if (LoaderRegistry.getInstance().isConsentRequired() && !enable) {
            if (!trackingStarted) {
                return;
            }
            trackingStarted = false;
            api.stop(true,appContext);
            return;
        }

        // A start happens at most once while tracking is active, which keeps the app start events
        // from being sent twice.
        if (trackingStarted) {
            return;
        }

        if (bc_app_key == null) {
            return;
        }

        // The SDK is unpaused and then started with the data source id.
        api.stop(false,appContext);
        api.start(app,bc_app_key);
        // Set before the start events below, because sendEvent would drop them while the flag is
        // false.
        trackingStarted = true;
        AppsFlyerTracker.getInstance().sendAppStartEvent();
        AppsFlyerTracker.getInstance().sendAppStartAndroidVersionReportEvent();
    }

    /**
     * Does nothing when the client is missing or the subclass returns an empty user id.
     */
    public void setUserID() {
        if (null != api) {
            String user_id = getUserID();
            if (!TextUtils.isEmpty(user_id)) {
                // set custom Customer User ID
                api.setCustomerUserId(user_id);
            }
        }
    }
}
