/*
 * Runs a full-screen, landscape-only playback screen for one session taken from the launching
 * intent, using the shared BasePlayer singleton. onCreate binds the views, attaches the render
 * surface, opens the media at the session's stored position and routes touches to a gesture
 * detector. A tap shows the controls and system bars and schedules a fade two seconds later; the
 * fade animator drives the controls' alpha and ends by hiding them. Player callbacks update the
 * timeline and time labels, and a stop callback sets the activity result and finishes.
 */
package com.alroto.handheld;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.exoplayer2.ui.AspectRatioFrameLayout;
import com.alroto.android.starzcommon.thread.PlaybackRequest;
import com.alroto.android.starzcommon.thread.ResponseCallback;
import com.alroto.android.starzcommon.util.AppUtil;
import com.alroto.android.starzcommon.util.SpecialExceptionHandler;
import com.alroto.starzplay.android.R;

import app.content.Content;
import hd.PlaySession;
import app.imageloading.PausableExecutor;
import app.network2.RequestQueueManager;
import app.player.BasePlayer;
import app.player.PlayerErrorType;


public class QuickPlayActivity extends AppCompatActivity implements BasePlayer.PlayerListener, SpecialExceptionHandler.ExceptionDescribable {
    public PlaySession session;
    public final String logTag = AppUtil.describeObject(this);
    /**
     * Set from notifyPlayerMediaOpened and used with positionSeconds to compute the remaining time
     * label.
     */
    public long durationSeconds;
    public long positionSeconds;
    public TextView remainingText;
    public TextView progressText;
    public ProgressBar timelineProgress;

    /**
     * Its paused flag is set in onPause and resume() is called in onResumeFragments, so hide posts
     * stay tied to the foreground lifecycle.
     */
    public final PausableExecutor hideHandler = new PausableExecutor(this);
    /**
     * Starts the fade instead of hiding at once, so the controls fade over 500 ms and hideControls
     * runs from onAnimationEnd.
     */
    public final Runnable hideRunnable = () -> this.fadeAnimator.start();

    /**
     * With show true only the layout flags remain, so the bars appear while content stays laid out
     * behind them; with false the hide and immersive flags are added. Nothing happens when the
     * lifecycle check fails.
     */
    public void applyImmersiveMode(boolean show) {
        if (!AppUtil.isLifecycleReady(this, false)) {
            return;
        }
        // Hide or show the system bars.
        final View rootView = getWindow().getDecorView();
        final int newFlags = (!show) ? View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE : View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
        final int oldFlags = rootView.getSystemUiVisibility();
        // Writes the flags only when they differ from the current ones, so repeated calls from
        // each animation frame do nothing.
        if (newFlags != oldFlags) {
            rootView.setSystemUiVisibility(newFlags);
        }
    }

    /**
     * If a fade is running, cancel() fires onAnimationCancel, which makes the controls visible at
     * alpha 1, so GONE and alpha 0 must be set after it.
     */
    public void hideControls() {
        hideHandler.cancel(hideRunnable);
        applyImmersiveMode(false);
        fadeAnimator.cancel();
        controlsView.setVisibility(View.GONE);
        controlsView.setAlpha(0);
    }

    @Override
    public void onBackPressed() {
        // RESULT_OK only when the position is above durationMillis - 1, so 120000 needs a position
        // of at least 120000.
        setResult(session.playbackPosition > session.content.durationMillis - 1 ? Activity.RESULT_OK : Activity.RESULT_CANCELED);
        super.onBackPressed();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Re-requests sensor landscape whenever a configuration change leaves the activity in
        // portrait.
        if (!AppUtil.isActivityLandscape(this)) {
            // force landscape mode
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When this returns true, the rest of setup, including the player, is skipped.
        if(AppUtil.resetApplicationState(this)){
            return;
        }
        setContentView(R.layout.quick_video_player);
        // Later lines use session without a null check, so the launching intent must carry this
        // extra.
        session = getIntent().getParcelableExtra("QuickPlayActivity-session");
        timelineProgress = findViewById(R.id.timeline_progress);
        controlsView = findViewById(R.id.controls_n_info);
        remainingText = findViewById(R.id.txtRemaining);
        progressText = findViewById(R.id.txtProgress);
        timelineProgress.setProgress(0);
        // Max stays 0 until notifyPlayerMediaOpened sets it to the media duration, so the bar
        // shows empty until then.
        timelineProgress.setMax(0);
        progressText.setText(DateUtils.formatElapsedTime(0));
        remainingText.setText(DateUtils.formatElapsedTime(0));
        findViewById(R.id.close).setOnClickListener(v -> onBackPressed());
        ((AspectRatioFrameLayout) findViewById(R.id.play_video_frame)).setAspectRatio(16 / 9f);
        ((AspectRatioFrameLayout)findViewById(R.id.play_video_frame)).setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIT);
        // This activity is passed to the player here; onDestroy later removes it as a listener.
        BasePlayer.getInstance().attachView((SurfaceView)QuickPlayActivity.this.findViewById(R.id.play_video_render), QuickPlayActivity.this,false,false);
        // The stored position is scaled by 1000, so a position of 90 opens at 90000.
        BasePlayer.getInstance().open(session.getMediaUrl(), session.buildTokenUrl(), null, 1000L * session.playbackPosition);
        // Both listeners consume every touch; touchListener passes only non-controls touches to
        // the gesture detector.
        controlsView.setOnTouchListener(touchListener);
        getWindow().getDecorView().setOnTouchListener(touchListener);
        gestureDetector = new GestureDetector(this, gestureListener);
        // Alpha follows the animator from 1 to 0; at 0.5 or below the bars are hidden, which with
        // the linear 500 ms fade happens about 250 ms in.
        fadeAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            float alpha = 0;
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                controlsView.setAlpha(alpha = (float)valueAnimator.getAnimatedValue());
                if(alpha <= 0.5f){
                    applyImmersiveMode(false);
                }
            }
        });
        fadeAnimator.setDuration(500);
        fadeAnimator.setInterpolator(interpolator);
        fadeAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                // Ends a completed fade by setting the controls to GONE and the window to
                // immersive.
                hideControls();
            }

            @Override
            public void onAnimationCancel(Animator animator) {
                // Runs when a tap or hideControls cancels a fade, restoring full visibility;
                // hideControls then overrides it.
                controlsView.setVisibility(View.VISIBLE);
                controlsView.setAlpha(1);
            }

            @Override
            public void onAnimationRepeat(Animator animator) {
            }
        });
        // Forces sensor landscape at start, not just after a configuration change.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
    }

    public View controlsView;
    public GestureDetector gestureDetector;
    public final View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Touches on the controls are consumed without gesture handling, so tapping them never
            // toggles visibility.
            if(v != controlsView){
                gestureDetector.onTouchEvent(event);
            }
            return true;
        }
    };
    public final LinearInterpolator interpolator = new LinearInterpolator();
    public final ValueAnimator fadeAnimator = ValueAnimator.ofFloat(1f, 0f);
    public final GestureDetector.SimpleOnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener(){
        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            // True only when the bars are showing (layout flags only) and the controls are not
            // visible; then the tap only hides the bars. From immersive mode the flags differ, so
            // the first tap shows the controls.
            boolean showControls = (AppUtil.isLifecycleReady(QuickPlayActivity.this, false) && (QuickPlayActivity.this.getWindow().getDecorView().getSystemUiVisibility() == (View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN))) && ((controlsView.getVisibility() != View.VISIBLE));
            if(!showControls) {
                hideHandler.cancel(hideRunnable);
                // Cancelling before posting restarts the 2000 ms timer on each tap instead of
                // stacking hides.
                hideHandler.postDelayed(hideRunnable, 2000);
                applyImmersiveMode(true);
                // Stops a fade in progress so it cannot hide the controls just shown.
                fadeAnimator.cancel();
                controlsView.setVisibility(View.VISIBLE);
                controlsView.setAlpha(1);
            } else {
                applyImmersiveMode(false);
            }
            return true;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            // Consumes double taps with no action.
            return true;
        }
    };

    @Override
    public void onDestroy() {
        // Always removes this listener; the full clearListener call is skipped when the activity
        // is only being recreated for a configuration change.
        BasePlayer.getInstance().removeListener(this);
        if (isChangingConfigurations()) {
            // no need to reset anything
            super.onDestroy();
            return;
        }

        BasePlayer.getInstance().clearListener(this);
        super.onDestroy();
    }

    @Override
    public void onPause() {
        hideHandler.paused = true;
        super.onPause();
    }

    @Override
    public void onResumeFragments() {
        super.onResumeFragments();
        // Playback resumes and the controls start hidden in immersive mode each time the activity
        // returns.
        BasePlayer.getInstance().resumeIfAllowed(false);
        hideHandler.resume();
        hideControls();
    }

    // PlayerListener implementation
    @Override
    public void notifyPlayerBufferEnd(final Boolean wasPlaying, final boolean primed, final long playingAt) {
    }
    @Override
    public void notifyPlayerBufferStart(final Boolean wasPlaying, final boolean primed, final long playingAt, final long playedTime) {
    }
    @Override
    public void notifyPlayerPauseStateChange(final boolean shouldpause, final boolean force, final boolean userInitiated) {
    }
    @Override
    public void notifyPlayerBusyInOperation(final boolean isBusyIn, final String busyMsg) {
   }
    @Override
    public void notifyPlayerVolumeAttenuation(final float ratio, final boolean shouldAttenuate) {
    }
    @Override
    public void notifyPlayerRenderStart(final String streamUrl, final boolean instantlyRequested) {
        // Once rendering starts, playback is resumed and the volume is set to full.
        BasePlayer.getInstance().resumeIfAllowed(false);
        BasePlayer.getInstance().setVolume(1.0f, false);
    }
    @Override
    public void notifyPlayerPreStop(final String streamUrl, final long exitTime, final boolean shouldPause, final boolean wasPlaying, final boolean error, final boolean wasError, final boolean hadPrimed) {
    }
    @Override
    public void notifyPlayerMediaOpened(final String streamUrl, final long duration) {
        // The bar's max uses the raw duration, which is divided by 1000 for seconds; 125500 gives
        // durationSeconds 125.
        timelineProgress.setMax((int) duration);
        durationSeconds = duration / 1000;
    }
    @Override
    public void notifyPlayerSeekDone(final float seekFraction) {
    }
    @Override
    public BasePlayer.PlaySession getCurrentPlaySession() {
        return session;
    }
    @Override
    public Content getCurrentPlayContent() {
        return session.content;
    }
    @Override
    public void notifyPlayerStop(final String streamUrl, final long resumeTime, final boolean error, final boolean requestResultOk, final boolean postAnalytics, final boolean ended, final boolean transiently) {
        // A playback request with no callback is queued only when the result is OK and the session
        // has not been marked stopped.
        if(requestResultOk) {
            if (session != null && !session.isStopped) {
                RequestQueueManager.instance.enqueue(new PlaybackRequest(this, (ResponseCallback) null, PlaybackRequest.PlaybackParams.forSession(session)));
            }
        }
        // The result follows requestResultOk, and the screen closes on every stop.
        setResult(requestResultOk ? Activity.RESULT_OK : Activity.RESULT_CANCELED);
        finish();
    }
    @Override
    public void notifyPlayerStart(final String streamUrl) {
    }

    @Override
    public void notifyPlayerShouldStartRender(final String streamUrl, final long resumeTime) {
    }

    @Override
    public boolean notifyPlayerErrorRetry(final boolean forcePause, int errorCount, String streamUrl, boolean snapBackPosition) {
        return false;
    }

    @Override
    public void notifyPlayerUnexpectedDolby(final int dolbyRetryCount) {

    }

    @Override
    public void notifyPlayerPosition(long playingAt, long bufferedAt, long maxSeek) {
        // Integer division drops partial seconds: playingAt 65400 gives 65, so with
        // durationSeconds 125 the labels read 01:05 elapsed and 01:00 remaining.
        positionSeconds = playingAt / 1000;
        timelineProgress.setProgress((int)playingAt);
        remainingText.setText(DateUtils.formatElapsedTime(durationSeconds - positionSeconds));
        progressText.setText(DateUtils.formatElapsedTime(positionSeconds));
    }

    @Override
    public void showPlayerError(PlayerErrorType playerError, boolean isRetry) {
    }

    @Override
    public String myDescriptionForException() {
        // Fixed label describing this screen when exceptions are reported.
        return "QuickPlayTrailer";
    }
}
