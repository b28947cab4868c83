/*
 * Analytics events that the AppsFlyer tracker logs, each carrying the string sent as the event
 * name. getTag and toString both return that string, so a constant can be used wherever the event
 * name is expected. Some names use the SDK's af_ prefix, while others are readable phrases with
 * spaces.
 */
package com.alroto.android.starzcommon.reporting.appsflyer;

public enum AppsFlyerEvent
{
    // Payment Events
    ADD_TO_CART("af_add_to_cart"),
    INITIATED_CHECKOUT("af_initiated_checkout"),
    PURCHASE("af_purchase"),

    GATEWAY("af_gateway"),
    PROFILE("af_profile"),
    AUTHENTICATED_ADD_TO_CART("af_authenticated_add_to_cart"),
    AUTHENTICATED_SOURCE("af_authenticated_source"),
    AUTHENTICATED_SIGNIN("af_authenticated_signin"),

    // Renew Events
    RENEW_ADD_TO_CART("af_renew_add_to_cart"),
    RENEW_INITIATED_CHECKOUT("af_renew_initiated_checkout"),
    RENEW_PURCHASE("af_renew_purchase"),

    // Additional Events
    TRIAL_START("af_trial_start"),
    COMPLETE_REGISTRATION("af_complete_registration"),
    LOGIN("af_login"),
    SUBSCRIPTION_PURCHASE_SUCCEEDED("Subscription Purchase Succeeded"),
    SUBSCRIPTION_PURCHASE_FAILED("Subscription Purchase Failed"),
    SUBSCRIPTION_ACCOUNT_CREATED("Subscription Account Created"),
    SUBSCRIPTION_ACCOUNT_CREATION_FAILED("Subscription Account Creation Failed"),
    SUBSCRIPTION_ACCOUNT_EXISTS("Subscription Account Exists"),
    SUBSCRIPTION_PURCHASE_STARTED("Subscription Purchase Started"),

    SUBSCRIPTION_RESTORE_STARTED("Subscription Restore Started"),
    SUBSCRIPTION_RESTORE_SUCCEEDED("Subscription Restore Succeeded"),
    SUBSCRIPTION_RESTORE_FAILED("Subscription Restore Failed"),

    HAVE_STARZ("Have Starz"),

    FREE_TRIAL_STARZ("Start Free Trial"),

    RENEW_BUTTON("Renew Button"),

    //Content Menu Events
    CONTENT_VIEW("content_view"),

    LOGIN_SUCCESS_EVENT("Login Success"),

    // Movie/content Specific Events
    ADD_TO_FAVOURITES("Add to Favorites"),
    ADD_TO_PLAY_LIST("Add to Play List"),

    APP_STARTED("App Started"),

    APP_START_ANDROID_VERSION_REPORT("App start Android version report");

    /**
     * Set by one of the two constructors; the no-argument one falls back to the constant's name,
     * but every constant here passes an explicit string.
     */
    private String key = null;

    private AppsFlyerEvent() { key = name(); }

    private AppsFlyerEvent(String _key) { key = _key; }
    
    /**
     * Returns false for every constant.
     */
    public boolean isTimedEvent() {
        return false;
    }

    public String getTag() {
        return key;
    }
    
    @Override
    public String toString() {
        return key;
    }

}
