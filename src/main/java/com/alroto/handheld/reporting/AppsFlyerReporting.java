/*
 * Turns the app's reporting calls into AppsFlyer events. Each sending method fills a
 * PropertyBuilder with numbered attribute slots and passes it with an event constant to the
 * inherited sendEvent. Events with nothing to attach pass null instead of a builder. Content views
 * that come with a screen context are sent only when the screen tag changes, which is tracked in
 * currentPage. Content payloads share one summary string made by getEpisodeCountGenresYearString.
 * The instance comes from the base singleton, so that singleton must have been built as this
 * subclass, or the cast throws ClassCastException.
 */
package com.alroto.handheld.reporting;

import android.app.Application;
import android.os.Build;
import android.text.TextUtils;

import com.alroto.android.starzcommon.reporting.appsflyer.AppsFlyerEvent;
import com.alroto.android.starzcommon.reporting.appsflyer.AppsFlyerProperty;
import com.alroto.android.starzcommon.reporting.appsflyer.AppsFlyerTracker;
import com.alroto.android.starzcommon.reporting.tealium.EventStreamScreen;
import com.alroto.android.starzcommon.util.AppUtil;
import com.alroto.starzplay.android.R;

import app.activation.UserDataManager;

import app.content.Artist;
import app.content.Content;
import app.content.SubscriptionPlan;
import app.media.DescribedItem;

import java.util.ArrayList;
import java.util.Date;

public class AppsFlyerReporting extends AppsFlyerTracker {

    /**
     * Tag of the last screen for which a content view was sent, compared ignoring case. It starts
     * null, so the first tagged view always sends.
     */
    private String currentPage;

    public AppsFlyerReporting(Application app) {
        super(app);
    }

    /**
     * Locks on AppsFlyerReporting.class, not on the base class, and only casts whatever instance
     * the base holds.
     */
    public static synchronized AppsFlyerReporting getInstance() {
        return (AppsFlyerReporting)AppsFlyerTracker.getInstance();
    }

    /**
     * Skips null or empty pieces and puts " | " only between pieces that were added. For example,
     * "a", then "", then "b" gives "a | b".
     */
    private static void addToStringBuilder(StringBuilder sb, String s) {
        if (!TextUtils.isEmpty(s)) {
            if (sb.length() > 0) {
                sb.append(" | ");
            }
            sb.append(s);
        }
    }

    /**
     * Joins up to three parts: the missing episode count, the first asset ids, and getCount(true).
     * For example, with missingCount 3, a tablet, asset ids 7, 8 and 9, and a count of 12, the
     * result is "3 episodes | 7, 8 | 12". On a phone it is "3 episodes | 7 | 12".
     */
    private String getEpisodeCountGenresYearString(Content content) {
        StringBuilder sb = new StringBuilder();
        if (content.missingCount > 0) {
            addToStringBuilder(sb, content.missingCount + " episodes");
        }
        content.getAssets();
        ArrayList<DescribedItem> assets = content.getAssets();
        // tablets list two entries, phones only one
        int assetAddIndex=0, assetMax=(AppUtil.isTabletContext(appContext)? 2 : 1);
        // Stays empty when there are no assets, and addToStringBuilder then leaves it out.
        String allAssets = "";
        for (DescribedItem asset : assets) {
            // Stops once the device limit is reached, so a list longer than that limit is cut off.
            if (assetAddIndex >= assetMax) {
                break;
            }
            if (!TextUtils.isEmpty(allAssets)) {
                allAssets += ", ";
            }
            allAssets += asset.id;
            assetAddIndex++;
        }
        addToStringBuilder(sb, allAssets);
        // This count always appears, even as "0", so the returned string is never empty.
        addToStringBuilder(sb, Integer.toString(content.getCount(true)));
        return sb.toString();
    }

    @Override
    public String getUserID() {
        // Uses the account token as the user id, so the value depends on UserDataManager's current
        // account.
        return UserDataManager.getInstance().getAccountToken();
    }

    @Override
    public String getDataSourceId() {
        return app.getResources().getString(R.string.appsflyer_app_id);
    }

    @Override
    public PropertyBuilder defaultProperties() {
        PropertyBuilder builder = new PropertyBuilder();
        return builder;
    }

    @Override
    public void sendAppStartAndroidVersionReportEvent() {
        PropertyBuilder builder = new PropertyBuilder();
        builder.put(AppsFlyerProperty.attribute1, Build.VERSION.RELEASE);
        sendEvent(AppsFlyerEvent.APP_START_ANDROID_VERSION_REPORT, builder);
    }

    @Override
    public void sendAppStartEvent() {
        PropertyBuilder builder = new PropertyBuilder();
        // Sends "tablet" or "mobile", decided by the same tablet check that sets the asset limit
        // above.
        builder.put(AppsFlyerProperty.deviceForm, AppUtil.isTabletContext(appContext) ? "tablet" : "mobile");
        builder.put(AppsFlyerProperty.attribute1, Build.VERSION.RELEASE);
        // Date.toString uses the device's default time zone and an English fixed format.
        builder.put(AppsFlyerProperty.date1, String.valueOf(new Date()));
        sendEvent(AppsFlyerEvent.APP_STARTED, builder);
    }

    @Override
    public void sendContentViewEvent(EventStreamScreen contextName, Content content) {
        String page = contextName.getTag();
        // Ignores views with a null tag and repeat views of the same screen. For example, "Home"
        // followed by "HOME" sends only once.
        if (page != null && (currentPage == null || !currentPage.equalsIgnoreCase(page))) {
            // Stored before sending, so a second call for the same screen is suppressed even if
            // this send fails.
            currentPage = page;
            sendContentViewEvent(content);
        }
    }

    @Override
    public void sendContentViewEvent(Content content) {
        PropertyBuilder builder = new PropertyBuilder();
        builder.put(AppsFlyerProperty.attribute1, content.title);
        builder.put(AppsFlyerProperty.attribute2, getEpisodeCountGenresYearString(content));
        builder.put(AppsFlyerProperty.attribute3, content.subtitle);
        builder.put(AppsFlyerProperty.attribute4, String.valueOf(content.getSeasonNumber()));
        builder.put(AppsFlyerProperty.attribute5, String.valueOf(content.id));
        sendEvent(AppsFlyerEvent.CONTENT_VIEW, builder);
    }

    @Override
    public void sendLoginSuccessEvent(String loginMethod) {
        PropertyBuilder builder = new PropertyBuilder();
        builder.put(AppsFlyerProperty.attribute1, loginMethod);
        builder.put(AppsFlyerProperty.date1, String.valueOf(new Date()));
        sendEvent(AppsFlyerEvent.LOGIN_SUCCESS_EVENT, builder);
    }

    @Override
    public void sendLoginEvent() {

    }

    @Override
    public void sendAddToPlaylistEvent(Content content) {
        PropertyBuilder builder = new PropertyBuilder();
        builder.put(AppsFlyerProperty.attribute1, content.title);
        builder.put(AppsFlyerProperty.attribute2, getEpisodeCountGenresYearString(content));
        builder.put(AppsFlyerProperty.attribute5, String.valueOf(content.id));
        builder.put(AppsFlyerProperty.contentType, content.contentType.toString());
        builder.put(AppsFlyerProperty.date1, String.valueOf(new Date()));
        sendEvent(AppsFlyerEvent.ADD_TO_PLAY_LIST, builder);
    }

    @Override
    public void sendAddToFavoritesEvent(Artist artist) {
        PropertyBuilder builder = new PropertyBuilder();
        builder.put(AppsFlyerProperty.attribute1, artist.name);
        builder.put(AppsFlyerProperty.attribute2, String.valueOf(artist.id));
        sendEvent(AppsFlyerEvent.ADD_TO_FAVOURITES, builder);
    }

    @Override
    public void sendGatewayEvent() {
        // Sends with null properties, as do the other events below that carry no data.
        sendEvent(AppsFlyerEvent.GATEWAY, null);
    }

    @Override
    public void sendRenewButtonEvent() {
        sendEvent(AppsFlyerEvent.RENEW_BUTTON, null);
    }

    @Override
    public void sendProfileEvent() {
        sendEvent(AppsFlyerEvent.PROFILE, null);
    }

    @Override
    public void sendHaveStarzEvent() {
        sendEvent(AppsFlyerEvent.HAVE_STARZ, null);
    }

    @Override
    public void sendCompleteRegistrationEvent(boolean serverPlanChosen) {

    }

    @Override
    public void sendSubscriptionPurchaseStartedEvent() {
        sendEvent(AppsFlyerEvent.SUBSCRIPTION_PURCHASE_STARTED, null);
    }

    @Override
    public void sendSubscriptionPurchaseSucceededEvent() {
        sendEvent(AppsFlyerEvent.SUBSCRIPTION_PURCHASE_SUCCEEDED, null);
    }

    @Override
    public void sendSubscriptionPurchaseFailedEvent() {
        sendEvent(AppsFlyerEvent.SUBSCRIPTION_PURCHASE_FAILED, null);
    }

    @Override
    public void sendSubscriptionRestoreStartedEvent() {
        sendEvent(AppsFlyerEvent.SUBSCRIPTION_RESTORE_STARTED, null);
    }

    @Override
    public void sendSubscriptionRestoreFailedEvent() {
        sendEvent(AppsFlyerEvent.SUBSCRIPTION_RESTORE_FAILED, null);
    }

    @Override
    public void sendSubscriptionRestoreSucceededEvent() {
        sendEvent(AppsFlyerEvent.SUBSCRIPTION_RESTORE_SUCCEEDED, null);
    }

    @Override
    public void sendSubscriptionAccountCreationFailedEvent() {
        sendEvent(AppsFlyerEvent.SUBSCRIPTION_ACCOUNT_CREATION_FAILED, null);
    }

    @Override
    public void sendSubscriptionAccountExistsEvent() {
        sendEvent(AppsFlyerEvent.SUBSCRIPTION_ACCOUNT_EXISTS, null);
    }

    @Override
    public void sendSubscriptionAccountCreatedEvent() {
        sendEvent(AppsFlyerEvent.SUBSCRIPTION_ACCOUNT_CREATED, null);
    }

    @Override
    public void sendTrialStartEvent(SubscriptionPlan plan, boolean freemiumUser) {
    }

    @Override
    public void sendFreeTrialStarzEvent() {
        sendEvent(AppsFlyerEvent.FREE_TRIAL_STARZ, null);
    }
}
