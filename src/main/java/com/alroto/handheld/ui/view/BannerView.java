/*
 * Shows one feature-banner row. update binds a BannerRow to the inflated views: it sizes the
 * image, fills the titles and a type-specific info line, and chooses which calls to action are
 * visible. Taps on those actions go to the BannerListener returned by getListener and are paired
 * with EventStream and GoogleAnalytics events. Download progress arrives through the
 * DownloadManagerBase listener callbacks, which switch the indicator among a spinner, a percentage
 * and an icon, while refresh rebuilds the playlist icon. A SurfaceView and a mute toggle serve an
 * autoplay trailer taken from the content's or its parent's linked items. init must run before
 * update, and update before any click, since each reads the fields the previous one fills.
 */
package com.alroto.handheld.ui.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import app.activation.AuthManager;
import app.cards2.BannerRow;
import app.content.Content;
import app.content.OrderedContent;
import app.content.ContentUtils;
import app.content.DownloadItem;
import app.content.JsonEntity;
import hd.PlaySession;
import app.download.DownloadManagerBase;
import app.player.BasePlayer;
import description.DescriptionBuilder;

import com.alroto.android.starzcommon.reporting.tealium.EventStreamProperty;
import com.alroto.android.starzcommon.util.ImageUrlHelper;
import com.alroto.android.starzcommon.util.AppUtil;
import com.alroto.android.starzcommon.util.ui.PresenterFactory;
import com.alroto.android.starzcommon.util.ui.BaseItemView;
import com.alroto.handheld.reporting.EventStream;
import com.alroto.handheld.reporting.GoogleAnalytics;
import com.alroto.handheld.util.HandheldUiUtils;
import com.alroto.starzplay.android.R;

import types.ContentType;

import java.util.List;
import java.util.Objects;

public class BannerView extends BaseItemView implements View.OnClickListener, DownloadManagerBase.ProgressListener, DownloadManagerBase.DeleteListener
{
    /**
     * Set only by update; onClick and the content lookups that skip a null check rely on update
     * having run first.
     */
    private BannerRow model;
    private TextView featureHeadline;
    private ImageView featureImage;
    private View featureImageContainer;
    private TextView featureTitle;
    private TextView featureDescription;
    /**
     * Its activated state mirrors whether the preview player's volume is exactly 1.
     */
    private ImageView playMuter;
    /**
     * Surface the autoplay trailer is shown on; prepareForAutoPreview makes it visible and
     * stopAutoPreview hides it.
     */
    private SurfaceView playRender;
    protected ImageView vDownloadIcon;
    protected ProgressBar vQueueSpinner;
    protected TextView vDownloadPercentage;
    protected ImageView vDownloadPercentageFrame;
    protected TextView vDownloadTitle;
    protected View vbtnDownload;
    protected View vbtnPlayback;
    protected View vbtnPlaylist;
    protected View infoButton;
    protected View trailerButton;
    private View freeBadge;

    public BannerView(final Context context) {
        super(context);
    }

    public BannerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BannerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public BaseItemView init() {
        // Inflates into this view, so each findViewById below searches the banner's own subtree.
        View.inflate(getContext(), R.layout.feature_banner, this);
        this.featureHeadline = (TextView)this.findViewById(R.id.feature_headline);
        this.featureImageContainer = this.findViewById(R.id.feature_image_container);
        this.featureImage = (ImageView)this.findViewById(R.id.feature_image);
        this.featureTitle = (TextView)this.findViewById(R.id.feature_title);
        this.featureDescription = (TextView)this.findViewById(R.id.feature_description);
        this.vbtnPlayback = this.findViewById(R.id.play_button);
        this.vbtnPlaylist = this.findViewById(R.id.playlist);
        this.vbtnDownload = this.findViewById(R.id.download_button);
        this.vQueueSpinner = (ProgressBar)this.findViewById(R.id.queue_spinner);
        this.vDownloadIcon = (ImageView)this.findViewById(R.id.download_icon);
        this.vDownloadPercentage = (TextView)this.findViewById(R.id.download_percentage);
        this.vDownloadTitle = (TextView)this.findViewById(R.id.download_title);
        this.infoButton = this.findViewById(R.id.info_button);
        this.trailerButton = this.findViewById(R.id.trailer_button);
        this.freeBadge = this.findViewById(R.id.free_badge);
        this.playRender = (SurfaceView)this.findViewById(R.id.play_video_render);
        (this.playMuter = (ImageView)this.findViewById(R.id.play_muter)).setActivated(true);
        this.playMuter.setOnClickListener(this);
        this.vbtnPlayback.setOnClickListener(this);
        this.vbtnDownload.setOnClickListener(this);
        this.vbtnPlaylist.setOnClickListener(this);
        this.infoButton.setOnClickListener(this);
        // The image container is not wired here, because update gives it a listener or not
        // depending on the content.
        this.trailerButton.setOnClickListener(this);
        return this;
    }

    /**
     * hideDownloadStatus, showDownloaded, showPercentage and showSpinner each leave exactly one of
     * the spinner, the percentage text and the icon visible; this one shows the plain download
     * icon.
     */
    private void hideDownloadStatus() {
        this.vQueueSpinner.setVisibility(View.GONE);
        this.vDownloadPercentage.setVisibility(View.GONE);
        this.vDownloadIcon.setVisibility(View.VISIBLE);
        this.vDownloadIcon.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_download));
    }

    private void showDownloaded() {
        this.vQueueSpinner.setVisibility(View.GONE);
        this.vDownloadPercentage.setVisibility(View.GONE);
        this.vDownloadIcon.setVisibility(View.VISIBLE);
        this.vDownloadIcon.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_check_glint));
    }

    private void showPercentage(final int percent) {
        // Below 1 percent no number is shown: 0 shows the spinner, while 37 shows the percentage
        // string formatted with 37.
        if (percent < 1) {
            this.showSpinner();
            return;
        }
        this.vQueueSpinner.setVisibility(View.GONE);
        this.vDownloadIcon.setVisibility(View.GONE);
        this.vDownloadPercentage.setVisibility(View.VISIBLE);
        this.vDownloadPercentage.setText(this.getResources().getString(R.string.percentage, new Object[] { percent }));
    }

    private void showSpinner() {
        this.vQueueSpinner.setVisibility(View.VISIBLE);
        this.vDownloadIcon.setVisibility(View.GONE);
        this.vDownloadPercentage.setVisibility(View.GONE);
    }

    private void adjustDownloadProgress(final DownloadItem downloadItem, final boolean b) {
        DownloadItem n = null;
        // When b is true, the latest stored record is looked up, which is what update asks for;
        // progress callbacks pass false and use the item they were given.
        if (b) {
            n = DownloadManagerBase.DownloadUtils.getLatest(downloadItem);
        }
        else {
            n = downloadItem;
        }
        Objects.toString(downloadItem);
        Objects.toString(n);
        // Signed-out users and items without a record get the plain download icon.
        if (!AuthManager.getInstance().isAuthenticated() || n == null) {
            this.hideDownloadStatus();
            return;
        }
        final Content resolveContent = this.model.item.resolveContent(Content.class);
        // Compared by reference: only a record whose loaded content is this banner's own content
        // object drives the indicator.
        if (resolveContent == n.loadContent(true)) {
            // A deferred or expired record shows the spinner while it is still queued, and the
            // plain icon otherwise.
            if (n.deferDownload || n.isExpired()) {
                if (DownloadManagerBase.DownloadUtils.isQueued(n)) {
                    this.showSpinner();
                    return;
                }
                this.hideDownloadStatus();
            }
            else {
                final int progressPercent = n.progressPercent;
                // Finished, or exactly 100, shows the check icon. 0–99 and not queued shows the
                // number, so 45 reads as 45 while 0 becomes the spinner. A negative value or a
                // queued record shows the spinner.
                if (n.isFullyDownloaded(false) || progressPercent == 100) {
                    this.showDownloaded();
                    return;
                }
                if (progressPercent >= 0 && progressPercent < 100 && !DownloadManagerBase.DownloadUtils.isQueued(n)) {
                    this.showPercentage(progressPercent);
                }
                else {
                    this.showSpinner();
                }
            }
        }
        else {
            DownloadManagerBase.DownloadUtils.getDownload(resolveContent);
        }
    }

    private void adjustPlaylistButton() {
        final Content resolveContent = this.model.item.resolveContent(Content.class);
        if (resolveContent == null) {
            return;
        }
        // Re-enables the button that onClick disables on tap, so repeat taps are ignored until the
        // next refresh.
        this.vbtnPlaylist.setEnabled(true);
        final View vbtnPlaylist = this.vbtnPlaylist;
        View child;
        // The layout may provide the button as an ImageView or as a group whose first child is the
        // image.
        if (vbtnPlaylist instanceof ImageView) {
            child = vbtnPlaylist;
        }
        else {
            child = ((ViewGroup)vbtnPlaylist).getChildAt(0);
        }
        ((ImageView)child).setImageDrawable(((resolveContent.getDownloadState() == null && (resolveContent.getParent() == null || resolveContent.getParent().getDownloadState() == null)) ? this.getResources().getDrawable(R.drawable.ic_add_to_playlist) : this.getResources().getDrawable(R.drawable.ic_remove_from_playlist)));
        HandheldUiUtils.setPlaylistTag(this.vbtnPlaylist, resolveContent);
    }

    @Override
    public PresenterFactory getModel() {
        return this.model;
    }

    @Override
    public void onFinishInflate() {
        super.onFinishInflate();
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Resets the indicator on every attach; the next update or progress callback sets the real
        // state.
        this.hideDownloadStatus();
        Content item = null;
        if (this.model != null) {
            item = this.model.item.resolveContent(Content.class);
        }
        if (item != null) {
            // Registered only when a model with content is bound; onDetachedFromWindow removes
            // this listener.
            DownloadManagerBase.DownloadUtils.addListener(this, item);
        }
        final BannerView.BannerListener bannerListener = (BannerView.BannerListener)this.getListener();
        Objects.toString(bannerListener);
        Objects.toString(item);
        if (bannerListener != null) {
            bannerListener.onViewAttached(this);
        }
    }

    @Override
    public void onDetachedFromWindow() {
        // Unregisters first, so download callbacks stop reaching views that are leaving the
        // window.
        DownloadManagerBase.DownloadUtils.removeListener(this);
        Content content = null;
        if (this.model != null) {
            content = this.model.item.resolveContent(Content.class);
        }
        super.onDetachedFromWindow();
        final BannerView.BannerListener bannerListener = (BannerView.BannerListener)this.getListener();
        // Hides the preview views and, if a play session exists, reports a stopped trailer event.
        this.stopAutoPreview(false);
        Objects.toString(bannerListener);
        Objects.toString(content);
        if (bannerListener != null) {
            bannerListener.onViewDetached(this);
        }
    }

    @Override
    public void onClick(final View view) {
        final BannerView.BannerListener bannerListener = (BannerView.BannerListener)this.getListener();
        // With no listener, taps do nothing.
        if (bannerListener == null) {
            Objects.toString(view);
            Objects.toString(this.getContext());
            Objects.toString(this.model);
            return;
        }
        final Content resolveContent = this.model.item.resolveContent(Content.class);
        // The play button and the image container both start playback of the banner's content;
        // image taps arrive only when update attached a listener.
        if (view.getId() != R.id.play_button && view.getId() != R.id.feature_image_container) {
            if (view.getId() == R.id.trailer_button) {
                // Plays the first linked item; update shows this button only when linked items
                // exist and the content is not an Episode.
                bannerListener.onCardPlay((JsonEntity)resolveContent.getLinkedItems().get(0), this.model);
                EventStream.getInstance().sendEngagedWithFeatureBannerEvent(resolveContent, EventStreamProperty.featured_cta_trailer);
            }
            else if (view.getId() == R.id.download_button) {
                bannerListener.onDownloadClick(resolveContent);
                EventStream.getInstance().sendEngagedWithFeatureBannerEvent(resolveContent, EventStreamProperty.featured_cta_download);
            }
            else if (view.getId() == R.id.info_button) {
                bannerListener.onCardClick(resolveContent, this.model, -1);
                EventStream.getInstance().sendEngagedWithFeatureBannerEvent(resolveContent, EventStreamProperty.featured_cta_info);
                // Reports the row item's order and title along with the click.
                GoogleAnalytics.getInstance().sendFeaturedBannerClickEvent(resolveContent, this.model.item.order, 1, this.model.item.title);
            }
            else if (view.getId() == R.id.playlist) {
                // Disabled so repeat taps are ignored until adjustPlaylistButton re-enables it.
                this.vbtnPlaylist.setEnabled(false);
                bannerListener.onPlaylistClick(resolveContent);
                EventStream.getInstance().sendEngagedWithFeatureBannerEvent(resolveContent, EventStreamProperty.featured_cta_playlist);
                final boolean b = true;
                OrderedContent contentItem;
                if (resolveContent.getParent() == null) {
                    contentItem = resolveContent.getDownloadState();
                }
                else {
                    contentItem = resolveContent.getParent().getDownloadState();
                }
                // The flag is true when neither the content nor its parent has a download state,
                // the same test adjustPlaylistButton uses to pick the add icon.
                GoogleAnalytics.getInstance().sendAddToPlaylistEvent(resolveContent, contentItem == null && b);
            }
            else if (view == this.playMuter && !BasePlayer.getInstance().isPipActive(true) && this.playRender.getVisibility() == View.VISIBLE) {
                // Volume flips between 0 and 1: a muted player goes to 1, and any other volume
                // goes to 0.
                BasePlayer.getInstance().setVolume((BasePlayer.getInstance().volume == 0.0f) ? 1.0f : 0.0f, true);
                final ImageView playMuter = this.playMuter;
                // Activated only at exactly 1, so the icon tracks the value just set.
                final boolean activated = BasePlayer.getInstance().volume == 1.0f;
                playMuter.setActivated(activated);
            }
        }
        else {
            bannerListener.onCardPlay(resolveContent, this.model);
            EventStream.getInstance().sendEngagedWithFeatureBannerEvent(resolveContent, EventStreamProperty.featured_cta_watch);
            GoogleAnalytics.getInstance().sendFeaturedBannerClickEvent(resolveContent, this.model.item.order, 1, this.model.item.title);
        }
    }

    @Override
    public void update(final PresenterFactory presenterFactory) {
        final BannerRow model = (BannerRow)presenterFactory;
        this.model = model;
        final Content resolveContent = model.item.resolveContent(Content.class);
        final ViewGroup.LayoutParams layoutParams = this.featureImage.getLayoutParams();
        final BannerRow model2 = this.model;
        final Resources resources = this.getResources();
        final FragmentActivity activityFromView = AppUtil.getActivityFromView(this);
        int bannerHeight;
        // A positive bannerHeight from the model wins. Otherwise, landscape or a missing host
        // activity uses the fixed dimension, and portrait uses a 16:9 height from the screen
        // width: 1080 px wide gives 1080 / 1.7777778 ≈ 607.5, truncated to 607.
        if ((bannerHeight = model2.bannerHeight) <= 0) {
            if (activityFromView == null || AppUtil.isLandscape(resources)) {
                bannerHeight = resources.getDimensionPixelSize(R.dimen.feature_banner_image_height);
            }
            else {
                final ImageUrlHelper.AspectRatio portrait_POSTER = ImageUrlHelper.AspectRatio.Portrait_3_4;
                bannerHeight = (int)(AppUtil.getScreenSize(activityFromView).x / 1.7777778f);
            }
        }
        // The layout params are reassigned only when the height changes, so rebinding at the same
        // height does not request a new layout.
        if (layoutParams.height != bannerHeight) {
            layoutParams.height = bannerHeight;
            this.featureImage.setLayoutParams(layoutParams);
        }
        ImageUrlHelper.loadImage(this.getGlide(), this.model.imageUrl).into(this.featureImage);
        this.featureHeadline.setText(this.model.item.title);
        this.featureTitle.setText(resolveContent.title);
        if (this.featureDescription != null) {
            this.featureDescription.setText(resolveContent.getDescriptionText());
        }
        // The info line is optional in the layout. Movies, seasoned series and episodes each get
        // their own fields, and any other type falls back to duration and rating.
        final TextView textView = (TextView)this.findViewById(R.id.segmented_info);
        if (textView != null) {
            final DescriptionBuilder descriptionBuilder = new DescriptionBuilder(resolveContent, this.getResources());
            final ContentType contentType = resolveContent.contentType;
            if (contentType == ContentType.Movie) {
                descriptionBuilder.addReleaseYear();
                descriptionBuilder.addRating(true);
                descriptionBuilder.addGenres(2);
            }
            else if (contentType == ContentType.SeriesSeasoned) {
                descriptionBuilder.addReleaseYear();
                descriptionBuilder.addSeasonCount();
                descriptionBuilder.addGenres(2);
            }
            else if (contentType == ContentType.Episode) {
                descriptionBuilder.addReleaseYear();
                descriptionBuilder.addDuration();
                descriptionBuilder.addRating(true);
            }
            else {
                descriptionBuilder.addDuration();
                descriptionBuilder.addRating(true);
            }
            textView.setText(descriptionBuilder.build());
        }
        final View vbtnPlayback = this.vbtnPlayback;
        if (vbtnPlayback != null) {
            // Completed content hides the play button and, below, also makes the image container
            // non-clickable.
            vbtnPlayback.setVisibility(resolveContent.isComplete() ? View.GONE : View.VISIBLE);
        }
        // Image taps start playback only on phones and only for incomplete content; otherwise the
        // listener is removed and clicks are disabled.
        if (!resolveContent.isComplete() && this.featureImageContainer != null && !AppUtil.isTabletResources(this.getResources())) {
            this.featureImageContainer.setOnClickListener(this);
        }
        else if (this.featureImageContainer != null) {
            this.featureImageContainer.setOnClickListener(null);
            this.featureImageContainer.setClickable(false);
        }
        if (this.trailerButton != null) {
            resolveContent.getLinkedItems();
            final boolean hasLinkedItems = resolveContent.getLinkedItems().size() > 0;
            int visibility;
            if (hasLinkedItems && resolveContent.contentType != ContentType.Episode) {
                visibility = View.VISIBLE;
            }
            else {
                visibility = View.GONE;
            }
            this.trailerButton.setVisibility(visibility);
        }
        if (this.vbtnDownload != null) {
            // Download appears only for a downloadable type that is a new release, is not complete
            // and has a signed-in user. It then registers for progress, tints the spinner and
            // shows the current state at once instead of waiting for a callback.
            if (resolveContent.contentType.downloadable && resolveContent.isNewRelease && !resolveContent.isComplete() && AuthManager.getInstance().isAuthenticated()) {
                this.vbtnDownload.setVisibility(View.VISIBLE);
                DownloadManagerBase.DownloadUtils.addListener(this, resolveContent);
                this.vQueueSpinner.getIndeterminateDrawable().setColorFilter(androidx.core.content.ContextCompat.getColor(this.getContext(), R.color.c01), PorterDuff.Mode.SRC_IN);
                this.adjustDownloadProgress(DownloadManagerBase.DownloadUtils.getDownload(resolveContent), true);
            }
            else {
                this.vbtnDownload.setVisibility(View.GONE);
            }
        }
        if (this.vbtnPlaylist != null) {
            // Visibility follows the content type's playlistable flag.
            this.vbtnPlaylist.setVisibility(resolveContent.contentType.playlistable ? View.VISIBLE : View.GONE);
        }
        if (this.freeBadge != null) {
            // The badge follows the model's hasTrailer flag.
            this.freeBadge.setVisibility(this.model.hasTrailer ? View.VISIBLE : View.GONE);
        }
        // refresh rebuilds the playlist icon for the newly bound content.
        this.refresh();
    }

    /**
     * Gives a caller the preview surface to render the trailer into.
     */
    public SurfaceView getViewForAutoPreview() {
        return this.playRender;
    }

    public Content getAutoPreviewContent() {
        Content parent = null;
        if (this.model != null) {
            parent = ContentUtils.toContent(this.model.item);
        }
        Content content = parent;
        if (parent != null) {
            content = parent;
            // The row item's own linked items are preferred. If it has none and names a parent,
            // the parent's are used instead. The first one is returned, or null when neither has
            // any.
            if (parent.getLinkedItems().isEmpty()) {
                content = parent;
                if (parent.parentId != null) {
                    content = parent.getParent();
                }
            }
        }
        Objects.toString(content);
        Objects.toString(parent);
        Objects.toString((content == null) ? null : content.getLinkedItems());
        Content preview;
        if (content != null && !content.getLinkedItems().isEmpty()) {
            preview = content.getLinkedItems().get(0);
        }
        else {
            preview = null;
        }
        return preview;
    }

    public void prepareForAutoPreview() {
        // Shows the surface and the mute toggle, and reports a started trailer event when a model
        // is bound.
        this.playRender.setVisibility(View.VISIBLE);
        this.playMuter.setVisibility(View.VISIBLE);
        if (this.model != null) {
            EventStream.getInstance().sendStartedAutoplayTrailerEvent(this.getAutoPreviewContent());
            System.currentTimeMillis();
        }
    }

    public void stopAutoPreview(final boolean b) {
        this.playRender.setVisibility(View.GONE);
        this.playMuter.setVisibility(View.GONE);
        if (this.model != null) {
            final PlaySession autoPreviewPlaySession = this.getAutoPreviewPlaySession();
            if (autoPreviewPlaySession != null) {
                // The stop event carries the session's playback position; with no session, no
                // event is sent.
                EventStream.getInstance().sendStoppedAutoplayTrailerEvent(this.getAutoPreviewContent(), autoPreviewPlaySession.playbackPosition);
            }
            System.currentTimeMillis();
        }
    }

    /**
     * Null when there is no preview content.
     */
    public PlaySession getAutoPreviewPlaySession() {
        final Content autoPreviewContent = this.getAutoPreviewContent();
        PlaySession playSession = null;
        if (autoPreviewContent != null) {
            playSession = autoPreviewContent.getPlaySession(false);
        }
        return playSession;
    }

    @Override
    public void refresh() {
        this.adjustPlaylistButton();
    }

    @Override
    public void onDownloadProgress(final DownloadItem downloadItem) {
        this.adjustDownloadProgress(downloadItem, false);
    }

    @Override
    public void onDownloadDeleted(List<DownloadItem> list) {
        // Without a model the indicator is simply reset.
        if (this.model != null) {
            final DownloadItem download = DownloadManagerBase.DownloadUtils.getDownload(this.model.item.resolveContent(Content.class));
            // A null or empty list keeps the status when the banner's own record is queued,
            // deferred or active, and resets it otherwise.
            if (list == null || list.isEmpty()) {
                if (download != null && (DownloadManagerBase.DownloadUtils.isQueued(download) || download.deferDownload || download.isActive2())) {
                    download.toString();
                    Objects.toString(list);
                    return;
                }
            }
            else if (download == null || !list.contains(download)) {
                // Match the deleted entries against this banner's content by id
                final DownloadItem contentDownload = DownloadItem.fromString(this.model.item.resolveContent(Content.class).id);
                Objects.toString(download);
                list.toString();
                contentDownload.toString();
                if (list.contains(contentDownload)) {
                    this.hideDownloadStatus();
                }
                return;
            }
            Objects.toString(download);
            Objects.toString(list);
        }
        // Reached when the list holds the banner's own record, or when no model is bound.
        this.hideDownloadStatus();
    }

    @Override
    public boolean isSafe() {
        // Attached-to-window state as AppUtil checks it.
        return AppUtil.isViewAttached(this);
    }

    @Override
    public void select(final boolean b) {
    }

    @Override
    public void unselect(final boolean b) {
    }

    /**
     * Adds the banner's extra actions and attach/detach notices to the card callbacks it extends;
     * onCardPlay and onCardClick, used above, come from that parent interface.
     */
    public interface BannerListener extends BaseCardView.CardActionListener
    {
        void onDownloadClick(final Content content);

        void onPlaylistClick(final Content content);

        void onViewAttached(final BannerView bannerView);

        void onViewDetached(final BannerView bannerView);
    }
}
