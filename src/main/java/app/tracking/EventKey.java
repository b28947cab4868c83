/*
 * Names the attributes of analytics events as the JSON field names they are sent under.
 * EventTracker.track turns each name argument into a field with toString, so passing a constant or
 * its key yields the same field. track adds PROMPT on its own while a prompt is pending.
 */
package app.tracking;

/**
 * Attribute names of the app's analytics events (EventTracker); key is the name sent.
 */
public enum EventKey {
    CONTENT_ID("contentId"),
    VIEW_ID("viewId"),
    AFFILIATE_NAME("affiliateName"),
    PLAY_TYPE("playType"),
    PLAY_DOWNLOADED("playDownloaded"),
    FOR_RETRY("forRetry"),
    ATTEMPT("attempt"),
    MAX_ATTEMPTS("maxAttempts"),
    SUCCESS("success"),
    BITRATE("bitrate"),
    CDN_COUNT("cdnCount"),
    CDN_REASON("cdnReason"),
    POSITION_TIMESTAMP("positionTimestamp"),
    START_POSITION_MILLISECONDS("startPositionMilliseconds"),
    END_TIME_MILLISECONDS("endTimeMilliseconds"),
    PAUSED_POSITION_TIMESTAMP("pausedPositionTimestamp"),
    RESUMED_POSITION_TIMESTAMP("resumedPositionTimestamp"),
    DOWNLOAD_TIME("downloadTime"),
    DOWNLOAD_TYPE("downloadType"),
    SIZE("size"),
    CONTENT_QUALITY("contentQuality"),
    TARGET_QUALITY_RESOLUTION("targetQualityResolution"),
    TARGET_QUALITY_BITRATE("targetQualityBitrate"),
    DRM_INFO("drmInfo"),
    IS_ROOTED("isRooted"),
    IS_ROOTED_BEER("isRootedBeer"),
    SNET_INFO("snetInfo"),
    VERIFY_APPS_ENABLED("verifyAppsEnabled"),
    COUNT_HARMFUL_APPS("countHarmfulApps"),
    IS_GOOGLE_AVAILABLE("isGoogleAvailable"),
    ERROR_MESSAGE("errorMessage"),
    ERROR_CODE("errorCode"),
    PROMPT("prompt");

    public final String key;

    EventKey(String key) {
        this.key = key;
    }

    /**
     * Returns key rather than the constant name, so CONTENT_ID becomes "contentId" wherever the
     * constant is turned into text.
     */
    @Override
    public String toString() {
        return key;
    }
}
