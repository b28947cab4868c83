/*
 * Sends events to the Facebook App Events logger through one process-wide instance of a subclass,
 * built reflectively by initialize and returned by getInstance. prepare starts the Facebook SDK
 * once per process and creates the logger, but only when the subclass supplies a non-null data
 * source id. Every public send method ends in the three-argument sendEvent. That method drops the
 * event unless ads cookies are accepted, the name is non-empty and a logger exists. Most helpers
 * attach an SNI parameter that holds the lowercase text of a boolean flag.
 */
package com.alroto.android.starzcommon.reporting.facebook;

import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.facebook.FacebookSdk;
import com.facebook.LoggingBehavior;
import com.facebook.appevents.AppEventsLogger;

import app.content.AppConfig;
import app.content.Content;
import app.content.SubscriptionPlan;

import app.result.SubscriptionInfo;

import com.alroto.android.starzcommon.util.AppUtil;

import java.util.Objects;

public abstract class BaseFacebookReporter {
    protected final String TAG = AppUtil.describeObject(this);

    private static final String STAG = "BaseFacebook";
    protected boolean isApiKeyLocal = false;

    private static BaseFacebookReporter helper;

    public static synchronized BaseFacebookReporter getInstance() {
        if ((helper != null) && (helper.isApiKeyLocal)) {
            helper.prepare();
        }
        return helper;
    }

    /**
     * prepare must run after helper is assigned, since it reads the data source id through the
     * static helper rather than through this. Any reflective failure becomes a RuntimeException.
     */
    public static <T extends BaseFacebookReporter> void initialize(Application application, Class<T> eventCls) {
        if (getInstance() != null) {
            return;
        }

        try {
            helper = eventCls.getConstructor(Application.class).newInstance(application);
            helper.prepare();
        } catch (Exception e) {
            throw new RuntimeException("DEV ERROR", e);
        }
    }

    protected final Application app;
    protected final Context appContext;
    /**
     * Stays null until prepare sees a non-null data source id, and while it is null every event is
     * dropped.
     */
    protected AppEventsLogger api;

    public BaseFacebookReporter(Application application) {
        app = application;
        appContext = app.getApplicationContext();
    }

    /**
     * Returning null makes prepare stop early, which leaves api null.
     */
    public abstract String getDataSourceId();

    @SuppressWarnings("deprecation")
    private void prepare() {
        String dataSourceId = helper.getDataSourceId();
        if (null == dataSourceId) {
            return;
        }
        // SDK start-up and activateApp happen only if the SDK is not yet initialized. A new
        // logger, however, is created on every prepare call, including the repeats from
        // getInstance when isApiKeyLocal is set.
        if (!FacebookSdk.isInitialized()) {
            FacebookSdk.sdkInitialize(appContext);
            AppEventsLogger.activateApp(app, null);
            // verbose SDK logging of app events in debug builds
            if (AppUtil.isDebug) {
                FacebookSdk.setIsDebugEnabled(true);
                FacebookSdk.addLoggingBehavior(LoggingBehavior.APP_EVENTS);
            }
        }
        api = AppEventsLogger.newLogger(app);
    }

    public Boolean sendEvent(String eventName) {
        return sendEvent(eventName, -1, null);
    }

    public Boolean sendEvent(String eventName, Bundle params) {
        return sendEvent(eventName, -1, params);
    }

    // a negative value means the event carries no value to sum
    public Boolean sendEvent(String eventName, double valToSum, Bundle parameters) {
        // Returns TRUE once the logger is called. It returns null, never false, when the event is
        // dropped for missing ads consent, an empty or null name, or a null logger.
        boolean adsAllowed = AppConfig.CookiesCategory.Ads.accepted;
        if (adsAllowed && (eventName != null) && (!TextUtils.isEmpty(eventName))) {
            if (api != null) {
                // Any value above -1 is sent as the value to sum, so 0 counts and logs with value
                // 0. A value of -1 logs with the parameters only or, if those are null, with the
                // bare name.
                if (valToSum > -1) {
                    Objects.toString(parameters);
                    api.logEvent(eventName, valToSum, parameters);
                } else {
                    if (parameters != null) {
                        api.logEvent(eventName, parameters);
                    } else {
                        api.logEvent(eventName);
                    }
                }
                return true;
            }
        }
        return null;
    }

    @SuppressWarnings("deprecation")
	public void sendSubscribeEvent(SubscriptionInfo subscriptionInfo, SubscriptionPlan selectedPlan) {

        if ((subscriptionInfo == null) || (selectedPlan == null)) {
            return;
        }

        String priceStr = selectedPlan.price;
        double purchaseAmount = -1;
        if (priceStr != null) {
            try {
                // Price text is cut down to digits and dots before parsing, so "$9.99" becomes
                // "9.99" and gives 9.99. A null price, or text that fails to parse such as
                // "1.2.3", leaves the amount at -1, and the event is then sent without a value.
                priceStr = priceStr.replaceAll("[^0-9\\.]", "");
                purchaseAmount = Double.parseDouble(priceStr);
            } catch (NumberFormatException e) {
                selectedPlan.toString();
            }
        }
        Bundle params = new Bundle();
        // Order id and currency go out as parameters whether or not the amount parsed.
        params.putString("fb_order_id", subscriptionInfo.getOrderId());
        params.putString("fb_currency", selectedPlan.currency);

        String eventName = "Subscribe";
        sendEvent(eventName, purchaseAmount, params);
    }

    public void sendStartTrialEvent(boolean sniFlag) {
        Bundle params = new Bundle();
        boolean sni = sniFlag;
        // The flag is written as the text "true" or "false" under the SNI property's tag.
        params.putString(FacebookProperty.SNI.getTag(), Boolean.toString(sni).toLowerCase());

        String eventName = "StartTrial";
        sendEvent(eventName, params);
    }

    /**
     * Reports SNI as "false".
     */
    public void sendInitiatedCheckoutEvent() {
        sendInitiatedCheckoutEvent(false);
    }

    public void sendInitiatedCheckoutEvent(boolean sniFlag) {
        Bundle params = new Bundle();
        boolean sni = sniFlag;
        params.putString(FacebookProperty.SNI.getTag(), Boolean.toString(sni).toLowerCase());

        String eventName = "fb_mobile_initiated_checkout";
        sendEvent(eventName, params);
    }

    public void sendCompletedRegistrationEvent(boolean sniFlag) {
        Bundle params = new Bundle();
        boolean sni = sniFlag;
        params.putString(FacebookProperty.SNI.getTag(), Boolean.toString(sni).toLowerCase());

        String eventName = "fb_mobile_complete_registration";
        sendEvent(eventName, params);
    }

    public void sendAddedToCartEvent() {
        sendAddedToCartEvent(false);
    }

    public void sendAddedToCartEvent(boolean sniFlag) {
        Bundle params = new Bundle();
        boolean sni = sniFlag;
        params.putString(FacebookProperty.SNI.getTag(), Boolean.toString(sni).toLowerCase());

        String eventName = "fb_mobile_add_to_cart";
        sendEvent(eventName, params);
    }

    public void sendPurchasedEvent(boolean sniFlag) {
        Bundle params = new Bundle();
        boolean sni = sniFlag;
        params.putString(FacebookProperty.SNI.getTag(), Boolean.toString(sni).toLowerCase());

        String eventName = "fb_mobile_purchase";
        sendEvent(eventName, params);
    }

    public void sendContentViewedEvent(Content content) {
        Bundle params = new Bundle();
        // Joining with "" turns a null contentType into the text "null" rather than leaving the
        // parameter unset.
        params.putString("fb_content_type", "" + content.contentType);
        params.putString("fb_content_id", content.id);
        String eventName = "fb_mobile_content_view";
        sendEvent(eventName, params);
    }

    /**
     * Custom event named by its FacebookEvent tag, sent with no parameters or value.
     */
    public void sendInAppPurchaseCompletedEvent() {
        String eventName = FacebookEvent.IN_APP_PURCHASE_COMPLETED.getTag();
        sendEvent(eventName);
    }

    public void sendHaveStarzEvent() {
        String eventName = FacebookEvent.HAVE_STARZ.getTag();
        sendEvent(eventName);
    }

    public void sendStartFreeTrialEvent() {
        String eventName = FacebookEvent.START_FREE_TRIAL.getTag();
        sendEvent(eventName);
    }

    public void sendRenewSubscriptionEvent() {
        String eventName = FacebookEvent.RENEW_SUBSCRIPTION.getTag();
        sendEvent(eventName);
    }

    public void sendUnlockedAchievementEvent() {
        String eventName = "fb_mobile_achievement_unlocked";
        sendEvent(eventName);
    }

}
