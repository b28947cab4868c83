/*
 * Supplies the base event stream with this app's data source id, a consent check before setup, and
 * the common properties sent with every event. defaultProperties starts from the base
 * device-metrics builder. It adds user, subscription, profile, locale and device values read from
 * UserDataManager caches, which may be empty. Missing data falls back to "n/a", false, or a
 * profile count of 1. sendAppliedFilterEvent flattens tag lists into comma strings for the base
 * overload.
 */
package com.alroto.handheld.reporting;

import android.app.Application;
import android.text.TextUtils;

import com.alroto.android.starzcommon.reporting.tealium.BaseEventStream;
import com.alroto.android.starzcommon.reporting.tealium.EventStreamProperty;
import com.alroto.android.starzcommon.util.AppUtil;
import com.alroto.starzplay.android.R;

import app.activation.UserDataManager;

import app.content.Affiliate;
import app.content.AppConfig;
import app.content.UserAccount;
import app.content.UserInfo;
import app.content.UserProfile;

import filter.ContentTypeTag;
import app.imageloading.LocaleManager;
import app.types.SubscriptionType;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class EventStream extends BaseEventStream {

    public EventStream(Application app) {
        super(app);
    }

    /**
     * Casts the base singleton, so it throws ClassCastException unless the base instance was
     * created as EventStream.
     */
    public static synchronized EventStream getInstance() {
        return (EventStream)BaseEventStream.getInstance();
    }

    @Override
    public String getDataSourceId() {
        return app.getResources().getString(R.string.tealium_datasource_id);
    }

    @Override
    public void prepare() {
        // Runs base setup only after the performance cookie category has been accepted. Otherwise
        // nothing is prepared.
        if (AppConfig.CookiesCategory.Performance.accepted) {
            super.prepare();
        }
    }

    @Override
    public PropertyBuilder defaultProperties() {
        // A user counts as authorized only when also logged in.
        boolean isAuthenticated = isLoggedIn(), isAuthorized = isAuthenticated && !isNotAuthorized();
        Date now = Calendar.getInstance().getTime();
        // Locale.ENGLISH keeps the weekday name in English on any device, so after lowercasing it
        // reads, for example, "monday".
        String day = new SimpleDateFormat("EEEE", Locale.ENGLISH)
                .format(now.getTime());
        day = day.toLowerCase();
        String deviceType = getDeviceType();
        // getCached may return null for each of these caches, and the checks below cover that.
        UserAccount accountDetails = UserDataManager.getInstance().accountDetails.getCached();

        UserInfo userInfo = UserDataManager.getInstance().info.getCached();

        String subscriptionType = "n/a", subscriptionPlanType = "n/a",
                affiliateDisplayName = "n/a";
        boolean primaryProfileActive = false;
        if (accountDetails != null) {
            // Sets the affiliate only for MVPD subscribers. A missing affiliate gives null here,
            // not "n/a".
            if (userInfo != null && userInfo.subscriptionType == SubscriptionType.MVPD) {
                Affiliate affiliate = userInfo.affiliate;
                affiliateDisplayName = (affiliate == null ? null : affiliate.displayName);
            } else {
                affiliateDisplayName = "n/a";
            }
            primaryProfileActive = (accountDetails.activeProfile != null ?
                    accountDetails.activeProfile.primary : false);
            subscriptionType = accountDetails.getSubscriptionProvider(false);
            String sku = accountDetails.getProductSku();
            // Both values fall back to "n/a" unless the provider is non-empty and a SKU exists.
            // For example, provider "google" with SKU "MONTHLY_PLAN" gives plan type
            // "monthly_plan".
            if (!TextUtils.isEmpty(subscriptionType) && sku != null) {
                subscriptionPlanType = sku.toLowerCase();
            } else {
                subscriptionType = subscriptionPlanType = "n/a";
            }
        }
        List<UserProfile> profiles = UserDataManager.getInstance().profiles.getCached();

        // A missing profile list is reported as one profile.
        int totalProfileCount = (profiles == null ? 1 : profiles.size());
        Locale locale = LocaleManager.instance.currentLocale();
        String deviceLanguage = "n/a";
        if (locale != null) {
            // The language name is written in the JVM default locale, for example "English" or
            // "Anglais".
            deviceLanguage = locale.getDisplayLanguage();
        }
        String uid = getViewerId();
        String deviceID = getDeviceId();
        // Takes the builder from the base singleton rather than from this instance, and every
        // property below is added to it.
        PropertyBuilder builder = BaseEventStream.getInstance().getDeviceMetricsProps();


        builder.addProperty(EventStreamProperty.affiliate, affiliateDisplayName);
        builder.addProperty(EventStreamProperty.authenticated, isAuthenticated ? "true" : "false");
        builder.addProperty(EventStreamProperty.authorized, isAuthorized ? "true" :"false");
        builder.addProperty(EventStreamProperty.day, day);
        // whether the user is casting
        builder.addProperty(EventStreamProperty.device_casting, EventStreamProperty.device_casting_none.getTag());
        builder.addProperty(EventStreamProperty.device_category, deviceType);
        builder.addProperty(EventStreamProperty.device_language, deviceLanguage);
        // The same device id is also written under deviceId further down.
        builder.addProperty(EventStreamProperty.device_uid, deviceID);
        builder.addProperty(EventStreamProperty.primary_profile_active, primaryProfileActive ? "true" : "false");

        builder.addProperty(EventStreamProperty.storefront, subscriptionType);
        builder.addProperty(EventStreamProperty.sub_plan_type, subscriptionPlanType);

        builder.addProperty(EventStreamProperty.test_group, "");
        // Timestamp.toString gives the form "yyyy-mm-dd hh:mm:ss.fffffffff" in the default time
        // zone.
        builder.addProperty(EventStreamProperty.timestamp, new Timestamp(new Date().getTime()).toString());
        builder.addProperty(EventStreamProperty.total_profile_count, Integer.toString(totalProfileCount));
        builder.addProperty(EventStreamProperty.user_id, uid);

        builder.addProperty(EventStreamProperty.deviceId, deviceID);
        builder.addProperty(EventStreamProperty.deviceOrientation, AppUtil.isLandscape(app.getResources()) ? "Landscape" : "Portrait");
        return builder;
    }

    /**
     * Each tag is followed by a comma, including the last one. For example, tags a and b give
     * "a,b,", and an empty list gives "". A null list throws NullPointerException in the loop.
     */
    public void sendAppliedFilterEvent(ContentTypeTag filter, ArrayList<ContentTypeTag> add,
                                       ArrayList<ContentTypeTag> remove)
    {
        StringBuilder addString = new StringBuilder();
        for (ContentTypeTag tag : add) {
            addString.append(tag.tag);
            addString.append(',');
        }
        StringBuilder removeString = new StringBuilder();
        for (ContentTypeTag tag : remove) {
            removeString.append(tag.tag);
            removeString.append(',');
        }
        sendAppliedFilterEvent(filter.tag, addString.toString(), removeString.toString());
    }
}
