package com.alroto.handheld.ui;

import android.app.Activity;
import android.app.PictureInPictureParams;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Rational;
import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Observer;

import com.google.android.exoplayer2.ui.AspectRatioFrameLayout;
import com.alroto.android.starzcommon.IntegrationActivity;
import com.alroto.android.starzcommon.operationhelper.OperationPlayback;
import com.alroto.android.starzcommon.operationhelper.OperationViewModel;
import com.alroto.android.starzcommon.operationhelper.PlayListOperation;
import com.alroto.android.starzcommon.util.AppUtil;
import com.alroto.handheld.AVideoPlayer;
import com.alroto.handheld.ui.view.PlayerToolbar;
import com.alroto.handheld.util.HandheldUiUtils;
import com.alroto.starzplay.android.R;

import app.content.Content;
import app.content.DownloadItem;
import app.dialogs.ClickDispatcher;
import app.dispatch.TaskRunnable;
import app.download.DownloadManagerBase;
import app.imageloading.PausableExecutor;
import app.player.BasePlayer;
import app.player.MediaSessionManager;
import app.player.PlayerErrorType;
import app.network2.RequestQueueManager;
import app.network2.WorkerTask;
import com.alroto.android.starzcommon.thread.PlaybackRequest;
import com.alroto.android.starzcommon.thread.PlaybackSessionUpdateRepeat;
import com.alroto.android.starzcommon.thread.ResponseCallback;
import hd.PlaySession;

import java.util.Collections;
import java.util.Timer;

/**
 * The player screen that AVideoPlayer adds once its playback operation has succeeded, or at once
 * for a fully downloaded item. It binds its SurfaceView to the shared BasePlayer, opens the
 * session's media and shows the on-screen controls over it.
 * <p>
 * The arguments are the activity's launch extras ("com.alroto.amznfiretv.fragment.VideoPlayer.*").
 * A streamed title plays the session of the activity's OperationPlayback; a downloaded one plays
 * the download item's local copy with its offline keys.
 */
public class VideoPlayer extends Fragment implements BasePlayer.PlayerListener, MediaSessionManager.SessionControls,
        BasePlayer.PipCapable, BasePlayer.PipStopListener, PlayerToolbar.ToolbarListener,
        PausableExecutor.PausableExecutorProvider {

    public static final String ARG_CONTENT = "com.alroto.amznfiretv.fragment.VideoPlayer.content";
    public static final String ARG_OPENER = "com.alroto.amznfiretv.fragment.VideoPlayer.opener";
    public static final String ARG_IS_CAST = "com.alroto.amznfiretv.fragment.VideoPlayer.isCast";
    public static final String ARG_ROLL = "com.alroto.amznfiretv.fragment.VideoPlayer.opener.roll";
    public static final String ARG_ROLL_COUNT = "com.alroto.amznfiretv.fragment.VideoPlayer.opener.roll.count";
    public static final String ARG_DOWNLOADED = "com.alroto.amznfiretv.fragment.VideoPlayer.downloaded";
    public static final String ARG_FORCE_RESTART = "com.alroto.amznfiretv.fragment.VideoPlayer.forceRestart";
    public static final String ARG_LINK = "IntegrationActivity.link";

    /** The controls hide this long after they were last shown or used. */
    public static final long CONTROLS_TIMEOUT_MS = 4000L;
    /** The rating notice stays this long after the first frame. */
    public static final long RATING_TIMEOUT_MS = 5000L;
    /** Pause before the next item of an auto-roll starts. */
    public static final long ROLL_DELAY_MS = 1000L;
    /** Step of the rewind and forward buttons. */
    public static final long SKIP_STEP_MS = 10000L;

    public final String logTag = AppUtil.describeObject(this);
    public final PausableExecutor executor = new PausableExecutor(this);

    public final VideoPlayerTask hideControlsTask = new VideoPlayerTask(this, 0);
    public final VideoPlayerTask rollTask = new VideoPlayerTask(this, 1);
    /** Hides the rating notice (any TaskRunnable kind above 15 does so for a VideoPlayer). */
    public final TaskRunnable hideRatingsTask = new TaskRunnable(16, this);

    public Content content;
    public BasePlayer.PlaySession session;
    /** The play session's progress updates, every keep-alive period while it plays. */
    public PlaybackSessionUpdateRepeat updates;
    public boolean autoRoll;
    public int autoRollCount;
    public boolean forceRestart;

    public AspectRatioFrameLayout surfaceFrame;
    public SurfaceView surfaceView;
    public ProgressBar busyView;
    public View controlsView;
    public TextView titleText;
    public TextView ratingText;
    public TextView errorText;
    public ImageButton playPauseButton;
    public SeekBar seekBar;
    public TextView positionText;
    public TextView durationText;

    /** True from creation until the first frame is rendered. */
    public boolean waitingForFirstRender = true;
    /** True while the player reports itself paused. */
    public boolean paused = false;
    /** True once playback has stopped for good (completed, failed or closed). */
    public boolean stopped = false;
    /** True while the next item of an auto-roll is queued. */
    public boolean rollPending = false;
    /** True while the user drags the seek bar, so position reports do not move it. */
    public boolean userSeeking = false;
    public long durationMs = 0L;

    ///////////////////////////////// STATIC ENTRY POINTS (dispatchers)

    /**
     * Click handler of every on-screen control (ClickDispatcher kind 9). A tap on the picture
     * toggles the controls; every other control also keeps them up for another timeout.
     */
    public static void handleControlClick(VideoPlayer player, View view) {
        if (!AppUtil.isLifecycleReady(player, false)) {
            return;
        }
        int id = view.getId();
        if (id == R.id.player_surface_frame || id == R.id.player_surface) {
            if (player.controlsView.getVisibility() == View.VISIBLE) {
                player.hideControls();
            } else {
                player.showControls();
            }
            return;
        }
        player.showControls();
        if (id == R.id.player_back) {
            handleBackOrFinish(player);
        } else if (id == R.id.player_play_pause) {
            BasePlayer.getInstance().setPlayWhenReady(player.paused ? Boolean.FALSE : Boolean.TRUE, true, true);
        } else if (id == R.id.player_rewind) {
            player.processSeekRequest(false);
        } else if (id == R.id.player_forward) {
            player.processSeekRequest(true);
        }
    }

    /**
     * Back from the player (TaskRunnable kind 15 and the back control): the fragment gets the
     * first chance, then the hosting activity finishes.
     */
    public static void handleBackOrFinish(VideoPlayer player) {
        if (!AppUtil.isLifecycleReady(player, false)) {
            return;
        }
        if (!player.onBackPressed()) {
            player.getActivity().finish();
        }
    }

    /** VideoPlayerTask mode 0: the controls time out. */
    public static void runPrimaryAction(VideoPlayer player) {
        if (AppUtil.isLifecycleReady(player, false)) {
            player.hideControls();
        }
    }

    /**
     * VideoPlayerTask mode 1: the auto-roll moves on to the next item. The activity is restarted
     * for it with the roll count increased, so its still-watching check applies.
     */
    public static void runSecondaryAction(VideoPlayer player) {
        player.rollPending = false;
        if (!AppUtil.isLifecycleReady(player, false) || player.content == null) {
            return;
        }
        Content next = player.content.getNextItem();
        if (next == null) {
            handleBackOrFinish(player);
            return;
        }
        player.updateContinueWatching();
        player.processStop();
        AVideoPlayer.startPlayback(player.getActivity(), "VideoPlayer", next, next.getParent(), 0, false, false,
                false, false, true, player.autoRollCount + 1, null);
    }

    ///////////////////////////////// LIFECYCLE

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments() != null ? getArguments() : new Bundle();
        content = args.getParcelable(ARG_CONTENT);
        autoRoll = args.getBoolean(ARG_ROLL, false);
        autoRollCount = args.getInt(ARG_ROLL_COUNT, 0);
        forceRestart = args.getBoolean(ARG_FORCE_RESTART, false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.video_player_fragment, container, false);
        surfaceFrame = root.findViewById(R.id.player_surface_frame);
        surfaceView = root.findViewById(R.id.player_surface);
        busyView = root.findViewById(R.id.player_busy);
        controlsView = root.findViewById(R.id.player_controls);
        titleText = root.findViewById(R.id.player_title);
        ratingText = root.findViewById(R.id.player_rating);
        errorText = root.findViewById(R.id.player_error);
        playPauseButton = root.findViewById(R.id.player_play_pause);
        seekBar = root.findViewById(R.id.player_seekbar);
        positionText = root.findViewById(R.id.player_position);
        durationText = root.findViewById(R.id.player_duration);

        surfaceFrame.setAspectRatio(16 / 9f);
        surfaceFrame.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIT);
        ClickDispatcher clicks = new ClickDispatcher(9, this);
        surfaceFrame.setOnClickListener(clicks);
        root.findViewById(R.id.player_back).setOnClickListener(clicks);
        playPauseButton.setOnClickListener(clicks);
        root.findViewById(R.id.player_rewind).setOnClickListener(clicks);
        root.findViewById(R.id.player_forward).setOnClickListener(clicks);
        seekBar.setOnSeekBarChangeListener(seekListener);
        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (content != null) {
            titleText.setText(content.title);
        }
        busyView.setVisibility(View.VISIBLE);
        PlayerToolbar.Binder2 toolbar = new PlayerToolbar.Binder2(this, getActivity(), this);
        toolbar.addPlaylistEnabled = content != null && content.getDownloadState() == null;
        toolbar.infoType = content == null ? null
                : content.getParent() != null ? content.getParent().contentType : content.contentType;
        toolbar.apply().setVisibility(View.VISIBLE);
        startSession();
    }

    @Override
    public void onResume() {
        super.onResume();
        executor.resume();
        BasePlayer.getInstance().resumeIfAllowed(false);
    }

    @Override
    public void onPause() {
        executor.paused = true;
        updateContinueWatching();
        // Playback goes on in picture-in-picture; otherwise it pauses with the screen.
        if (!BasePlayer.isInPip(this)) {
            autoPlayPause(false);
        }
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        executor.cancel(hideControlsTask);
        executor.cancel(hideRatingsTask);
        executor.cancel(rollTask);
        BasePlayer player = BasePlayer.getInstance();
        player.removeListener(this);
        player.clearListener(this);
        super.onDestroyView();
    }

    @Override
    public PausableExecutor getPausableExecutor() {
        return executor;
    }

    ///////////////////////////////// PLAYBACK

    /**
     * Picks what to play and opens it: the session of the activity's playback operation when it
     * has one, else the complete download of the title (the activity puts this screen without an
     * operation for those), which plays its local copy with its offline keys. With neither, the
     * player shows the error and stops.
     */
    public void startSession() {
        String url = null;
        String licenseUrl = null;
        byte[] keys = null;
        OperationPlayback operation = OperationViewModel.getOperation(getActivity(), OperationPlayback.class);
        // the activity sets its operation back to idle once it puts this screen: the session the
        // start request left on the title is the one to play then
        PlaySession playSession = operation != null ? operation.resultEpisode
                : content != null ? content.getPlaySession(true) : null;
        DownloadManagerBase downloads = DownloadManagerBase.instance;
        DownloadItem download = (playSession == null && content != null && downloads != null)
                ? downloads.findPlayableDownload(content) : null;
        if (playSession != null) {
            session = playSession;
            url = playSession.getMediaUrl();
            licenseUrl = playSession.buildTokenUrl();
        } else if (download != null && download.isFullyDownloaded(false)) {
            session = download;
            url = download.playbackUrl;
            keys = download.keysetId;
        }
        if (session == null || TextUtils.isEmpty(url)) {
            showPlayerError(PlayerErrorType.GENERIC_ERROR, true);
            return;
        }
        BasePlayer player = BasePlayer.getInstance();
        player.setSurfaceView(surfaceView, this, true, true);
        // Resume points are in seconds; a forced restart starts from the beginning. A new play
        // session starts at the resume point its start request brought (as the preview does).
        long resume = forceRestart ? 0L : session.getResumePosition() < 0L && session instanceof PlaySession
                ? ((PlaySession) session).resumePointSeconds : session.getResumePosition();
        player.openMedia(url, licenseUrl, keys, resume > 0L ? resume * 1000L : 0L, true, forceRestart);
        if (session instanceof PlaySession) {
            long period = Math.max(1L, ((PlaySession) session).keepAliveSeconds) * 1000L;
            if (updates != null)
                updates.cancelTimers();
            updates = new PlaybackSessionUpdateRepeat(this, period, (PlaySession) session);
            updates.timer = new Timer("playback-update", true);
            updates.timerTask = new WorkerTask(updates);
            updates.timer.schedule(updates.timerTask, period, period);
        }
    }

    public boolean isStarted() {
        return session != null && !stopped && AppUtil.isLifecycleReady(this, false);
    }

    public boolean hasPlaySession() {
        return session != null;
    }

    public boolean isWaitingForFirstRender() {
        return waitingForFirstRender;
    }

    /** True when playback has stopped and no next item is queued, so nothing is left to show. */
    public boolean isStopNoRoll() {
        return stopped && !rollPending;
    }

    /**
     * The parental-controls PIN this playback was allowed with: the one entered during the
     * operation, else the one it was started with, else the deep link's.
     */
    public String getParentalControlPin(FragmentActivity activity) {
        OperationPlayback operation = OperationViewModel.getOperation(activity, OperationPlayback.class);
        if (operation != null && operation.param instanceof OperationPlayback.PlaybackRequest) {
            OperationPlayback.PlaybackRequest request = (OperationPlayback.PlaybackRequest) operation.param;
            if (!TextUtils.isEmpty(request.pinEntered)) {
                return request.pinEntered;
            }
            if (!TextUtils.isEmpty(request.pin)) {
                return request.pin;
            }
        }
        IntegrationActivity.DeepLinkData link = getArguments() == null ? null : getArguments().getParcelable(ARG_LINK);
        return link != null ? link.pin : null;
    }

    /** Pauses playback; userInitiated also reports the pause to analytics. */
    public void autoPlayPause(boolean userInitiated) {
        BasePlayer.getInstance().setPlayWhenReady(Boolean.TRUE, userInitiated, false);
    }

    /** Resumes playback, or opens the session again when the player was released meanwhile. */
    public void autoPlayResume() {
        BasePlayer player = BasePlayer.getInstance();
        if (player.isReleased()) {
            startSession();
        } else {
            player.setPlayWhenReady(Boolean.FALSE, false, true);
        }
    }

    /** Stores the current position in the session, so continue watching starts from here. */
    public void updateContinueWatching() {
        BasePlayer player = BasePlayer.getInstance();
        long position = player.getCurrentPosition();
        if (session != null && position >= 0L) {
            session.reportPosition(position / 1000L, player);
            // the resume point that the session's update and stop requests send
            if (session instanceof PlaySession)
                ((PlaySession) session).resumePointSeconds = position / 1000L;
        }
    }

    /**
     * Back stops playback and keeps the position for continue watching; the activity finishes
     * afterwards, so back is never consumed here. The watched title goes back to the screen that
     * started the player (RESULT_OK, as the still-watching exit does), counted for the rating
     * prompt once enough of it was watched.
     */
    public boolean onBackPressed() {
        updateContinueWatching();
        // counted while the title still holds its play session (the stop lets go of it)
        Content watched = getCurrentPlayContent();
        HandheldUiUtils.markRatingCounted(watched, getActivity());
        processStop();
        getActivity().setResult(Activity.RESULT_OK, new Intent().putExtra(ARG_CONTENT, watched));
        return false;
    }

    ///////////////////////////////// CONTROLS

    public void showControls() {
        controlsView.setVisibility(View.VISIBLE);
        executor.cancel(hideControlsTask);
        executor.postDelayed(hideControlsTask, CONTROLS_TIMEOUT_MS);
    }

    public void hideControls() {
        executor.cancel(hideControlsTask);
        controlsView.setVisibility(View.GONE);
    }

    public void hideRatings() {
        executor.cancel(hideRatingsTask);
        if (ratingText != null) {
            ratingText.setVisibility(View.GONE);
        }
    }

    public final SeekBar.OnSeekBarChangeListener seekListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
            if (fromUser) {
                positionText.setText(DateUtils.formatElapsedTime(progress / 1000L));
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar bar) {
            userSeeking = true;
            executor.cancel(hideControlsTask);
        }

        @Override
        public void onStopTrackingTouch(SeekBar bar) {
            userSeeking = false;
            processSeekRequest(bar.getProgress(), true);
            showControls();
        }
    };

    ///////////////////////////////// PICTURE-IN-PICTURE

    @Override
    public boolean isPipEnabled() {
        return BasePlayer.hasPipFeature() && !stopped;
    }

    /** Enters picture-in-picture with the picture's 16:9 shape; the controls are hidden first. */
    public void startPIP() {
        if (!isPipEnabled() || Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }
        hideControls();
        hideRatings();
        getActivity().enterPictureInPictureMode(
                new PictureInPictureParams.Builder().setAspectRatio(new Rational(16, 9)).build());
    }

    /** Back from picture-in-picture: queued on the activity's executor, the controls come back. */
    public void runPIPOut(PausableExecutor stateTracker) {
        stateTracker.execute(new Runnable() {
            @Override
            public void run() {
                if (AppUtil.isLifecycleReady(VideoPlayer.this, false)) {
                    showControls();
                }
            }
        });
    }

    /**
     * A new playback while this one is in picture-in-picture: this one stops and its window
     * closes, then the new request runs.
     */
    @Override
    public boolean stopPIP(OperationPlayback.PlaybackRunnable operation) {
        if (!BasePlayer.isInPip(this)) {
            return false;
        }
        updateContinueWatching();
        processStop();
        getActivity().finish();
        AppUtil.postOnMainThread(operation);
        return true;
    }

    ///////////////////////////////// TOOLBAR

    @Override
    public void addToPlaylist() {
        if (content != null) {
            PlayListOperation.PlayListParams params = new PlayListOperation.PlayListParams(Collections.singletonList(content), true);
            OperationViewModel.submitParam(this, playlistObserver, PlayListOperation.class, params);
        }
    }

    /** Leaves the player for the parent's detail page, which the caller opens on this result. */
    /** Drives the add-to-playlist operation; an error prompt cancels it. */
    public final Observer<OperationViewModel.State> playlistObserver = new Observer<OperationViewModel.State>() {
        @Override
        public void onChanged(OperationViewModel.State currentState) {
            OperationViewModel.OperationState operation = currentState.owner;
            if (currentState == operation.errorPromptNeeded) {
                operation.cancel(VideoPlayer.this);
                return;
            }
            operation.start(VideoPlayer.this);
        }
    };

    @Override
    public void goToParentInfo() {
        updateContinueWatching();
        processStop();
        Intent result = new Intent();
        result.putExtra(ARG_CONTENT, content);
        getActivity().setResult(AVideoPlayer.RESULT_AUTOROLL_SHOW_PARENT, result);
        getActivity().finish();
    }

    @Override
    public void skipPreroll() {
        if (session instanceof PlaySession) {
            ((PlaySession) session).skipPreroll();
            startSession();
        }
    }

    ///////////////////////////////// SESSION CONTROLS (media buttons)

    @Override
    public boolean processNextKey() {
        return processSeekRequest(true);
    }

    @Override
    public void processPlayPause(Boolean play) {
        BasePlayer.getInstance().setPlayWhenReady(play == null ? null : !play, true, true);
    }

    @Override
    public boolean processPreviousKey(boolean flag) {
        return processSeekRequest(false);
    }

    @Override
    public boolean processSeekRequest(long position, boolean flag) {
        return BasePlayer.getInstance().seekTo(position) != null;
    }

    @Override
    public boolean processSeekRequest(boolean forward) {
        BasePlayer player = BasePlayer.getInstance();
        long position = player.getCurrentPosition();
        if (position < 0L) {
            return false;
        }
        return player.seekTo(forward ? position + SKIP_STEP_MS : Math.max(0L, position - SKIP_STEP_MS)) != null;
    }

    /** Stops playback for good; the player lets go of this screen's surface. */
    @Override
    public void processStop() {
        stopped = true;
        executor.cancel(rollTask);
        rollPending = false;
        BasePlayer.getInstance().releasePlayer(false, false, false, false);
        // the session ends on the server with its resume point
        if (updates != null)
            updates.cancelTimers();
        if (session instanceof PlaySession && !((PlaySession) session).isStopped && ((PlaySession) session).stoppingFrom <= 0L)
            RequestQueueManager.instance.enqueue(new PlaybackRequest(requireContext(), (ResponseCallback) null,
                    PlaybackRequest.PlaybackParams.forSession((PlaySession) session)));
    }

    ///////////////////////////////// PLAYER LISTENER

    @Override
    public Content getCurrentPlayContent() {
        return session != null && session.getContent() != null ? session.getContent() : content;
    }

    @Override
    public BasePlayer.PlaySession getCurrentPlaySession() {
        return session;
    }

    @Override
    public void notifyPlayerBufferEnd(Boolean playing, boolean seeking, long positionMs) {
        busyView.setVisibility(View.GONE);
    }

    @Override
    public void notifyPlayerBufferStart(Boolean playing, boolean seeking, long positionMs, long bufferedMs) {
        busyView.setVisibility(View.VISIBLE);
    }

    @Override
    public void notifyPlayerBusyInOperation(boolean busy, String operation) {
        busyView.setVisibility(busy ? View.VISIBLE : View.GONE);
    }

    @Override
    public boolean notifyPlayerErrorRetry(boolean reopen, int attempt, String error, boolean midPlayback) {
        busyView.setVisibility(View.VISIBLE);
        return false;
    }

    @Override
    public void notifyPlayerMediaOpened(String url, long durationMs) {
        this.durationMs = durationMs;
        seekBar.setMax((int) Math.max(0L, durationMs));
        durationText.setText(DateUtils.formatElapsedTime(Math.max(0L, durationMs) / 1000L));
    }

    @Override
    public void notifyPlayerPauseStateChange(boolean paused, boolean userInitiated, boolean changed) {
        this.paused = paused;
        playPauseButton.setImageResource(paused ? R.drawable.player_play_icon : R.drawable.player_pause_icon);
        // A paused player keeps its controls up.
        if (paused) {
            controlsView.setVisibility(View.VISIBLE);
            executor.cancel(hideControlsTask);
        } else if (changed) {
            showControls();
        }
    }

    @Override
    public void notifyPlayerPosition(long positionMs, long durationMs, long bufferedMs) {
        if (durationMs > 0L && durationMs != this.durationMs) {
            notifyPlayerMediaOpened(null, durationMs);
        }
        // the resume point that the session's progress updates send
        if (session instanceof PlaySession && positionMs >= 0L)
            ((PlaySession) session).resumePointSeconds = positionMs / 1000L;
        if (!userSeeking) {
            seekBar.setProgress((int) positionMs);
            seekBar.setSecondaryProgress((int) bufferedMs);
            positionText.setText(DateUtils.formatElapsedTime(Math.max(0L, positionMs) / 1000L));
        }
    }

    @Override
    public void notifyPlayerPreStop(String url, long positionMs, boolean flag, boolean pipEnabled, boolean restart, boolean isClear, boolean completed) {
        if (session != null && positionMs >= 0L) {
            session.reportPosition(positionMs / 1000L, BasePlayer.getInstance());
        }
    }

    /** The first frame: the wait is over, and the rating notice shows for a while. */
    @Override
    public void notifyPlayerRenderStart(String name, boolean slow) {
        busyView.setVisibility(View.GONE);
        errorText.setVisibility(View.GONE);
        if (waitingForFirstRender) {
            waitingForFirstRender = false;
            Content playing = getCurrentPlayContent();
            if (playing != null && !TextUtils.isEmpty(playing.ratingName)) {
                ratingText.setText(playing.ratingName);
                ratingText.setVisibility(View.VISIBLE);
                executor.postDelayed(hideRatingsTask, RATING_TIMEOUT_MS);
            }
            showControls();
        }
    }

    @Override
    public void notifyPlayerSeekDone(float progress) {
        busyView.setVisibility(View.GONE);
    }

    @Override
    public void notifyPlayerShouldStartRender(String url, long positionMs) {
        busyView.setVisibility(View.VISIBLE);
    }

    @Override
    public void notifyPlayerStart(String url) {
        stopped = false;
    }

    /**
     * A completed title rolls on to the next one when there is a next item (an episode's next
     * episode; OperationPlayback asks whether the user is still watching after its roll limit);
     * any other stop leaves the player. A stop that only clears the media for a switch changes
     * nothing here.
     */
    @Override
    public void notifyPlayerStop(String url, long positionMs, boolean flag, boolean pipEnabled, boolean restart, boolean isClear, boolean completed) {
        if (isClear || restart) {
            return;
        }
        stopped = true;
        busyView.setVisibility(View.GONE);
        if (completed && content != null && content.getNextItem() != null) {
            rollPending = true;
            executor.postDelayed(rollTask, ROLL_DELAY_MS);
        } else if (completed) {
            executor.post(new TaskRunnable(15, this));
        }
    }

    @Override
    public void notifyPlayerUnexpectedDolby(int type) {
    }

    @Override
    public void notifyPlayerVolumeAttenuation(float volume, boolean increased) {
    }

    @Override
    public void showPlayerError(PlayerErrorType error, boolean fatal) {
        busyView.setVisibility(View.GONE);
        errorText.setText(error == PlayerErrorType.NETWORK_ERROR ? R.string.video_network_error : R.string.video_playback_error);
        errorText.setVisibility(View.VISIBLE);
        if (fatal) {
            stopped = true;
            controlsView.setVisibility(View.VISIBLE);
        }
    }
}
