/*
 * Chooses the extras detail layout from the parent content's type and the screen's size and
 * orientation. It also reports a series extras screen view to both the event stream and Google
 * Analytics on every resume.
 */
package com.alroto.handheld.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.content.Content;
import types.ContentType;

import com.alroto.android.starzcommon.reporting.googleAnalytics.AnalyticsScreen;
import com.alroto.android.starzcommon.reporting.googleAnalytics.BaseGoogleAnalytics;
import com.alroto.android.starzcommon.reporting.tealium.EventStreamScreen;
import com.alroto.android.starzcommon.util.AppUtil;
import com.alroto.handheld.reporting.EventStream;
import com.alroto.starzplay.android.R;

public class ExtrasDetailFragment extends ExtraDetailsFragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // There is no null check here, unlike onResume, so the arguments must carry the content
        // and that content must have a parent.
        Content srcContent = getArguments().getParcelable("com.lionsgate.starz.ContentDetails.Content");
        ContentType parentContentType = srcContent.getParent().contentType;

        if (parentContentType == ContentType.Movie) {
			// The movie layout is used on large tablets, and on small tablets only in landscape;
			// for example, a small tablet in portrait gets the plain layout.
			if (AppUtil.isTabletResources(getResources()) && (!AppUtil.isSmallTablet(getResources()) || AppUtil.isLandscape(getResources()))) {
				return inflater.inflate(R.layout.fragment_extras_detail_movie, null);
			} else {
				return inflater.inflate(R.layout.fragment_extras_detail, null);
			}
		} else {
			return inflater.inflate(R.layout.fragment_extras_detail, null);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		Content content = getArguments().getParcelable("com.lionsgate.starz.ContentDetails.Content");
		if (content != null) {
			// Both trackers report series_extras whatever the parent type is.
			EventStream.getInstance().sendViewedScreenEvent(EventStreamScreen.series_extras, content, null);

			BaseGoogleAnalytics.getInstance().sendScreenViewEvent(AnalyticsScreen.series_extras, false, content);
		}
	}

}
