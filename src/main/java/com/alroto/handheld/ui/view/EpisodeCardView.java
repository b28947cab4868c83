/*
 * Renders one series-episode card with a logline, a segmented info line and a download button
 * whose icon tracks the episode's download state. update binds the EpisodeCardPresenter, registers
 * the card with DownloadManagerBase.DownloadUtils as a progress and delete listener, then calls
 * refresh, which passes the stored DownloadItem to adjustDownloadProgress. Later progress and
 * delete callbacks repaint through the same helpers, each of which sets the spinner, percentage
 * text and icon together so only one download state shows at a time. Attaching to a window resets
 * the icon and re-registers the listener, and detaching unregisters it. Taps on the visible
 * download button go to a DownloadClickListener; other taps go to the base card handling plus a
 * swimlane analytics event.
 */
package com.alroto.handheld.ui.view;

import android.content.Context;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.alroto.android.starzcommon.reporting.googleAnalytics.BaseGoogleAnalytics;
import com.alroto.android.starzcommon.util.AppUtil;
import com.alroto.android.starzcommon.util.ui.BaseItemView;
import com.alroto.android.starzcommon.util.ui.PresenterFactory;
import com.alroto.android.starzcommon.util.ui.RowAdapter;
import com.alroto.handheld.util.MoreTextController;
import com.alroto.starzplay.android.R;

import app.activation.AuthManager;
import app.cards2.EpisodeCardPresenter;
import app.content.Content;
import app.content.ContentUtils;
import app.content.DownloadItem;
import app.dialogs.ClickDispatcher;
import app.download.DownloadManagerBase;

import androidx.core.content.ContextCompat;

import java.util.List;
import java.util.Objects;

public class EpisodeCardView extends BaseCardView implements MoreTextController.MoreTextCallback, DownloadManagerBase.ProgressListener, DownloadManagerBase.DeleteListener {

    private TextView vtxtLogline;
    private TextView vtxtSegmented;
    /**
     * Wraps the logline TextView; created in init, and update sets the logline text through it.
     */
    private MoreTextController moreTextHelper;
    private View vbtnDownload;
    /**
     * Placeholder view whose visibility update always sets opposite to vbtnDownload, so exactly
     * one of the two is shown.
     */
    private View vbtnDownloadDummy;
    protected ProgressBar vQueueSpinner;
    protected ImageView vDownloadIcon;
    private TextView vDownloadPercentage;
    protected ImageView vDownloadPercentageFrame;

    public EpisodeCardView(Context context) {
        super(context);
    }

    public EpisodeCardView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EpisodeCardView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public BaseItemView init() {
        // The layout must be inflated into this view first so every findViewById below resolves;
        // update, refresh and the show/hide helpers dereference these fields, so init has to run
        // before any of them.
        View.inflate(getContext(), R.layout.card_view_series_episode, this);
        vbtnDownload = findViewById(R.id.download_button);
        vbtnDownloadDummy = findViewById(R.id.download_button_dummy);
        vbtnDownload.setOnClickListener(this);
        vQueueSpinner = (ProgressBar) findViewById(R.id.download_queue_spinner);
        vDownloadIcon = (ImageView) findViewById(R.id.download_action_icon);
        vDownloadPercentage = (TextView) findViewById(R.id.download_percentage);

        vtxtLogline = (TextView) findViewById(R.id.logline);
        vtxtSegmented = (TextView) findViewById(R.id.segmented_info);

        moreTextHelper = new MoreTextController(vtxtLogline, this, "EpisodeCard");
        // Logline taps are not handled by the controller's own click path; they are routed through
        // a ClickDispatcher wrapping the controller instead.
        moreTextHelper.clickDisabled = true;
        moreTextHelper.textView.setOnClickListener(new ClickDispatcher(12, moreTextHelper));

        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // SRC_IN recolors only the pixels the spinner already draws, tinting its indeterminate
        // animation with color c07.
        vQueueSpinner.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(getContext(), R.color.c07), PorterDuff.Mode.SRC_IN);

        return super.init();
    }

    @Override
    public boolean isSafe() {
        // The card counts as safe to touch only while AppUtil reports it attached to a view
        // hierarchy.
        return AppUtil.isViewAttached(this);
    }

    @Override
    public boolean enableMoreTextSophistication() {
        return false;
    }

    @Override
    public boolean onMoreTextClicked(MoreTextController moreTextController, TextView textView, String s, int currentLinesCount, int fullTextLines) {
        BaseItemView.Listener listener = getListener();
        Objects.toString(listener);
        // Forwards to onCardClick and returns false only when a card listener and a bound item
        // both exist; with no listener, model or item it returns true and does nothing else.
        if (listener instanceof CardActionListener && model != null && model.item != null) {
            ((DownloadClickListener)listener).onCardClick(model.item, model, RowAdapter.getItemPosition(this));
            return false;
        }

        return true;
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Starts from the default download icon, since no progress is known yet; the listener
        // registered below delivers the real state later.
        hideDownloadStatus();

        Content content = (model != null ? ((EpisodeCardPresenter)model).item : null);
        if (content != null) {
            // Registration only happens when an item is bound; update also registers, so a card
            // bound before attach is covered by both paths.
            DownloadManagerBase.DownloadUtils.addListener(this, content);
        }
    }

    @Override
    public void onDetachedFromWindow() {
        // Unregistering before the base detach stops progress and delete callbacks from reaching a
        // view that has left the window.
        DownloadManagerBase.DownloadUtils.removeListener(this);
        super.onDetachedFromWindow();
    }

    @Override
    public void refresh() {
        super.refresh();
        // allowQueued is false, so the DownloadItem stored for this content is used as is, without
        // the getLatest lookup.
        adjustDownloadProgress(DownloadManagerBase.DownloadUtils.getDownload(((EpisodeCardPresenter) model).item), false);
    }

    @Override
    public void update(PresenterFactory presenterFactory) {
        super.update(presenterFactory);
        Content content = ((EpisodeCardPresenter) model).item;
        // Registering before refresh means the initial state comes from refresh and every later
        // change arrives through onDownloadProgress or onDownloadDeleted.
        DownloadManagerBase.DownloadUtils.addListener(this, content);
        refresh();

        vtxtLogline.setVisibility(View.VISIBLE);
        vtxtSegmented.setVisibility(View.VISIBLE);
        // Logline and segmented info are hidden on phone resources and on small tablets in
        // portrait; a small tablet in landscape or a larger tablet shows both, with the label2
        // text and the item description.
        if (!AppUtil.isTabletResources(getResources()) || (AppUtil.isSmallTablet(getResources()) && !AppUtil.isLandscape(getResources()))) {
            vtxtLogline.setVisibility(View.GONE);
            vtxtSegmented.setVisibility(View.GONE);
        } else {
            vtxtSegmented.setText(((EpisodeCardPresenter) model).label2);
            moreTextHelper.setText(((EpisodeCardPresenter) model).item.getDescriptionText(), false);
        }
        if (vbtnDownload != null && content != null) {
            // The download button is shown only when the content type is downloadable, the item is
            // a new release and it is not complete; any other combination hides it.
            vbtnDownload.setVisibility((content.contentType.downloadable && content.isNewRelease && !content.isComplete()) ? View.VISIBLE : View.GONE);
        }
        vbtnDownloadDummy.setVisibility(vbtnDownload.getVisibility() == View.GONE ? View.VISIBLE : View.GONE) ;

    }

    @Override
    public void onClick(View v) {
        BaseItemView.Listener listener = getListener();
        Objects.toString(v);
        Objects.toString(vbtnDownload);
        Objects.toString(listener);
        // Only a tap on the download button while it is visible, with a DownloadClickListener
        // attached, starts a download; every other case falls through to the base click and
        // analytics.
        if (v == vbtnDownload && vbtnDownload.getVisibility() == View.VISIBLE && listener instanceof DownloadClickListener) {
            ((DownloadClickListener)listener).onDownloadClick((((EpisodeCardPresenter) model).item));
        } else {
            super.onClick(v);
            Content c = ContentUtils.toContent(model.item);
            // The row position is made 1-based for reporting, so the first card (position 0) is
            // sent as 1, and the label is built as "season " followed by the season number.
            BaseGoogleAnalytics.getInstance().sendSwimlaneClickEvent(c, 1, RowAdapter.getItemPosition(v) + 1, "season " + c.getSeasonNumber());
        }
    }

    // DownloadManagerBase.DeleteListener

    @Override
    public void onDownloadDeleted(List<DownloadItem> deleted) {
        // With no Content bound there is nothing to match against, so the default icon is
        // restored.
        if (model == null || !(model.item instanceof Content)) {
            hideDownloadStatus();
            return;
        }
        DownloadItem current = DownloadManagerBase.DownloadUtils.getDownload((Content) model.item);
        if (deleted != null && !deleted.isEmpty()) {
            // When the deleted list holds the current download, control falls through to the reset
            // at the end of the method.
            if (current != null && deleted.contains(current)) {
                // obviously delete
            } else {
                // Otherwise a DownloadItem built from just this item's id is checked against the
                // list through contains, so the icon is reset only when an equal entry was
                // deleted; either way the method returns here.
                DownloadItem dummy = DownloadItem.create(model.item.getId());
                Objects.toString(current);
                deleted.toString();
                dummy.toString();
                if (deleted.contains(dummy)) {
                    hideDownloadStatus();
                }
                return;
            }
        } else if (current != null && (DownloadManagerBase.DownloadUtils.isQueued(current) || current.deferDownload || current.isActive2())) {
            current.toString();
            Objects.toString(deleted);
            return;
        }
        Objects.toString(current);
        Objects.toString(deleted);
        // Reached when this card's download was deleted, or when there is no list and no pending
        // or active download.
        hideDownloadStatus();
    }

    // DownloadManagerBase.ProgressListener

    @Override
    public void onDownloadProgress(DownloadItem item) {
        // Matching is by identity (==) between the item's loaded content and the bound item, so
        // progress for other episodes is ignored.
        if (model != null && item.loadContent(true) == model.item) {
            adjustDownloadProgress(item, false);
        }
    }

    // Downloads

    private void adjustDownloadProgress(DownloadItem item, boolean allowQueued) {
        // With allowQueued the latest entry for this item is looked up through getLatest; without
        // it the given item is used directly.
        DownloadItem actual = (allowQueued ? DownloadManagerBase.DownloadUtils.getLatest(item) : item);
        Objects.toString(item);
        Objects.toString(actual);
        // Signed-out users and missing downloads both get the default download icon.
        if (AuthManager.getInstance().isAuthenticated() && actual != null) {
            Content content = (((EpisodeCardPresenter) model).item);
            if (content == actual.loadContent(true)) {
                // Deferred or expired downloads show the spinner while queued and the default icon
                // otherwise.
                if (actual.deferDownload || actual.isExpired()) {
                    if (DownloadManagerBase.DownloadUtils.isQueued(actual)) {
                        showSpinner();
                    } else {
                        hideDownloadStatus();
                    }
                } else {
                    int pp = actual.progressPercent;
                    // A full download or 100% shows the check mark; negative or above-100 values,
                    // or a queued item, show the spinner; e.g. pp = 37 shows 37 through the
                    // percentage string, while pp = 0 ends up on the spinner via showPercentage.
                    if (actual.isFullyDownloaded(false) || pp == 100) {
                        showDownloaded();
                    } else if (pp < 0 || pp >= 100 || DownloadManagerBase.DownloadUtils.isQueued(actual)) {
                        showSpinner();
                    } else {
                        showPercentage(pp);
                    }
                }
            } else {
                DownloadManagerBase.DownloadUtils.getDownload(content);
            }
        } else {
            hideDownloadStatus();
        }
    }

    /**
     * Default state: spinner and percentage hidden, icon shown with the plain download drawable.
     */
    private void hideDownloadStatus() {
        vQueueSpinner.setVisibility(View.GONE);
        vDownloadPercentage.setVisibility(View.GONE);
        vDownloadIcon.setVisibility(View.VISIBLE);
        vDownloadIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_download));
    }

    /**
     * Queued or indeterminate state: only the spinner is visible.
     */
    private void showSpinner() {
        vQueueSpinner.setVisibility(View.VISIBLE);
        vDownloadPercentage.setVisibility(View.GONE);
        vDownloadIcon.setVisibility(View.GONE);
    }

    private void showPercentage(int value) {
        // Values below 1 give nothing useful to print, so 0 and negatives fall back to the
        // spinner.
        if (value < 1) {
            showSpinner();
            return;
        }
        vQueueSpinner.setVisibility(View.GONE);
        vDownloadIcon.setVisibility(View.GONE);
        vDownloadPercentage.setVisibility(View.VISIBLE);
        vDownloadPercentage.setText(getResources().getString(R.string.percentage, value));
    }

    /**
     * Completed state: the icon is shown with the check drawable instead of the download drawable.
     */
    private void showDownloaded() {
        vQueueSpinner.setVisibility(View.GONE);
        vDownloadPercentage.setVisibility(View.GONE);
        vDownloadIcon.setVisibility(View.VISIBLE);
        vDownloadIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_check_glint));
    }

    /**
     * Card listener that also receives download-button taps; onClick only calls it when the
     * attached listener implements this interface.
     */
    public static interface DownloadClickListener extends BaseCardView.CardActionListener {
        public void onDownloadClick(Content content);
    }

    @Override
    public void onMoreTextAdjusted() {

    }
}
