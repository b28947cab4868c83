/*
 * Writes the checkbox's new checked state through PreferencesHelper as the boolean under the
 * auto-restore key each time the state changes.
 */
package com.alroto.handheld.ui;

import app.imageloading.PreferencesHelper;
import android.widget.CompoundButton;

import com.alroto.android.starzcommon.util.AppUtil;

public final class AutoRestoreListener implements CompoundButton.OnCheckedChangeListener
{
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
    {
		PreferencesHelper.putBoolean2(AppUtil.appContext, "com.alroto.flow.create.autorestore", isChecked);
	}
}
