/*
 * Renders a card for one downloaded item and keeps its status area in step with download events.
 * Binding through update registers the card with DownloadManagerBase.instance, sets the duration
 * or episode label, and sends the item through onDownloadProgress, which shows at most one of the
 * play icon, the progress container or an alert via showView. Progress and play-progress callbacks
 * act only when the reported item is the bound one by reference. A non-null cachedFlag on the
 * model is treated as edit mode: it empties the status area, hides the series button and slides
 * the edit strip in through toggleEditAnimation. Listeners are added again on attach and removed
 * on detach.
 */
package com.alroto.handheld.ui.view;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.cards2.DownloadCardPresenter;
import androidx.core.content.ContextCompat;
import app.content.Content;
import app.content.DownloadItem;
import app.download.DownloadManagerBase;

import com.alroto.android.starzcommon.util.AppUtil;
import com.alroto.android.starzcommon.util.ui.BaseItemView;
import com.alroto.android.starzcommon.util.ui.PresenterFactory;
import com.alroto.handheld.util.HandheldUiUtils;
import com.alroto.starzplay.android.R;

public class DownloadCardView extends BaseCardView implements DownloadManagerBase.ProgressListener, DownloadManagerBase.PlayProgressListener {

    private View downloadContainer;
    private TextView downloadProgress;
    private View play;
    private View alertContainer;
    private TextView alertText;
    private TextView memAlloc;
    private TextView duration;
    /**
     * Edit-mode strip whose width and end margin are driven directly by toggleEditAnimation.
     */
    private RelativeLayout editMode;
    /**
     * Series button, visible only for items with children outside edit mode; its clicks go through
     * onClick.
     */
    private Button view;
    private ImageView warningImage;
    private TextView expiration;

    public DownloadCardView(Context context) {
        super(context);
    }

    public DownloadCardView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DownloadCardView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * In edit mode every status view is hidden; otherwise the status is recomputed from the bound
     * item as though a progress event had arrived.
     */
    private void adjustStatusEditMode() {
        if (model.cachedFlag != null) {
            showView(null);
        } else {
            onDownloadProgress(((DownloadCardPresenter) model).item);
        }
    }

    /**
     * INVISIBLE rather than GONE keeps the button's space in the layout, so the card does not
     * reflow when it toggles.
     */
    private void adjustViewButton() {
        if (((DownloadCardPresenter) model).item.children.size() > 0 && ((DownloadCardPresenter) model).cachedFlag == null) {
            view.setVisibility(VISIBLE);
        } else {
            view.setVisibility(INVISIBLE);
        }
    }

    /**
     * An expired item gets no expiry warning here; for a live item, the item's own expiry takes
     * precedence over its children's.
     */
    private void checkExpiration(DownloadCardPresenter holder) {
        if (holder.item.isExpired()) {
            warningImage.setVisibility(View.GONE);
            expiration.setVisibility(View.GONE);
        } else {
            DownloadItem series = holder.item;
            if (DownloadCardPresenter.isExpiringSoon(series)) {
                warningImage.setVisibility(View.VISIBLE);
                expiration.setVisibility(View.VISIBLE);
                expiration.setText(DownloadCardPresenter.getExpiryText(getResources(), series, false));
            } else {
                // Tracks expiring children without a full count: the first one is remembered and
                // any later one sets moreThanOne. With episodes A, B and C where only B expires,
                // the card shows B's expiry text; if B and C both expire, it shows the generic
                // episodes_expiring string.
                DownloadItem expiringEpisode = null;
                boolean moreThanOne = false;
                for (DownloadItem episode : series.children) {
                    if (DownloadCardPresenter.isExpiringSoon(episode)) {
                        if (expiringEpisode == null) {
                            expiringEpisode = episode;
                        } else {
                            moreThanOne = true;
                        }
                    }
                }
                if (expiringEpisode != null && !moreThanOne) {
                    warningImage.setVisibility(View.VISIBLE);
                    expiration.setVisibility(View.VISIBLE);
                    expiration.setText(DownloadCardPresenter.getExpiryText(getResources(), expiringEpisode, false));
                } else if (moreThanOne) {
                    warningImage.setVisibility(View.VISIBLE);
                    expiration.setVisibility(View.VISIBLE);
                    expiration.setText(getResources().getString(R.string.episodes_expiring));
                } else {
                    warningImage.setVisibility(View.GONE);
                    expiration.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Does nothing in edit mode. A deferred item gets the not-enough-space alert, which replaces
     * whatever adjustStatusEditMode has just shown.
     */
    private void checkForOutOfSpaceStatus() {
        if (model instanceof DownloadCardPresenter && model.cachedFlag == null) {
            Content childContent = ((DownloadCardPresenter) model).item.loadContent(true);
            if (childContent != null) {
                DownloadManagerBase.instance.addListener(this, childContent);
            }
            if (((DownloadCardPresenter) model).item.deferDownload) {
                showAlertText(getContext().getString(R.string.not_enough_space));
            }
        }
    }

    /**
     * showView hides the play icon and progress container first, so only the alert remains
     * visible.
     */
    private void showAlertText(String text) {
        alertText.setText(text);
        showView(alertContainer);
    }

    /**
     * Inflates the layout returned by layoutId into this view, binds the child views and routes
     * series-button clicks to onClick; the card image is clipped to the shared card outline once
     * base initialization has run.
     */
    @Override
    public BaseItemView init() {
        inflate(getContext(), layoutId(), this);
        downloadContainer = findViewById(R.id.download_progress_container);
        downloadProgress = findViewById(R.id.download_progress);
        play = findViewById(R.id.play_icon);
        alertContainer = findViewById(R.id.alert_container);
        alertText = findViewById(R.id.alert_text);
        memAlloc = findViewById(R.id.memory_allocation);
        duration = findViewById(R.id.duration);
        editMode = findViewById(R.id.edit_mode);
        view = findViewById(R.id.view_series);
        view.setOnClickListener(this);
        warningImage = findViewById(R.id.warning_image);
        expiration = findViewById(R.id.expiration);
        BaseItemView base = super.init();
        imageBoundaries.setOutlineProvider(HandheldUiUtils.cardImageOutline);
        imageBoundaries.setClipToOutline(true);
        return base;
    }

    /**
     * Overridden by DownloadCardViewEpisode; every id looked up in init must exist in whichever
     * layout this returns.
     */
    public int layoutId() {
        return R.layout.card_view_download;
    }

    /**
     * Reports whether this view is currently attached, as checked by AppUtil.isViewAttached.
     */
    @Override
    public boolean isSafe() {
        return AppUtil.isViewAttached(this);
    }

    /**
     * Applies the edit-strip state without animation, so attaching never plays the slide, then
     * re-registers for the download events that onDetachedFromWindow dropped. Nothing is
     * registered before a model is bound or while in edit mode.
     */
    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        adjustState(false);
        DownloadItem item = model != null ? ((DownloadCardPresenter) model).item : null;
        if (item != null && model.cachedFlag == null) {
            DownloadManagerBase.instance.addListener(this, item.loadContent(true));
        }
    }

    /**
     * Cards with child episodes outside edit mode pass the presenter to a DownloadClickListener
     * instead of using the default card click. Every other case, including a listener of another
     * type, falls back to the base handling.
     */
    @Override
    public void onClick(View v) {
        BaseItemView.Listener listener = getListener();
        if (listener instanceof DownloadClickListener) {
            DownloadClickListener dcl = (DownloadClickListener) listener;
            if (((DownloadCardPresenter) model).item.children.size() > 0 && model.cachedFlag == null) {
                dcl.onDownloadClick((DownloadCardPresenter) model);
            } else {
                super.onClick(v);
            }
        } else {
            super.onClick(v);
        }
    }

    /**
     * Unregistering here stops the manager from calling back into a detached view.
     */
    @Override
    public void onDetachedFromWindow() {
        DownloadManagerBase.instance.removeListener(this);
        super.onDetachedFromWindow();
    }

    /**
     * Reference comparison: only callbacks for the exact DownloadItem instance bound to this card
     * trigger a refresh.
     */
    @Override
    public void onDownloadPlayProgress(DownloadItem download) {
        if (model instanceof DownloadCardPresenter && ((DownloadCardPresenter) model).item == download) {
            refresh();
        }
    }

    /**
     * Chooses the status view only for childless items outside edit mode; the expiry warning and
     * size label are updated whenever the item matches.
     */
    @Override
    public void onDownloadProgress(DownloadItem download) {
        if (model instanceof DownloadCardPresenter && ((DownloadCardPresenter) model).item == download && download != null) {
            if (model.cachedFlag == null) {
                if (((DownloadCardPresenter) model).item.children.isEmpty()) {
                    // Not queued, expired or deferred: expired takes priority over deferred, then
                    // a queued state shows the spinner, and anything else shows the play icon.
                    if ((!download.queued || download.isExpired() || download.deferDownload) == true) {
                        if (download.isExpired()) {
                            showAlertText(getContext().getString(R.string.expired));
                        } else if (download.deferDownload) {
                            showAlertText(getContext().getString(R.string.not_enough_space));
                        } else if (DownloadManagerBase.DownloadUtils.isQueued(download)) {
                            showDownloadProgress(0);
                        } else {
                            showView(play);
                        }
                    } else {
                        // Queued path: p = 42 shows "42 %". Fully downloaded or exactly 100 shows
                        // play. A negative value, a value over 100 or an item still waiting in the
                        // queue shows the spinner, because showDownloadProgress(0) falls below 1.
                        int p = download.progressPercent;
                        if (download.isFullyDownloaded(false) || p == 100) {
                            showView(play);
                        } else if (p < 0 || p >= 100 || DownloadManagerBase.DownloadUtils.isQueued(download)) {
                            showDownloadProgress(0);
                        } else {
                            showDownloadProgress(p);
                        }
                    }
                } else {
                    // Series cards show no per-item status.
                    showView(null);
                }
            }
            checkExpiration((DownloadCardPresenter) model);
            // The size is shown in megabytes; for example, 350 becomes "350MB".
            memAlloc.setText(String.format("%dMB", download.totalSizeMb()));
        }
    }

    /**
     * Order matters: adjustStatusEditMode sets the status first so that checkForOutOfSpaceStatus
     * can then override it with the out-of-space alert.
     */
    @Override
    public void refresh() {
        super.refresh();
        adjustStatusEditMode();
        adjustViewButton();
        checkForOutOfSpaceStatus();
    }

    /**
     * Without animation, the strip snaps to full size (50dp wide, -16dp end margin) and only its
     * visibility reflects edit mode. With animation, width and margin run from full to zero when
     * leaving edit mode, or from zero to full when entering it.
     */
    public void toggleEditAnimation(boolean doAnimation) {
        final int animWidth = AppUtil.dpToPx(50, getResources());
        final int animMargin = AppUtil.dpToPx(-16, getResources());

        if (!doAnimation) {
            boolean inEditMode = model.cachedFlag != null;

            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) editMode.getLayoutParams();
            params.setMarginEnd(animMargin);
            params.width = animWidth;
            editMode.setLayoutParams(params);
            editMode.setVisibility(inEditMode ? VISIBLE : GONE);
        } else {

            int start = animWidth;
            int end = 0;
            int startMargin = animMargin;
            int endMargin = 0;
            // Entering edit mode reverses both ranges and collapses the strip to width 0 before
            // making it visible, so it grows from nothing.
            if (model.cachedFlag != null) {
                int tmp = start;
                start = end;
                end = tmp;
                tmp = startMargin;
                startMargin = endMargin;
                endMargin = tmp;

                editMode.getLayoutParams().width = 0;
                editMode.requestLayout();

                editMode.setVisibility(VISIBLE);
            }

            ValueAnimator va = ValueAnimator.ofInt(start, end);
            // A final copy is needed because end is reassigned by the swap above and the listener
            // captures it.
            final int endWidth = end;
            // The duration in milliseconds equals the pixel width, so at density 3 the width
            // animation lasts 150 ms and the margin animation 48 ms.
            int mDuration = animWidth; //in millisecond
            va.setDuration(mDuration);
            va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                public void onAnimationUpdate(ValueAnimator animation) {
                    Integer value = (Integer) animation.getAnimatedValue();
                    editMode.getLayoutParams().width = value.intValue();
                    editMode.requestLayout();
                }
            });
            va.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animator) {

                }

                @Override
                public void onAnimationEnd(Animator animator) {
                    // Only the collapsing direction hides the strip once it reaches zero width.
                    if (endWidth == 0) {
                        editMode.setVisibility(GONE);
                    }
                }

                @Override
                public void onAnimationCancel(Animator animator) {

                }

                @Override
                public void onAnimationRepeat(Animator animator) {

                }
            });

            // Animates the end margin between -16dp and 0 alongside the width.
            ValueAnimator vaM = ValueAnimator.ofInt(startMargin, endMargin);
            int mDurationM = Math.abs(animMargin); //in millisecond
            vaM.setDuration(mDurationM);
            vaM.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                public void onAnimationUpdate(ValueAnimator animation) {
                    Integer value = (Integer) animation.getAnimatedValue();
                    RelativeLayout.LayoutParams par = (RelativeLayout.LayoutParams) editMode.getLayoutParams();
                    par.setMarginEnd(value);
                    editMode.setLayoutParams(par);
                    editMode.requestLayout();
                }
            });

            // Both animators run together with a linear interpolator.
            AnimatorSet animatorSet = new AnimatorSet();
            animatorSet.playTogether(va, vaM);
            animatorSet.setInterpolator(new IdentityInterpolator());
            animatorSet.start();

        }

    }

    /**
     * Animated entry point for switching edit mode; the private overload applies the strip, series
     * button, status and base refresh in that order.
     */
    public void adjustState() {
        adjustState(true);
    }

    private void adjustState(boolean animate) {
        toggleEditAnimation(animate);
        adjustViewButton();
        adjustStatusEditMode();
        super.refresh();
    }

    /**
     * Registers for the item's content, labels childless items with a duration and series with an
     * episode count, then renders the status and edit state without animation.
     */
    @Override
    public void update(PresenterFactory holder) {
        super.update(holder);
        DownloadCardPresenter dHolder = (DownloadCardPresenter) holder;
        DownloadManagerBase.instance.addListener(this, ((DownloadCardPresenter) model).item.loadContent(true));

        // The quantity string picks the plural form from the same number it inserts.
        if (((DownloadCardPresenter) model).item.children.size() == 0) {
            int mins = (int) (((DownloadCardPresenter) model).item.loadContent(true).durationMillis / 60);
            duration.setText(getResources().getQuantityString(R.plurals.count_min, mins, mins));
        } else {
            int episodes = ((DownloadCardPresenter) model).item.children.size();
            duration.setText(getResources().getQuantityString(R.plurals.count_episodes, episodes, episodes));
        }
        onDownloadProgress(dHolder.item);
        adjustState(false);
    }

    /**
     * Hides all three status views and then shows the given one; null leaves the area empty.
     */
    private void showView(View view) {
        play.setVisibility(GONE);
        downloadContainer.setVisibility(GONE);
        alertContainer.setVisibility(GONE);
        if (view != null) {
            view.setVisibility(VISIBLE);
        }
    }

    /**
     * Progress below 1, including the 0 passed for queued or unknown states, shows the
     * indeterminate spinner instead of a percentage.
     */
    private void showDownloadProgress(int progress) {
        if (progress < 1) {
            toggleSpinner(true);
        } else {
            toggleSpinner(false);
            downloadProgress.setText(progress + " %");
        }
        showView(downloadContainer);
    }

    /**
     * The spinner and the percentage text are mutually exclusive, and the spinner is tinted with
     * R.color.c01 on every call.
     */
    private void toggleSpinner(boolean show) {
        findViewById(R.id.queue_spinner).setVisibility(show ? VISIBLE : GONE);
        ((ProgressBar) findViewById(R.id.queue_spinner)).getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(getContext(), R.color.c01), PorterDuff.Mode.SRC_IN);
        downloadProgress.setVisibility(show ? GONE : VISIBLE);
    }

    /**
     * Implemented by hosts that handle a click on a series card.
     */
    public interface DownloadClickListener extends BaseItemView.Listener {

        public abstract void onDownloadClick(DownloadCardPresenter holder);
    }

}
