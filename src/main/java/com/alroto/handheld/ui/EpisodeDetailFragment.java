/*
 * Shows the detail screen for one episode, reading everything from the presenter's content and
 * that content's parent item. Titles, image URLs and segmented info text are derived on demand
 * from that content. Each button refresh also fills the season and cast containers with views from
 * presenter factories. The fragment registers as a download listener in onViewCreated and
 * unregisters in onDestroyView, so download callbacks arrive only while the view exists. On
 * resume, the same episode-details screen view is sent to six reporting services.
 */
package com.alroto.handheld.ui;

import android.content.res.Configuration;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.alroto.handheld.reporting.AppsFlyerReporting;
import com.alroto.android.starzcommon.reporting.fabric.BaseFabricReporter;
import com.alroto.android.starzcommon.reporting.firebase.BaseFirebase;
import com.alroto.android.starzcommon.reporting.googleAnalytics.AnalyticsScreen;
import com.alroto.android.starzcommon.reporting.googleAnalytics.BaseGoogleAnalytics;
import com.alroto.android.starzcommon.reporting.tealium.EventStreamScreen;
import com.alroto.android.starzcommon.reporting.tune.BaseTuneHelper;
import com.alroto.android.starzcommon.util.AppUtil;
import com.alroto.android.starzcommon.util.ImageUrlHelper;
import com.alroto.android.starzcommon.util.ui.DebouncedClickListener;
import com.alroto.android.starzcommon.util.ui.PresenterFactory;
import com.alroto.android.starzcommon.util.ui.RowAdapter;
import com.alroto.handheld.ContentDetailActivity;
import com.alroto.handheld.reporting.EventStream;
import com.alroto.handheld.ui.view.CastNCrewView;
import com.alroto.handheld.ui.view.CopyrightView;
import com.alroto.handheld.ui.view.RowView;
import com.alroto.handheld.util.HandheldUiUtils;
import com.alroto.handheld.util.MoreTextController;
import com.alroto.handheld.util.ToolbarHelper;
import com.alroto.starzplay.android.R;

import java.util.Iterator;
import java.util.List;

import description.DescriptionBuilder;
import app.download.DownloadManagerBase;
import app.content.ContentUtils;
import app.content.DownloadItem;
import app.content.JsonEntity;
import app.cards.CardRowPresenter;
import app.browse.PlayerMenuSection;

import static com.alroto.handheld.util.ImageUtil.ImageSpec.Detail_Big;
import static com.alroto.handheld.util.ImageUtil.ImageSpec.Episode_Detail;

public class EpisodeDetailFragment extends BaseDetailFragment<PlayerMenuSection>
        implements DownloadManagerBase.ProgressListener,
        DownloadManagerBase.DeleteListener {

    /**
     * Holds Integer.MIN_VALUE until onViewCreated copies the header offset in, so getTopInset
     * reports MIN_VALUE before the view is created.
     */
    public int restoredScrollPosition = Integer.MIN_VALUE;

    @Override
    public int getTopInset()  {
        return restoredScrollPosition;
    }

    @Override
    public String getDisplayTitle() {
        return presenter.content.episodeName;
    }

    @Override
    public Class<PlayerMenuSection> getContentClass() {
        return PlayerMenuSection.class;
    }

    @Override
    public String getImageUrl(int wPixels, int hPixels) {
        // The large header image comes from the parent item, not the episode, and is sized by both
        // width and height.
        return ImageUrlHelper.resolveImageUrl(presenter.content.getParent(), wPixels, Detail_Big, getResources(), hPixels);
    }

    @Override
    public String getDetailImageUrl(int viewWidth) {
        // The detail image and the thumb use identical arguments, so for the same width both
        // methods return the same URL. Height is passed as -1.
        return ImageUrlHelper.resolveImageUrl(presenter.content, viewWidth, Episode_Detail, getResources(), -1);
    }

    @Override
    public String getDetailThumbUrl(int viewWidth) {
        return ImageUrlHelper.resolveImageUrl(presenter.content, viewWidth, Episode_Detail, getResources(), -1);
    }

    @Override
    public DescriptionBuilder getSegmentedInfo() {
        final DescriptionBuilder builder = new DescriptionBuilder(presenter.content, getResources());

        // Segments are appended in a fixed order: channel, year, season and episode, then details.
        builder.appendChannel();
        builder.appendYear();
        builder.appendSeasonEpisode(false);
        builder.appendDetails();

        return builder;
    }

    @Override
    public String getContentName() {
        return presenter.content.subtitle;
    }

    @Override
    public JsonEntity getItemRef() {
        // Returns null when no content is loaded, instead of dereferencing it.
        return presenter.content == null ? null : presenter.content.getParent();
    }

    @Override
    public RowAdapter createRowAdapter() {
        // Tablets get no row adapter at all, and callers receive null.
        if (AppUtil.isTabletResources(getResources())) {
            return null;
        }
        RowAdapter ad = new RowAdapter(getContext(), null, new Class[]{RowView.class, CastNCrewView.class, CopyrightView.class});
        ad.appendTag("ListRows");
        return ad;
    }

    @Override
    public void loadTitleImage() {
        if (title != null) {
            String title_name = getDisplayTitle();
            title.setText(title_name, (Object) title_name instanceof SpannableString ? TextView.BufferType.SPANNABLE : TextView.BufferType.NORMAL);
        }
        final TextView seriesTitle = getView().findViewById(R.id.series_title);
        final ImageView seriesTitleImage = getView().findViewById(R.id.series_title_image);
        if (seriesTitle != null) {
            if (seriesTitleImage != null) {
                // The title image is capped at 40% of the main image height, truncated to int. For
                // example, a 500 px main image gives a 200 px maximum.
                seriesTitleImage.setMaxHeight((int) (getMainImageHeight() * 0.4F));
            }
            // The series title image is bound only when the layout contains the series_title text
            // view.
            ImageUrlHelper.bindTitleImage(Glide.with(this), seriesTitle, seriesTitleImage, presenter.content.getParent(), this);
        }
    }

    @Override
    public void refreshButtons() {
        super.refreshButtons();
        if (playlistButton != null) {
            // The playlist button is hidden on episode details, while the info view is forced
            // visible.
            playlistButton.setVisibility(View.GONE);
        }
        if (infoView != null) {
            infoView.setVisibility(View.VISIBLE);
            infoView.setOnClickListener(new DebouncedClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The click is debounced and is forwarded only when the activity's lifecycle
                    // is ready. It assumes the host is a ContentDetailActivity.
                    if(AppUtil.isLifecycleReady(getActivity(), false)) {
                        ((ContentDetailActivity) getActivity()).onParentInfoClicked(EpisodeDetailFragment.this);
                    }
                }
            }));
        }
        TextView contentSegmentedInfo = getView().findViewById(R.id.top_content_segmented_info);
        if (contentSegmentedInfo != null) {
            // The top segmented info shows the parent item's title, not the episode's.
            HandheldUiUtils.setTitleForContent(presenter.content.getParent(), contentSegmentedInfo, R.id.top_content_segmented_info, getResources());
        }
        if (getView().findViewById(R.id.play_text) != null) {
            final String title = presenter.content.episodeName == null ? "" : presenter.content.episodeName;
            // The button label uses the text before the first " - ", trimmed. For example, "Pilot
            // - Part 1" becomes "Pilot", and a title with no separator is used whole.
            String shortTitle = title.contains(" - ") ? title.substring(0, title.indexOf(" - ")).trim() : title;
            float progress = presenter.content == null ? 0.0F : ContentUtils.getProgress(presenter.content);
            // Any recorded progress above zero switches the label from play to continue watching.
            if (progress > 0.0F) {
                ((TextView) getView().findViewById(R.id.play_text)).setText(getString(R.string.continue_watching_xxx, shortTitle));
            } else {
                ((TextView) getView().findViewById(R.id.play_text)).setText(getString(R.string.play_xxx, shortTitle));
            }
        }
        final FrameLayout containerSeason = getView().findViewById(R.id.container_season);
        if (containerSeason != null) {
            PresenterFactory factory = null;
            // first season row presenter in the list
            synchronized (presenter.items) {
                Iterator iterator = presenter.items.iterator();
                while (iterator.hasNext()) {
                    PresenterFactory next = (PresenterFactory) iterator.next();
                    if (next instanceof CardRowPresenter) {
                        factory = (CardRowPresenter) next;
                        break;
                    }
                }
            }
            if (factory != null) {
                // Old views are removed first so repeated refreshButtons calls do not stack season
                // rows.
                containerSeason.removeAllViews();
                containerSeason.addView(factory.instantiate(getContext()));
            }
        }
        final FrameLayout containerCast = (FrameLayout) getView().findViewById(R.id.container_cast);
        if (containerCast != null) {
            PresenterFactory factory = presenter.getCastPresenter();
            if (factory != null) {
                // The cast container is emptied the same way before the new cast view is added.
                containerCast.removeAllViews();
                containerCast.addView(factory.instantiate(getContext()));
            }
        }
    }

    @Override
    public CharSequence getTitle() {
        // Returns null when either the content or its parent is missing.
        return presenter.content != null && presenter.content.getParent() != null ? presenter.content.getParent().getName() : null;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {

        final ViewGroup root = (ViewGroup) inflater.inflate(R.layout.fragment_episode_detail, null);
        return root;
    }

    @Override
    public void onDestroyView() {
        // Unregistration happens before the base teardown and pairs with addListener in
        // onViewCreated.
        DownloadManagerBase.instance.removeListener(this);
        super.onDestroyView();
    }

    @Override
    public void onDownloadDeleted(List<DownloadItem> items) {
        super.onDownloadDeleted(items);
    }

    @Override
    public void onDownloadProgress(DownloadItem item) {
        // Per-item progress is handed straight to the base class download state update.
        super.updateDownloadState(item);
    }

    @Override
    public boolean onMoreTextClicked(MoreTextController c, TextView t, String text, int height, int lineCount) {
        // The full-text dialog path is taken when the line count exceeds three times the height,
        // in landscape, or on tablets. For example, height 2 and 7 lines takes it. Only a portrait
        // phone with a line count of 3 × height or less returns true.
        if (lineCount > height * 3 || getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT || AppUtil.isTabletResources(getResources())) {
            if (presenter.content != null && !TextUtils.isEmpty(presenter.content.title)) {
                c.showFullTextDialog(presenter.content.title, presenter.content.getDescriptionText());
            }
        } else {
            return true;
        }
        return false;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The same screen constant goes to every event-based reporter, while Google Analytics uses
        // its own screen enum.
        final EventStreamScreen screen = EventStreamScreen.episode_details;
        EventStream.getInstance().sendViewedScreenEvent(screen, presenter.content, null);
        BaseFirebase.getInstance().sendContentViewEvent(screen, presenter.content, "_LP");
        BaseFabricReporter.getInstance().sendContentViewEvent(screen, presenter.content);
        BaseTuneHelper.getInstance().sendContentViewEvent(screen, presenter.content);
        AppsFlyerReporting.getInstance().sendContentViewEvent(screen, presenter.content);
        BaseGoogleAnalytics.getInstance().sendScreenViewEvent(AnalyticsScreen.episode_details, false, presenter.content);
    }

    @Override
    public void onViewCreated(View i, Bundle b) {
        super.onViewCreated(i, b);
        // The header offset is read after the base class has set up the view, and getTopInset
        // keeps returning it.
        restoredScrollPosition = super.getHeaderOffset();
        // Registers for download callbacks about this content, removed again in onDestroyView.
        DownloadManagerBase.instance.addListener(this, presenter.content);
    }

    @Override
    public ToolbarHelper getToolbarHelper() {
        ToolbarHelper h = super.getToolbarHelper();
        if (getView().findViewById(R.id.secondary_image) == null) {
            // The toolbar background color is applied only when the layout has no secondary image.
            h.setBackground(backgroundColorRes, true);
        }
        return h;
    }

}
