/*
 * Movie detail screen built on BaseDetailFragment. It supplies the content class, thumbnail URL,
 * description parts, row adapter and layout, and sets a scroll offset for getTopInset. It listens
 * to the download manager between onViewCreated and onDestroyView. Each resume reports a content
 * view to six analytics trackers.
 */
package com.alroto.handheld.ui;

import android.content.res.Configuration;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alroto.android.starzcommon.reporting.appsflyer.AppsFlyerTracker;
import com.alroto.android.starzcommon.reporting.fabric.BaseFabricReporter;
import com.alroto.android.starzcommon.reporting.firebase.BaseFirebase;
import com.alroto.android.starzcommon.reporting.googleAnalytics.AnalyticsScreen;
import com.alroto.android.starzcommon.reporting.googleAnalytics.BaseGoogleAnalytics;
import com.alroto.android.starzcommon.reporting.tealium.EventStreamScreen;
import com.alroto.android.starzcommon.reporting.tune.BaseTuneHelper;
import com.alroto.android.starzcommon.util.AppUtil;
import com.alroto.android.starzcommon.util.ImageUrlHelper;
import com.alroto.android.starzcommon.util.ui.RowAdapter;
import com.alroto.handheld.reporting.EventStream;
import com.alroto.handheld.ui.view.CastNCrewView;
import com.alroto.handheld.ui.view.CopyrightView;
import com.alroto.handheld.ui.view.RowView;
import com.alroto.handheld.util.ImageUtil;
import com.alroto.handheld.util.MoreTextController;
import com.alroto.starzplay.android.R;

import app.browse.DefaultMenuSection;
import app.content.Content;
import app.content.DownloadItem;
import description.DescriptionBuilder;
import app.download.DownloadManagerBase;

import java.util.List;

public class MovieDetailFragment extends BaseDetailFragment<DefaultMenuSection> implements Marker, DownloadManagerBase.ProgressListener, DownloadManagerBase.DeleteListener {
    /**
     * Integer.MIN_VALUE until onViewCreated sets it.
     */
    public int scrollOffset = Integer.MIN_VALUE;

    @Override
    public final int getTopInset() {
        return this.scrollOffset;
    }

    @Override
    public final Class<DefaultMenuSection> getContentClass() {
        return DefaultMenuSection.class;
    }

    @Override
    public final String getDetailThumbUrl(int width) {
        return ImageUrlHelper.resolveImageUrl(this.presenter.content, width, ImageUtil.ImageSpec.Movie_Detail, getResources(), -1);
    }

    @Override
    public final DescriptionBuilder getSegmentedInfo() {
        // Ratings are excluded, and at most two parts are kept, joined with separators.
        DescriptionBuilder descriptionBuilder = new DescriptionBuilder(this.presenter.content, getResources());
        descriptionBuilder.start();
        descriptionBuilder.setIncludeRating(false);
        descriptionBuilder.setMaxParts(2);
        descriptionBuilder.addSeparators();
        descriptionBuilder.finish();
        return descriptionBuilder;
    }

    @Override
    public final String getContentName() {
        return this.presenter.content.title;
    }

    @Override
    public final RowAdapter createRowAdapter() {
        RowAdapter rowAdapter = new RowAdapter(getContext(), null, new Class[]{RowView.class, CastNCrewView.class, CopyrightView.class});
        rowAdapter.appendTag("ListRows");
        return rowAdapter;
    }

    @Override
    public final void refreshButtons() {
        super.refreshButtons();
    }

    @Override
    public final View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        // Inflated with a null root, so the layout's root layout params are not resolved against a
        // parent.
        return (ViewGroup) layoutInflater.inflate(R.layout.fragment_movie_detail, (ViewGroup) null);
    }

    @Override
    public final void onDestroyView() {
        // Removes the listener added in onViewCreated before the base class tears down the view.
        DownloadManagerBase.instance.removeListener(this);
        super.onDestroyView();
    }

    @Override
    public final void onDownloadDeleted(List<DownloadItem> list) {
        super.onDownloadDeleted(list);
    }

    @Override
    public final void onDownloadProgress(DownloadItem downloadItem) {
        super.updateDownloadState(downloadItem);
    }

    @Override
    public final boolean onMoreTextClicked(MoreTextController moreTextController, TextView textView, String text, int lineCount, int visibleLines) {
        // Returns true only in portrait on phone resources when visibleLines is at most three times lineCount, e.g.
        // lineCount 100 and visibleLines 300. Otherwise it shows the full-text dialog when a title exists and
        // returns false.
        if (visibleLines > lineCount * 3 || getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT || AppUtil.isTabletResources(getResources())) {
            // The dialog is skipped when the content is null or has an empty title, and false is
            // still returned.
            if (!(this.presenter.content == null || TextUtils.isEmpty(this.presenter.content.title))) {
                Content content = this.presenter.content;
                moreTextController.showFullTextDialog(content.title, content.getDescriptionText());
            }
            return false;
        }
        return true;
    }

    @Override
    public final void onResume() {
        super.onResume();
        // Every tracker gets the movie detail screen and the presenter's content.
        EventStream.getInstance().sendViewedScreenEvent(EventStreamScreen.movie_detail, this.presenter.content, null);
        BaseFirebase.getInstance().sendContentViewEvent(EventStreamScreen.movie_detail, this.presenter.content, "_LP");
        BaseFabricReporter.getInstance().sendContentViewEvent(EventStreamScreen.movie_detail, this.presenter.content);
        BaseTuneHelper.getInstance().sendContentViewEvent(EventStreamScreen.movie_detail, this.presenter.content);
        AppsFlyerTracker.getInstance().sendContentViewEvent(EventStreamScreen.movie_detail, this.presenter.content);
        BaseGoogleAnalytics.getInstance().sendScreenViewEvent(AnalyticsScreen.movie_detail, false, this.presenter.content);
    }

    @Override
    public final void onViewCreated(View view, Bundle bundle) {
        super.onViewCreated(view, bundle);
        if (AppUtil.isTabletResources(getResources())) {
            // Tablets use the base header offset. Phones use the negative sum of the main image
            // height and the title's top margin; a height of 600 and a margin of 40 give -640.
            this.scrollOffset = super.getHeaderOffset();
        } else {
            ViewGroup.MarginLayoutParams imageLayoutParams = (ViewGroup.MarginLayoutParams) getView().findViewById(R.id.main_image).getLayoutParams();
            ViewGroup.MarginLayoutParams titleLayoutParams = (ViewGroup.MarginLayoutParams) getView().findViewById(R.id.title_layout).getLayoutParams();
            this.scrollOffset = (imageLayoutParams.height + titleLayoutParams.topMargin) * (-1);
        }
        // The listener is registered for the presenter's content and removed in onDestroyView.
        DownloadManagerBase.instance.addListener(this, this.presenter.content);
    }
}
