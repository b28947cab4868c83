/*
 * Lists the purchase-flow screens whose tags are appended to the screen-view event name, and
 * toString returns that tag.
 */
package com.alroto.android.starzcommon.reporting.firebase;

public enum FirebaseScreen {
	start_free_trial("start_free_trial"),
	start_free_trial_preview("pre_start_free_trial"),
	connect_your_account("connect_your_account"),
	connect_your_account_preview("pre_connect_your_account"),
	plan_selection("plan_selection");

	public String tag = null;

	FirebaseScreen(String tag) {
		this.tag = tag;
	}

	@Override
	public final String toString() {
		return tag;
	}
}
