/*
 * Maps each modal to the string reported for it. The last two strings contain spaces, so name()
 * cannot stand in for value.
 */
package com.alroto.android.starzcommon.reporting.googleAnalytics;

public enum AnalyticsModal {
    welcome("welcome"),
    no_pay_modal("no_pay_modal"),
    cancelled_lapsed_modal("cancelled_lapsed_modal"),
    are_you_still_watching("are you still watching"),
    playback_errors("playback errors");

    final public String value;
    AnalyticsModal(String value){
        this.value = value;
    }
}
