/*
 * A carousel row auto-plays a video preview of the selected card on the shared player and moves
 * the carousel forward on a timer. When a card is selected, onPreviewSelected stores the card and
 * presenter and calls initiatePlay. initiatePlay either reuses the presenter's session or enqueues
 * a start request answered by playListener, which waits out the item's image delay before
 * startPlayer opens the media on the card's render surface. Player callbacks drive rendering,
 * progress and, on a full stop, the next advance. Auto-scroll is one posted Runnable that advance
 * always cancels before reposting. noAutoScroll is set by a user snap and is cleared only on
 * detach.
 */
package com.alroto.handheld.ui.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.VolleyError;
import com.alroto.android.starzcommon.reporting.googleAnalytics.BaseGoogleAnalytics;
import com.alroto.android.starzcommon.thread.ApiRequest;
import com.alroto.android.starzcommon.thread.PlaybackRequest;
import com.alroto.android.starzcommon.thread.ResponseCallback;
import com.alroto.android.starzcommon.util.AppUtil;
import com.alroto.android.starzcommon.util.ui.BaseItemView;
import com.alroto.android.starzcommon.util.ui.PresenterFactory;
import com.alroto.android.starzcommon.util.ui.RowAdapter;
import com.alroto.android.starzcommon.util.ui.SelectionHandler;
import com.alroto.handheld.BaseActivity;
import com.alroto.handheld.QuickPlayActivity;
import com.alroto.starzplay.android.R;

import app.cards.CardRowPresenter;
import app.cards2.PreviewCardPresenter;
import app.content.CarouselItem;
import app.content.ContentBlock;
import app.content.Content;
import app.content.JsonEntity;
import hd.PlaySession;
import app.imageloading.PreferencesHelper;
import app.network2.RequestQueueManager;
import app.player.BasePlayer;
import app.player.PlayerErrorType;
import app.scroll.ViewHelper;

import java.util.Iterator;

/**
 * Acts both as a listener on the shared player and as the listener of its preview cards, so events
 * from either side reach the same preview state.
 */
public class RowViewPreview extends BaseRowView implements BasePlayer.PlayerListener, PreviewCardView.PreviewListener {
    public RowViewPreview(Context context) {
        super(context);
    }
    /**
     * Host callbacks: isPlayerBusy aborts initiatePlay, canAutoPlay can veto a preview,
     * isUserNavigating stops a selection from starting play, and onPreviewDetached is called from
     * onDetachedFromWindow.
     */
    public interface PreviewRowListener extends BaseCardView.CardActionListener {
        boolean isPlayerBusy();
        void onPreviewDetached(RowViewPreview rowViewPreview);

        boolean canAutoPlay(RowViewPreview rowViewPreview);

        boolean isUserNavigating();
    }

    public RowViewPreview(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RowViewPreview(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public static final String MUTE_STATE = "mute";
    /**
     * Delay in milliseconds before the next card is selected, used when auto-scroll starts or no
     * preview is played.
     */
    private final long AUTO_SCROLL_EVERY = 7000L;
    /**
     * Shorter delay in milliseconds before moving on after a playback error.
     */
    private final long AUTO_SCROLL_PLAY_ERROR = 5000L;

    /**
     * Session last given to the player by startPlayer; it is stopped before a different session
     * starts, and stopSession may close it in place of another session for the same content.
     */
    private PlaySession lastSession;
    private PreviewCardView previewCard;
    private PreviewCardPresenter previewPresenter;
    private boolean mute = true;
    /**
     * Set by a user snap; while true, no path in this class posts an auto-scroll step.
     */
    private boolean noAutoScroll = false;
    /**
     * Session waiting for a delayed start; removeStartPlayTimed closes it unless it is the session
     * to keep.
     */
    private PlaySession startPlayTimedSession;
    /**
     * Time the last start request was enqueued, so onSuccess can subtract the time already spent
     * waiting from the item delay.
     */
    private long seedStartPlay;
    private RowAdapter.ItemSettledListener firstViewAttachListener = new FirstViewAttachListener();
    /**
     * One auto-scroll step. It selects the next card only when the model has items, the adapter is
     * infinite with a recycler view, the context is ready and the tracker reports the app visible.
     * It does not repost itself; the next step is posted again through advance.
     */
    private Runnable stepAutoScroll = new Runnable() {
        @Override
        public void run() {
            CardRowPresenter model = (CardRowPresenter) getModel();
            if (model != null
                    && !model.isEmpty()
                    && carouselAdapter.hasRecyclerView()
                    && carouselAdapter.isInfinite()
                    ) {
                if (!AppUtil.isContextReady(getContext())) {
                    return;
                }
                // The Application must implement TrackerProvider, or this cast throws
                // ClassCastException.
                AppUtil.TrackerProvider trackerProvider = (AppUtil.TrackerProvider)((Activity)getContext()).getApplication();
                if (trackerProvider.getTracker().isVisible) {
                    carouselAdapter.selectNext();
                }
            }
        }
    };
    private Runnable startPlayTimed;
    /**
     * Registered in initiatePlay when a picture-in-picture check succeeds; on the first false
     * value it retries initiatePlay and unregisters itself, so it fires at most once per
     * registration.
     */
    private Observer<Boolean> playWaiter = new Observer<Boolean>() {
        @Override
        public void onChanged(Boolean busy) {
            if (!busy) {
                initiatePlay(false, false);
                BasePlayer.getInstance().playingLiveData.removeObserver(this);

            }
    }};
    /**
     * Callback for the start requests enqueued by initiatePlay.
     */
    private ResponseCallback<PlaySession> playListener = new ResponseCallback<PlaySession>() {
        @Override
        public boolean isValid(boolean finished) {
                // Results are dropped once the row has left the window.
                return isAttachedToWindow();
        }

        @Override
        public void onSuccess(PlaySession ps, ApiRequest.RequestParams params) {
            PreviewCardPresenter match = null;
            // Finds the card whose preview episode is the very Content object of the request; a
            // reference compare, not equals.
            for (int i = 0; i < carouselAdapter.getDataSize(); i++) {
                PreviewCardPresenter pr = (PreviewCardPresenter)carouselAdapter.getItemAt(i);
                if (pr.getPreviewEpisode() == ((PlaybackRequest.PlaybackParams)params).content) {
                    match = pr;
                    break;
                }
            }
            // The session is used only if its card is still the selected one; otherwise it is
            // closed at once so it does not stay open on the server.
            if (match == previewPresenter && match != null) { // still on this presenter
                stopAutoScroll("playListener.onResponseUi playback");
                int delay = 0;
                if (match.item instanceof CarouselItem) {
                    delay = ((CarouselItem) match.item).imageDelay;
                    // A negative item delay falls back to the delay of the item's carousel.
                    if (delay < 0) delay = ((CarouselItem) match.item).carousel.imageDelay;
                } else if (match.item instanceof ContentBlock) {
                    delay = ((ContentBlock) match.item).imageDelay;
                }
                // the preview starts only once the item's delay (in seconds) has passed since the request
                long already = System.currentTimeMillis() - seedStartPlay;
                // Example: with a 3 s delay and a reply after 1200 ms, remaining is 1800 and play
                // is posted for 1800 ms later; with a reply after 4000 ms, remaining is negative
                // and play starts now.
                long remaining = delay * 1000L - already;
                if (remaining <= 0) {
                    startPlayer(true, ps);
                } else {
                    // startPlayTimed cancels any earlier timed start before recording this
                    // session.
                    postDelayed(startPlayTimed(ps), remaining);
                }
            } else {
                // Called with fromLocalSeeds false, so lastSession is closed instead when it has
                // the same content.
                stopSession(ps);
            }
        }

        @Override
        public void onError(VolleyError error, ApiRequest.RequestParams params) {
            // An error counts only for the card still selected, and then moves on after the error
            // delay.
            if (previewPresenter.getPreviewEpisode() == ((PlaybackRequest.PlaybackParams)params).content) {
                if (!noAutoScroll) {
                    advance(AUTO_SCROLL_PLAY_ERROR);
                }
            }
        }
        @Override
        public void onParsed(PlaySession playSession, boolean cancelled, ApiRequest.RequestParams params) {
        }
    };

    /**
     * Entry point used by the delayed Runnable built in startPlayTimed.
     */
    public static void startPlayFromTimer(RowViewPreview rvp, PlaySession session) {
        rvp.playFromTimer(session);
    }

    @Override
    public RowAdapter.ItemSettledListener getAdapterOneTimeListener() {
        return firstViewAttachListener;
    }
    @Override
    public Content getCurrentPlayContent() {
        // Null when no card is selected or it has no session yet.
        PlaySession ps = previewPresenter != null ? previewPresenter.getSession() : null;
        Content c = ps != null ? ps.content : null;
        return c;
    }
    @Override
    public BasePlayer.PlaySession getCurrentPlaySession() {
        return previewPresenter != null ? previewPresenter.getSession() : null;
    }
    @Override
    public boolean isMute() {
        return mute;
    }
    @Override
    public BaseItemView init() {
        View.inflate(getContext(), R.layout.row_home_top, this);
        return super.init();
    }
    @Override
    public void notifyPlayerBufferEnd(Boolean manualPlay, boolean dueToSeek, long position) {

    }

    public void notifyPlayerBufferPercent(int percent) {

    }

    @Override
    public void notifyPlayerBufferStart(Boolean manualPlay, boolean dueToSeek, long position, long duration) {

    }

    public void notifyPlayerBufferTime(long buffered, long duration) {

    }

    @Override
    public void notifyPlayerBusyInOperation(boolean busy, String operation) {

    }

    @Override
    public boolean notifyPlayerErrorRetry(boolean infoOrErr, int wct, String errMess, boolean retryHappening) {
        return false;
    }

    @Override
    public void notifyPlayerMediaOpened(String m, long duration) {

    }

    @Override
    public void notifyPlayerPauseStateChange(boolean isPaused, boolean isLastAdPodSegment, boolean andHideControls) {

    }

    @Override
    public void notifyPlayerPosition(long position, long duration, long totalDuration) {
        if (previewCard != null) previewCard.updateProgress(position, duration);
    }

    @Override
    public void notifyPlayerPreStop(String m, long position, boolean moved, boolean completed, boolean fromError, boolean isAd, boolean still1Min) {

    }

    public void notifyPlayerQualityChange(BasePlayer.PlaybackStats ps) {

    }
    @Override
    public void notifyPlayerRenderStart(String m, boolean isAd) {
        // m is the session id; render events of sessions other than the selected card's are
        // ignored.
        if (previewCard == null || previewPresenter == null || !previewPresenter.matchesSessionId(m)) {
            return;
        }
        {
            previewCard.reflectVolumeAttenuation(false);
            previewCard.renderingNow();
        }
    }

    @Override
    public void notifyPlayerSeekDone(float pc) {

    }
    @Override
    public void notifyPlayerShouldStartRender(String m, long preloadMillis) {
        if (previewCard != null && previewPresenter != null && previewPresenter.matchesSessionId(m)) {
            // Auto-scroll is cancelled so the carousel does not move away while the preview is
            // about to render.
            stopAutoScroll("notifyPlayerShouldStartRender");
            previewCard.prepareForAutoPreview(preloadMillis);
        }
    }

    public void notifyPlayerSignificantInfo(String info) {

    }

    @Override
    public void notifyPlayerStart(String m) { // Started playing
        PlaySession ps = previewPresenter != null ? previewPresenter.getSession() : null;
        if (ps != null) {
            // Reports a playback start for the content of the selected card's session.
            BaseGoogleAnalytics.getInstance().sendVideoPlaybackEvent(ps.content, false, false, true, false, null);
        }
    }
    @Override
    public void notifyPlayerStop(String m, long stoppedAt, boolean connectionLost, boolean stopEntireMedia, boolean manualPlay, boolean justStopping, boolean isAd) {
        // A plain stop does nothing here. Only a real stop of this row's session cleans up the
        // card, and only a stop of the entire media with a resumed fragment advances at once.
        if (!justStopping) {
            // Stops of other sessions are ignored; with no selected card the cleanup still runs.
            if (previewPresenter != null && !previewPresenter.matchesSessionId(m)) {
                return;
            }
            if (previewCard != null) {
                previewCard.stopAutoPreview(false, true); // clean in any case
            }

            Fragment fragment = AppUtil.findFragmentForView(this);
            PlaySession ps = previewPresenter != null ? previewPresenter.getSession() : null;
            // Moves on at once only when the whole media stopped, the hosting fragment is resumed
            // and the user has not snapped.
            if (fragment != null && fragment.isResumed() && !justStopping && stopEntireMedia && !noAutoScroll) {
                if (previewPresenter != null) {
                    previewPresenter.matchesSessionId(m);
                }
                // The session passed here may be null when no card is selected.
                BaseGoogleAnalytics.getInstance().sendVideoCompleteEvent(ps, null);
                advance(); // advance now
            }
        }
    }

    @Override
    public void notifyPlayerUnexpectedDolby(int dolbyMode) {

    }

    @Override
    public void notifyPlayerVolumeAttenuation(float attn, boolean ducked) {

    }

    @Override
    public void onAdapterDetached() {
        stopAutoScroll("onAdapterDetached");
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    @Override
    public void onCardClick(JsonEntity entity, PresenterFactory p, int position) {
        PreviewRowListener listener = (PreviewRowListener) getListener();
        if (listener != null) {
            // For the previewing card the preview is stopped and this row is removed from the
            // player before the host handles the click, so later player events no longer reach
            // this row.
            if (p == previewPresenter) {
                if (previewCard != null) {
                    previewCard.stopAutoPreview(true, true);
                }
                BasePlayer.getInstance().removeListener(this);
                listener.onCardClick(entity, p, position);
            } else {
                listener.onCardClick(entity, p, position);
            }
        }
    }

    @Override
    public boolean onCardPlay(JsonEntity entity, PresenterFactory presenter) {
        return BaseCardView.helperCardPlay(entity, presenter, (BaseActivity) getContext(), TAG);
    }

    @Override
    public boolean onCardSelect(JsonEntity entity, PresenterFactory presenter) {
        return BaseCardView.helperCardSelect(entity, presenter, (BaseActivity) getContext(), TAG);
    }
    @Override
    public void onDetachedFromWindow() {
        // A null argument closes any session waiting for a delayed start.
        removeStartPlayTimed(null);
        if (playWaiter != null) {
            // Removing the observer keeps a later not-busy value from calling initiatePlay on a
            // detached row.
            BasePlayer.getInstance().playingLiveData.removeObserver(playWaiter);
        }
        stopAutoScroll("onDetachedFromWindow noAutoScroll?"+noAutoScroll);
        // Cleared so a reattached row auto-scrolls again.
        noAutoScroll = false;
        BasePlayer.getInstance().removeListener(this);
        BasePlayer.getInstance().detachListener(this);
        BasePlayer.getInstance().clearListener(this);
        PreviewRowListener listener = (PreviewRowListener) getListener();
        if (listener != null) {
            // The host is told after all player listeners are removed.
            listener.onPreviewDetached(this);
        }
        super.onDetachedFromWindow();
    }
    @Override
    public void onPreviewExpandClicked(PreviewCardView previewCardView, PreviewCardPresenter presenter) {
        if (previewCard != null) {
            previewCard.stopAutoPreview(true, false);
        }
        stopAutoScroll("onPlayPreviewExpandClicked");
        Fragment fragment = AppUtil.findFragmentForView(this);
        // Assumes the row sits inside a fragment; the selected session goes to QuickPlayActivity
        // as an extra, with a request code from ViewHelper.toCodeOffset.
        fragment.startActivityForResult(
                new Intent(fragment.getContext(), QuickPlayActivity.class).putExtra("QuickPlayActivity-session", presenter.getSession()),
                ViewHelper.toCodeOffset(11));
    }
    @Override
    public void onPreviewMetadataClicked(JsonEntity entity, PreviewCardPresenter presenter, int position) {
        if (previewCard != null) {
            previewCard.stopAutoPreview(false, true); // stop in case there was a playing content
        }
        PreviewRowListener listener = (PreviewRowListener) getListener();
        if (listener != null) {
            listener.onCardClick(entity, presenter, position);
        }
    }
    @Override
    public void onPreviewSelected(PreviewCardView previewCard, PreviewCardPresenter presenter) {
        Fragment fragment = AppUtil.findFragmentForView(this);
        PreviewRowListener listener = (PreviewRowListener) getListener();
        // Read before the fields change, so a selection arriving during a snap animation is stored
        // but not played.
        boolean wasInMiddleOfSnapAnimation = listener != null && listener.isUserNavigating();
        // The selection is always recorded, so resume can start it later even when play is skipped
        // now.
        this.previewCard = previewCard;
        this.previewPresenter = presenter;
        if (fragment != null && fragment.isResumed() && !wasInMiddleOfSnapAnimation) {
            initiatePlay(false, false);
        }
    }
    @Override
    public void onPreviewUnselected(PreviewCardView previewCard, PreviewCardPresenter presenter) {
    }

    @Override
    public void onUserSnapSelection() {
        stopAutoScroll("onUserSnapSelection");
        // From here until detach, no path in this class auto-scrolls.
        noAutoScroll = true;
    }
    /**
     * Acts only while the fragment is resumed and a card is selected; it stops scrolling and the
     * preview.
     */
    public void pause() {
        Fragment fragment = AppUtil.findFragmentForView(this);
        if (fragment != null && fragment.isResumed()) {
            if (previewCard != null && previewPresenter != null) {
                stopAutoScroll("pause");
                previewCard.stopAutoPreview(true, false);
            }
        }
    }

    @Override
    public void prepareSnapHelper(RecyclerView recycler, SelectionHandler handler) {
        new PagerSnapHelper(handler, TAG).attachToRecyclerView(recycler);
    }
    /**
     * Restarts the preview with fromResume, so the saved position can be used, and startRender, so
     * the card shows its render surface at once.
     */
    public void resume() {
        Fragment fragment = AppUtil.findFragmentForView(this);
        if (fragment != null && fragment.isResumed()) {
            if (previewCard != null && previewPresenter != null) {
                initiatePlay(true, true);
            }
        }
    }
    @Override
    public void setMute(boolean mute) {
        this.mute = mute;
    }
    @Override
    public void showPlayerError(PlayerErrorType err, boolean fromPlayMethod) {
        // Any player error moves on after the error delay unless the user has snapped.
        if (!noAutoScroll) {
            advance(AUTO_SCROLL_PLAY_ERROR);
        }
    }
    public void startAutoScroll(String reason) {
        // Cancels first so repeated starts never stack two steps.
        stopAutoScroll("startAutoScroll[" + reason + "] noAutoScroll?" + noAutoScroll); // cancel previous if any
        CardRowPresenter model = (CardRowPresenter) getModel();
        // Unlike the step itself, starting also requires a horizontal model.
        if (!noAutoScroll && model != null
                && !model.isEmpty()
                && model.horizontal
                && carouselAdapter.hasRecyclerView()
                && carouselAdapter.isInfinite()
                ) {
            if (!AppUtil.isContextReady(getContext())) {
                return;
            }
            advance(AUTO_SCROLL_EVERY); // use advance so cancels any pre-existent
        }
    }

    public void advance() {
        advance(0L);
    }
    /**
     * Any pending step is removed first; a delay of zero or less runs the step right away, so
     * advance() selects the next card now.
     */
    private void advance(long postDelay) {
        removeCallbacks(stepAutoScroll);
        if (postDelay > 0) {
            postDelayed(stepAutoScroll, postDelay);
        } else {
            stepAutoScroll.run();
        }
    }
    public void stopAutoScroll(String reason) {
        removeCallbacks(stepAutoScroll);
    }
    public boolean stopSession(PlaySession ps) {
        return stopSession(ps, false);
    }
    /**
     * Unless fromLocalSeeds, a different session object with the same content as lastSession is
     * swapped for lastSession. Example: a fresh session for content C while lastSession also plays
     * C closes lastSession. Null or already stopped sessions are not sent, and false is returned.
     */
    public boolean stopSession(PlaySession ps, boolean fromLocalSeeds) {
        boolean stopped = false;
        if (!fromLocalSeeds && ps != null && lastSession != null && ps != lastSession && ps.content == lastSession.content) {
            ps = lastSession;
        }
        if (ps != null && !ps.isStopped) {
            // Close request with no callback; the return value only reports whether it was
            // enqueued.
            PlaybackRequest closeReq = new PlaybackRequest(getContext(), ((ResponseCallback<PlaySession>) null), PlaybackRequest.PlaybackParams.forSession(ps));
            stopped = RequestQueueManager.instance.enqueue(closeReq);
        }
        return stopped;
    }

    @Override
    public void update(PresenterFactory presenter) {
        super.update(presenter);
        // With one item or none, the position indicator is hidden.
        if (positionIndicator != null && carouselAdapter.getDataSize() <= 1) {
            positionIndicator.container.setVisibility(View.GONE);
        }
    }

    /**
     * Decides whether the selected card plays a preview or the carousel moves on. previewPresenter
     * must be set before this runs.
     */
    private void initiatePlay(boolean fromResume, boolean startRender) {
        // Cancels a pending timed start, keeping it alive only if it is the selected card's own
        // session.
        removeStartPlayTimed(previewPresenter == null ? null : previewPresenter.getSession());
        stopAutoScroll("initiatePlay");
        PreviewRowListener listener = (PreviewRowListener) getListener();
        // While the host's player is busy, nothing plays and no auto-scroll is posted.
        if (listener != null && listener.isPlayerBusy()) {
            return;
        }
        // Play needs the browsing autoplay setting (default true) and the item's own autoPlay
        // flag; items that are neither ContentBlock nor CarouselItem never auto-play.
        if (PreferencesHelper.getBoolean2(getContext(), "com.alroto.mobile.settings.autoplay.browsing", true) && (previewPresenter.item instanceof ContentBlock ? ((ContentBlock) previewPresenter.item).autoPlay : previewPresenter.item instanceof CarouselItem ? ((CarouselItem) previewPresenter.item).autoPlay : false)) {
            if (listener == null || listener.canAutoPlay(this)) {
                boolean pipM = BasePlayer.getInstance().isPipActive(true);
                // In picture-in-picture the attempt is deferred to playWaiter, bound to the
                // fragment's lifecycle.
                if (pipM) {
                    // retry once the player is no longer busy
                    Fragment fragment = AppUtil.findFragmentForView(this);
                    if (fragment != null) {
                        BasePlayer.getInstance().playingLiveData.observe(fragment, playWaiter);
                    }
                    return;
                }
                if (startRender) {
                    previewCard.prepareForAutoPreview(0);
                    previewCard.renderingNow();
                }
                PlaySession ps = previewPresenter.getSession();
                // A stored session is reused only if its URL can be refreshed.
                boolean goodPS = isGoodSession(ps);
                if (goodPS) {
                    startPlayer(fromResume, ps);
                } else {
                    Content autoContent = previewPresenter.getPreviewEpisode();
                    if (autoContent != null) {
                        previewCard.stopAutoPreview(false, true); // stop existing & show image until new arrives
                        // Skips a second start request for content whose start request is still
                        // pending.
                        if (!isAlreadyOngoing(autoContent)) {
                            seedStartPlay = System.currentTimeMillis();
                            PlaybackRequest playTask = new PlaybackRequest(getContext()
                                    , playListener, PlaybackRequest.PlaybackParams.forContent(autoContent, null));
                            RequestQueueManager.instance.enqueue(playTask);
                        }
                    } else {
                        // No preview episode: the card keeps its image and the carousel moves on
                        // after the usual delay.
                        previewCard.stopAutoPreview(false, true);
                        if (!noAutoScroll) {
                            advance(AUTO_SCROLL_EVERY);
                        }
                        BasePlayer.getInstance().detachListener(this);
                    }
                }
                return;
            }
        }
        // Reached when autoplay is off or vetoed by the host.
        if (!noAutoScroll) {
            advance(AUTO_SCROLL_EVERY);
        }
        BasePlayer.getInstance().detachListener(this);
    }

    /**
     * Scans queued requests and casts each to PlaybackRequest; the first start request for this
     * content from playListener decides, true while it is unfinished.
     */
    private boolean isAlreadyOngoing(Content item) {
        Iterator<?> iterator = RequestQueueManager.instance.collectTypedRequests().iterator();
        while (iterator.hasNext()) {
            PlaybackRequest rTyped = (PlaybackRequest) iterator.next();
            PlaybackRequest.PlaybackParams Tparams = (PlaybackRequest.PlaybackParams) rTyped.params;
            if (Tparams.action == PlaybackRequest.PlaybackAction.Start
                    && Tparams.content == item
                    && rTyped.callback == playListener) {
                return !rTyped.finished;
            }
        }
        return false;
    }
    private boolean isGoodSession(PlaySession ps) {
        if (ps == null) {
            return false;
        }
        if (!ps.canRefreshUrl()) {
            return false;
        }
        return true;
    }
    private void playFromTimer(PlaySession session) {
         this.startPlayTimedSession = session;
         startPlayer(true, session);
    }
    /**
     * ps is the session to keep; with null, any waiting session is closed.
     */
    private void removeStartPlayTimed(PlaySession ps) {
        if (startPlayTimed != null) {
            removeCallbacks(startPlayTimed);
            if (startPlayTimedSession != null) {// clean up immediately
                if (ps == null || ps != startPlayTimedSession) {
                    stopSession(startPlayTimedSession, true);
                }
            }
        }
    }
    /**
     * Stores the Runnable so removeStartPlayTimed can cancel it later.
     */
    private Runnable startPlayTimed(PlaySession session) {
        removeStartPlayTimed(session);
        startPlayTimedSession = session;
        // delay playBack
        return startPlayTimed = () -> startPlayFromTimer(this, session);
    }
    private void startPlayer(boolean canFetchSession, PlaySession session) {
        // A still-open previous session is closed unless it is the one about to play.
        if (lastSession != null && !lastSession.isStopped) {
            if (session == null || session != lastSession) {
                stopSession(lastSession);
            }
        }
        {
            // Without a session the selected card's session is used.
            if (session == null && previewPresenter != null) {
                session = previewPresenter.getSession();
            }
        }
        lastSession = session;
        if (previewCard != null && lastSession != null) {
            BasePlayer.getInstance().setSurfaceView(previewCard.getPlayRender(), this, true, false);
            // When canFetchSession is true, play resumes at playbackPosition × 1000 if
            // playbackPosition is below durationMillis − 5, otherwise at 0; example:
            // playbackPosition 42 gives 42000. Without it, play starts at 0.
            BasePlayer.getInstance().openMedia(lastSession.getMediaUrl(), lastSession.buildTokenUrl(), null
                    , canFetchSession
                            ? (lastSession.playbackPosition < (lastSession.content.durationMillis - 5) ? lastSession.playbackPosition * 1000L : 0)
                            : 0, true, true);
        }
    }
}
