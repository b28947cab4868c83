/*
 * Lists the analytics events the app reports and ties each one to the event-name string sent with
 * it. toString returns that string, so concatenating or logging a constant gives the reported
 * name, not the constant name.
 */
package com.alroto.android.starzcommon.reporting.googleAnalytics;

public enum AnalyticsEvent {
    APP_INITIALIZED("app_initialized_ga"),
    APP_RESUMED("app_resumed_ga"),
    SCREENVIEW("screenview_ga"),
    MODAL("modal_ga"),
    ACCOUNT_CREATED("account_created_ga"),
    LOGIN("login_ga"),
    ENTERED_EMAIL("email_entered_ga"),
    /**
     * Unlike most constants here, this name has no _ga suffix. APP_LAUNCH_SNI and
     * EXIT_WITHOUT_ACCOUNT also lack it.
     */
    ECOMMERCE_PURCHASE("purchase"),
    DEEP_LINK_OPEN("deep_link_open_ga"),
    CONTENT_HEARTBEAT("content_heartbeat_ga"),
    VIDEO_PLAYBACK("content_playback_ga"),
    VIDEO_TERMINATED("content_terminated_ga"),
    VIDEO_COMPLETE("content_complete_ga"),
    SWIMLANE_END("swimlane_end_ga"),
    CONTENT_DISCOVERY_CLICK("content_discovery_click_ga"),
    SEARCH_CLICK("carousel_click_ga"),
    CTA_CLICK("cta_click_ga"),
    SUBSCRIPTION_ATTEMPT("subscription_ga"),
    SUBSCRIPTION_CHANGE("subscription_change_ga"),
    ADD_TO_PLAYLIST("add_to_playlist_ga"),
    ADD_PROFILE("add_profile_ga"),
    APP_LAUNCH_SNI("app_launch_sni"),
    EXIT_WITHOUT_ACCOUNT("exit_without_account");


    public String eventName = null;

    AnalyticsEvent(String eventName) {
        this.eventName = eventName;
    }

    /**
     * The method is final, so no constant can override it with its own text.
     */
    @Override
    public final String toString() {
        return this.eventName;
    }


}
