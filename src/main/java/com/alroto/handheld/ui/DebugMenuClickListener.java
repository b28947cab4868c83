/*
 * Handles two debug actions, chosen by mode. Mode 0 only shows a "Cache Cleared" snackbar. Any
 * other mode reads the text typed in the fake crash field, adds a UTC timestamp, reports a
 * non-fatal error through ErrorReporter, and then throws a real exception.
 */
package com.alroto.handheld.ui;

import android.view.View;
import android.widget.EditText;

import com.alroto.android.starzcommon.util.L;
import com.alroto.starzplay.android.R;

import reporting.ErrorReporter;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public final class DebugMenuClickListener implements View.OnClickListener {

	public final int mode;
	public final DebugFragment fragment;

	public DebugMenuClickListener(DebugFragment fragment, int mode) {
		this.mode = mode;
		this.fragment = fragment;
	}

	@Override
	public void onClick(View v) {
		switch (mode) {
			case 0:
				fragment.showSnackbar("Cache Cleared", true, true);
				break;

			default:
				String text = ((EditText) fragment.getView().findViewById(R.id.edt_fake_crash)).getText().toString();
				// The pattern writes Z as a literal, so the next line has to force the zone to
				// UTC; without it, local time would be printed next to a UTC marker.
				DateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
				format.setTimeZone(TimeZone.getTimeZone("UTC"));
				String message = text + "[" + format.format(new Date()) + "]";
				ErrorReporter.getInstance().report(new L.UnExpectedBehavior("Testing/Over",
						new RuntimeException("TESTING FAKE NON FATAL CRASH - " + message)));
				// The non-fatal report is issued first, and then this exception leaves onClick
				// uncaught. Both messages carry the same typed text and timestamp, so the two
				// records can be matched.
				throw new RuntimeException("TESTING FAKE FATAL CRASH - " + message);
		}
	}
}
