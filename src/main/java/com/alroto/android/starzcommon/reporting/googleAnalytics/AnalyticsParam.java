/*
 * Names the parameters attached to analytics events, and each one holds the string used as its
 * key. flavoredKey builds prefixed variants by plain concatenation. The string equals the constant
 * name except for the two flavor_ constants, the six param_ constants and
 * add_profile_created_from, so code that derives keys from name() would send different keys for
 * those nine.
 */
package com.alroto.android.starzcommon.reporting.googleAnalytics;

public enum AnalyticsParam {
    screen_name("screen_name"),
    device_uid("device_uid"),
    authenticated_state("authenticated_state"),
    subscription_state("subscription_state"),
    user_id("user_id"),
    krux_id("krux_id"),
    instance_id("instance_id"),
    appsflyer_id("appsflyer_id"),
    subscription_plan("subscription_plan"),
    optimizely_variant_id("optimizely_variant_id"),
    optimizely_campaign_id("optimizely_campaign_id"),
    optimizely_experiment_id("optimizely_experiment_id"),
    authorized_state("authorized_state"),
    /**
     * The value starts with an underscore, so flavoredKey("app") yields "app_user_type".
     */
    flavor_user_type("_user_type"),
    content_title("content_title"),
    season_number("season_number"),
    episode_number("episode_number"),
    content_id("content_id"),
    content_type("content_type"),
    is_gated_content("is_gated_content"),
    is_original("is_original"),
    environment("environment"),
    platform("platform"),
    user_agent_string("user_agent_string"),
    app_language("app_language"),
    test_filter("test_filter"),
    asset_type("asset_type"),
    trailer_playing("trailer_playing"),
    modal("modal"),
    modal_interaction("modal_interaction"),
    click_text("click_text"),
    from_nav("from_nav"),
    validation("validation"),
    failure_reason("failure_reason"),
    flow_type("flow_type"),
    email_recognition_status("email_recognition_status"),
    dimension44("dimension44"),
    ecommerce_event("ecommerce_event"),
    billing_frequency("billing_frequency"),
    payment_method("payment_method"),
    /**
     * The value starts with an underscore and is meant for withPrefix, for example
     * flavoredKey("app") gives "app_affiliate".
     */
    flavor_affiliate("_affiliate"),
    previous_sku("previous_sku"),
    new_sku("new_sku"),
    campaign_source("campaign_source"),
    campaign_medium("campaign_medium"),
    campaign_name("campaign_name"),
    campaign_content("campaign_content"),
    campaign_term("campaign_term"),
    content_run_time("content_run_time"),
    progress_seconds("progress_seconds"),
    progress_percentile("progress_percentile"),
    playback_type("playback_type"),
    content_discovery_header("content_discovery_header"),
    content_click_location("content_click_location"),
    content_vertical_position("content_vertical_position"),
    content_horizontal_position("content_horizontal_position"),
    search_term("search_term"),
    cta_click_location("cta_click_location"),
    cta_click_text("cta_click_text"),
    /**
     * These six keys use a dotted, mixed-case form such as Param.Transaction_ID, not the lower
     * snake case of the other keys.
     */
    param_transaction_id("Param.Transaction_ID"),
    param_affiliation("Param.AFFILIATION"),
    param_value("Param.VALUE"),
    param_tax("Param.TAX"),
    param_shipping("Param.SHIPPING"),
    param_coupon("Param.COUPON"),
    trial_length("trial_length"),
    is_trial("is_trial"),
    is_offer("is_offer"),
    env_country("env_country"),
    ref_content_title("ref_content_title"),
    ref_content_id("ref_content_id"),
    ref_content_season("ref_content_season"),
    ref_content_episode("ref_content_episode"),
    ref_content_type("ref_content_type"),
    origin_content_title("origin_content_title"),
    origin_content_id("origin_content_id"),
    origin_content_season("origin_content_season"),
    origin_content_episode("origin_content_episode"),
    origin_content_type("origin_content_type"),
    promoted_content_id("promoted_content_id"),
    promoted_content_title("promoted_content_title"),
    /**
     * The constant name carries an add_profile_ prefix, but the key sent is only created_from.
     */
    add_profile_created_from("created_from"),
    sni("sni");

    /**
     * The field is final and fixed at construction, so a constant's string cannot change at run
     * time.
     */
    final public String value;
    /**
     * The parameter name as event bundles use it; the same string as value.
     */
    final public String key;

    /**
     * Sets both final fields from the one argument, so value and key never differ.
     */
    private AnalyticsParam(String value) {
        this.value = value;
        this.key = value;
    }

    /**
     * Prepends prefix with no separator, so only underscore-led values read well: on
     * flavor_affiliate, flavoredKey("app") gives "app_affiliate", but on content_id it gives
     * "appcontent_id". Java string concatenation turns a null prefix into the text "null", for
     * example "null_user_type".
     */
    final public String flavoredKey(String prefix) {
        return prefix + value;
    }
}
