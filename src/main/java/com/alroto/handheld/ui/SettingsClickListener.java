/*
 * Debug click handler. Mode 0 asks for confirmation before clearing all user data, and any other
 * mode opens the GTM preview. The answer goes back through ConfirmDialog to the fragment passed
 * in; nothing is cleared here.
 */
package com.alroto.handheld.ui;

import android.view.View;

import app.dialogs.ConfirmDialog;

public final class SettingsClickListener implements View.OnClickListener {

	public final int mode;
	public final DebugFragment fragment;

	public SettingsClickListener(DebugFragment fragment, int mode) {
		this.mode = mode;
		this.fragment = fragment;
	}

	@Override
	public void onClick(View v) {
		switch (mode) {
			case 0:
				doClearAllPrivateData();
				break;
			default: fragment.openGtmPreview(true); break;
		}
	}

	private void doClearAllPrivateData() {

		ConfirmDialog.showConfirm(fragment
			,	"Clear All User Data"
			,	"Are you sure you want to do this?  It is a severe and drastic action!"
			,	fragment.getString(android.R.string.ok)
			,	fragment.getString(android.R.string.cancel)
			,	false);
	}
}
