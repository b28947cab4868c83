package com.alroto.android.starzcommon.reporting.firebase;

/**
 * Parameter names and fixed parameter values for Firebase events. A key constant's tag is its own
 * name and is used as the Bundle key. A value constant is named after the key it is reported under,
 * followed by the value; its tag is that value (for example delete_reason_user_action reports
 * "user_action" under delete_reason).
 */
public enum FirebaseProperty {
    // Parameter keys.
    all_content("all_content"),
    carousel_type("carousel_type"),
    content_id("content_id"),
    content_title("content_title"),
    delete_reason("delete_reason"),
    direct_play("direct_play"),
    downloader("downloader"),
    error("error"),
    expired_mild("expired_mild"),
    expired_reason("expired_reason"),
    network_connected("network_connected"),
    playback_trigger("playback_trigger"),
    position("position"),
    redownload("redownload"),
    selected_sku("selected_sku"),
    // Parameter values.
    carousel_type_full("full"),
    carousel_type_full_swimlane("full_swimlane"),
    carousel_type_single_item("single_item"),
    carousel_type_tail_swimlane("tail_swimlane"),
    delete_reason_device_bump("device_bump"),
    delete_reason_download_process_fail("download_process_fail"),
    delete_reason_user_action("user_action"),
    downloader_exoplayer("exoplayer"),
    error_cannot_proceed("cannot_proceed"),
    error_not_enough_space("not_enough_space"),
    ;
    private final String key;

    FirebaseProperty(String key) {
        this.key = key;
    }

    public String getTag() {
        return key;
    }

    @Override
    public String toString() {
        return key;
    }

}
