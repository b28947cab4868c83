/*
 * Abstract base for a marketing-event reporter that is kept as one process-wide instance.
 * `initialize` builds a concrete subclass by reflection through its public `(Application)`
 * constructor, stores it in the static `helper`, records the device id and runs `prepare`.
 * `getInstance` hands that instance back and re-runs `prepare` on every call while `isApiKeyLocal`
 * is true. The event methods are empty hooks for subclasses to override. Only the screen-tagged
 * content view and the summary-string builder carry logic here.
 */
package com.alroto.android.starzcommon.reporting.tune;

import android.app.Application;
import android.content.Context;
import android.text.TextUtils;

import com.alroto.android.starzcommon.reporting.tealium.EventStreamScreen;
import com.alroto.android.starzcommon.util.AppUtil;

import app.content.Artist;
import app.content.Content;
import app.content.JsonEntity;

import app.media.DescribedItem;

import tracking.Tracker;

import java.lang.reflect.Constructor;
import java.util.ArrayList;

public abstract class BaseTuneHelper {

    private static final String STAG = "BaseTune";
    /**
     * Computed per instance from `AppUtil.describeObject(this)`, so each subclass instance gets
     * its own tag.
     */
    protected final String TAG = AppUtil.describeObject(this);

    /**
     * Set only by `initialize`; until then `getInstance` returns null.
     */
    private static BaseTuneHelper helper;

    /**
     * When true, every `getInstance` call runs `prepare` again before returning the instance.
     */
    protected boolean isApiKeyLocal = false;
    public abstract String getConversionKey();
    public abstract String getAdvertiserId();
    protected String apiKey;
    private String deviceId;

    protected final Application app;
    protected Tracker api;
    protected final Context appContext;
    private boolean tuneInitialized = false;

    public BaseTuneHelper(Application app) {
        this.app = app;
        appContext = app.getApplicationContext();
    }

    /**
     * Skips null or empty `s` and puts " | " only between entries: appending "3 episodes" to an
     * empty builder gives "3 episodes", then "Drama" gives "3 episodes | Drama".
     */
    private static void appendWithDivider(StringBuilder sb, String s) {
        if (!TextUtils.isEmpty(s)) {
            if (sb.length() > 0) {
                sb.append(" | ");
            }
            sb.append(s);
        }
    }

    /**
     * Synchronized on the class, while `prepare` is synchronized on the instance, so a `prepare`
     * call made from here holds both locks.
     */
    public synchronized static BaseTuneHelper getInstance() {
        if (helper != null && helper.isApiKeyLocal){
            helper.prepare();
        }
        return helper;
    }

    /**
     * `clazz` needs a public constructor taking `Application`, and `context` must actually be an
     * `Application`, or `newInstance` throws. Any reflection failure is rethrown as a
     * `RuntimeException`. The early return happens only when the existing instance reports itself
     * initialized; otherwise a fresh instance replaces it.
     */
    public static <T extends BaseTuneHelper> void initialize(Context context, Class<T> clazz, String deviceId) {

        // ignore if re-initializing
        if (BaseTuneHelper.getInstance() != null && BaseTuneHelper.getInstance().isTuneInitialized())
            return;

        try {
            Constructor<T> constructor = clazz.getConstructor(Application.class);
            BaseTuneHelper helper = constructor.newInstance(context);
            BaseTuneHelper.helper = helper;
            helper.deviceId = deviceId;
            // Runs after `deviceId` is stored; in this class `prepare` does nothing, so any setup
            // comes from the subclass override.
            helper.prepare();
        } catch (Exception e) {
            throw new RuntimeException("DEV ERROR", e);
        }

    }

    public synchronized void prepare() {
    }

    public boolean isTuneInitialized() {
        return tuneInitialized;
    }

    public void setTuneInitialized(boolean tuneInitialized) {
        this.tuneInitialized = tuneInitialized;
    }

    public void sendLoginSuccessEvent(String loginId) {
    }

    public void sendContentViewEvent(Content content) {
    }



    /**
     * Reports only when the tag is non-null and differs, ignoring case, from the last tag
     * reported. For example "Home", then "home" (skipped), then "Detail" (sent). A null tag sends
     * nothing and leaves `currentPage` as it was.
     */
    public void sendContentViewEvent(EventStreamScreen screen, Content content) {
        String screenTag = screen.getTag();
        if (screenTag != null && (currentPage == null || !currentPage.equalsIgnoreCase(screenTag))) {
            currentPage = screenTag;
            sendContentViewEvent(content);
        }
    }

    /**
     * Last screen tag for which a content view was sent; shared by every call on this instance.
     */
    private String currentPage = null;
    public void sendFreeTrialStarzEvent() {
    }

    public void sendHaveStarzEvent(){
    }

    public void sendRenewButtonEvent(){
    }

    public void sendAppStartEvent(){
    }

    public void sendAddToFavoritesEvent(final Artist richContent){
    }

    public void sendAddToPlaylistEvent(final Content content) {
    }
    
    public void sendAppStartAndroidVersionReportEvent(){
    }
    
    public void sendSubscriptionPurchaseStartedEvent(){
    }

    public void sendSubscriptionPurchaseSucceededEvent(){

    }

    public void sendSubscriptionPurchaseFailedEvent(){

    }

    public void sendSubscriptionAccountCreatedEvent(){

    }

    public void sendSubscriptionAccountCreationFailedEvent(){

    }

    public void sendSubscriptionAccountExistsEvent(){

    }

    public void sendSubscriptionRestoreStartedEvent(){

    }

    public void sendSubscriptionRestoreSucceededEvent(){

    }

    public void sendSubscriptionRestoreFailedEvent(){

    }



    /**
     * Joins up to three parts with " | ": "N episodes" when `missingCount` > 0, the ids of the
     * first `m` assets joined by ", ", and `getCount(true)`. For example, on a phone with
     * missingCount 3, assets with ids a and b, and count 5, the result is "3 episodes | a | 5".
     * Every asset read must be a `DescribedItem`, or the cast throws.
     */
    public String getEpisodeCountGenresYearString(Content content) {
        StringBuilder sb = new StringBuilder();
        if ( content.missingCount > 0)
            appendWithDivider( sb, content.missingCount + " episodes");

        content.getAssets();
        // tablets list two genres, phones one
        int m = AppUtil.isTabletContext(appContext) ? 2 : 1;

        ArrayList asl = content.getAssets();
        {
            String genres = "";
            for (int i = 0; i < asl.size(); i++) {
                if (i >= m) break;
                JsonEntity bm = (DescribedItem) asl.get(i);
                if( !TextUtils.isEmpty(genres))
                    genres = genres + ", ";
                genres = genres + bm.id;
            }
            appendWithDivider(sb, genres);
        }

        // Always appended, because `Integer.toString` never yields an empty string; a count of 0
        // still adds "0".
        appendWithDivider( sb, Integer.toString(content.getCount(true)));

        return sb.toString();
    }

}
