package com.alroto.handheld.ui;

import android.widget.CompoundButton;

import com.alroto.android.starzcommon.util.AppUtil;

public final class AutoRestoreListener implements CompoundButton.OnCheckedChangeListener
{
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
    {
		// Saves under the key the debug screen reads to set the checkbox, where on is the default.
		com.google.android.exoplayer2.source.v_2.a(AppUtil.appContext, "com.alroto.flow.create.autorestore", isChecked);
	}
}
