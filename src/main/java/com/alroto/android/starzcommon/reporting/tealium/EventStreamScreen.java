/*
 * Defines the fixed set of screen identifiers used when reporting analytics events, each constant
 * carrying a lowercase string tag. The tag is set once by a constructor, and both getTag and
 * toString return it, so passing a constant into string concatenation or logging yields the same
 * text as asking for its tag explicitly.
 */
package com.alroto.android.starzcommon.reporting.tealium;

public enum EventStreamScreen  {
	/**
	 * Every constant passes a key identical to its own name, so, for example, home.getTag()
	 * returns "home" and EventStreamScreen.valueOf("home") finds the same constant; renaming a
	 * constant without editing its string would separate the two.
	 */
	home("home"),
	featured("featured"),
	series("series"),
	movies("movies"),
	resume("resume"),
	search("search"),
	my_list("my_list"),
	movie_detail("movie_detail"),
	extra_details("extra_details"),
	series_details("series_details"),
	series_extras("series_extras"),
	series_info("series_info"),
	series_details_inside_look("series_details_inside_look"),
	series_details_cast("series_details_cast"),
	series_details_photos("series_details_photos"),
	series_details_more("series_details_more"),
	series_details_store("series_details_store"),
	episode_details("episode_details"),
	actor_details("actor_details"),
	share_screen("share_screen"),
	settings_menu("settings_menu"),
	account("account"),
	edit_email("edit_email"),
	edit_password("edit_password"),
	application_preferences("application_preferences"),
	faq("faq"),
	feedback("feedback"),
	parental_controls("parental_controls"),
	privacy("privacy"),
	redeem_gift_card_settings("redeem_gift_card_settings"),
	subscription("subscription"),
	supported_devices("supported_devices"),
	terms_of_use("terms_of_use"),
	language_settings("language_settings"),
	add_payment_screen("add_payment_screen"),
	renew_payment_screen("renew_payment_screen"),
	update_payment_method("update_payment_method"),
	switch_plan_modal("switch_plan_modal"),
	redeem_gift_card_dedicated("redeem_gift_card_dedicated"),
	create_account_gc("create_account_gc"),
	login_gc("login_gc"),
	player("player"),
	airplay("airplay"),
	chromecast_casting("chromecast_casting"),
	spool_up("spool_up"),
	autoroll("autoroll"),
	create_account("create_account"),
	plan_selection("plan_selection"),
	enter_payment("enter_payment"),
	start_free_trial("start_free_trial"),
	account_pin_screen("account_pin_screen"),
	enter_email_iap("enter_email_iap"),
	enter_password_iap("enter_password_iap"),
	terms_of_service_iap("terms_of_service_iap"),
	subscription_incomplete_message("subscription_incomplete_message"),
	playback_authentication_prompt("playback_authentication_prompt"),
	buy_starz("buy_starz"),
	subscribe_with_provider("subscribe_with_provider"),
	personalize_profile("personalize_profile"),
	personalize_profile_populated("personalize_profile_populated"),
	welcome("welcome"),
	welcome_and_personalize("welcome_and_personalize"),
	welcome_back("welcome_back"),
	all_set("all_set"),
	enter_email_starz_shows("enter_email_starz_shows"),
	have_starz("have_starz"),
	tv_providers("tv_providers"),
	enter_email_login("enter_email_login"),
	enter_password_login("enter_password_login"),
	search_providers("search_providers"),
	login_starz_streaming("login_starz_streaming"),
	get_watching("get_watching"),
	connect_your_account("connect_your_account"),
	login_enter_email("login_enter_email"),
	login_type("login_type"),
	login_starz_guest("login_starz_guest"),
	login_error("login_error"),
	schedule("schedule"),
	mobile_menu("mobile_menu"),
	no_pay_modal("no_pay_modal"),
	cancelled_lapsed_modal("cancelled_lapsed_modal"),
	view_all("view_all"),
	alexa_user_tutorial("alexa_user_tutorial"),
	home_redesign_power("home_redesign_power"),
	editorial_collection_landing("editorial_collection_landing"),
	search_browse("search_browse"),
	view_all_filter_drawer("view_all_filter_drawer"),
	gateway("gateway"),
	get_code_screen("get_code_screen"),
	forgot_password("forgot_password"),
	reset_password("reset_password"),
	add_profile_avatar("add_profile_avatar"),
	add_profile_name("add_profile_name"),
	edit_profile("edit_profile"),
	edit_avatar("edit_avatar"),
	edit_name("edit_name"),
	manage_profiles("manage_profiles"),
	whos_watching("whos_watching"),
	image_editor("image_editor"),
	delete_profile_modal("delete_profile_modal"),
	sso("sso"),
	discount_offer("discount_offer"),
	reason_for_leaving_starz("reason_for_leaving_starz"),
	technical_help("technical_help"),
	finalize_cancellation("finalize_cancellation"),
	offline_downloads("offline_downloads"),
	downloads("downloads"),
	downloads_delete("downloads_delete"),
	downloads_expired("downloads_expired"),
	downloads_no_space("downloads_no_space"),
	downloads_episodes("downloads_episodes"),
	/**
	 * The trailing comma after the last constant is legal Java, so new screens can be appended
	 * above this semicolon without touching the previous line.
	 */
	;
	
	/**
	 * Starts as null but is overwritten by whichever constructor runs, so every listed constant
	 * ends up with a non-null key.
	 */
	private String key=null;
	private EventStreamScreen(String key) {
		this.key = key;
	}
	/**
	 * A constant declared with no argument would get its own name() as its tag, which matches what
	 * the explicit strings above already spell out.
	 */
	private EventStreamScreen() {
		key = name();
	}
	
	/**
	 * Returns the stored key unchanged; for series_details it yields "series_details".
	 */
	public String getTag() {
		return key;
	}

	/**
	 * Replaces Enum's default toString, which returns name(); since valueOf looks up by name
	 * rather than by key, text from toString only parses back while the key matches the constant
	 * name.
	 */
	public String toString() {
		return key;
	}
}
