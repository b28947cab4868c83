/*
 * Hosts one playback at a time: launch extras are copied into the operation_* snapshot and
 * pendingArgsFrag, and onResumeFragments either adopts an existing VideoPlayer fragment or calls
 * startOperation. startOperation plays a fully downloaded item locally, or submits a
 * PlaybackRequest to OperationViewModel, whose states come back through onChanged and lead to
 * adding the player fragment, asking whether the user is still watching, handing off to cast, or
 * finishing with a result. Fragment adds and removals go through the stateTracker executor, which
 * onPause and onStop mark paused and onResumeFragments resumes. Cast status changes, connectivity
 * broadcasts and dialog buttons feed into the same fragment and operation paths, and getListener
 * picks each dialog's listener by type and tag.
 */
package com.alroto.handheld;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityOptions;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Observer;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;

import app.imageloading.LocaleManager;
import app.imageloading.PausableExecutor;
import app.imageloading.PreferencesHelper;
import app.content.Content;
import app.content.DownloadItem;
import hd.PlaySession;
import app.content.RecommendedCarousel;
import app.dialogs.ConfirmDialog;
import app.dialogs.DrawableDialog;
import app.dialogs.ForgotPinDialog;
import app.dialogs.PlaybackNetworkDialog;
import app.dialogs.StillWatchingDialog;
import app.download.DownloadManagerBase;
import app.player.BasePlayer;
import app.player.CastManager;
import reporting.ErrorReporter;

import com.alroto.android.starzcommon.IntegrationActivity;
import com.alroto.android.starzcommon.StarzApp;
import com.alroto.android.starzcommon.operationhelper.OperationPlayback;
import com.alroto.android.starzcommon.operationhelper.OperationViewModel;
import com.alroto.android.starzcommon.reporting.googleAnalytics.AnalyticsModal;
import com.alroto.android.starzcommon.reporting.googleAnalytics.AnalyticsScreen;
import com.alroto.android.starzcommon.reporting.googleAnalytics.BaseGoogleAnalytics;
import com.alroto.android.starzcommon.reporting.starzanalytics.RecommenderAnalytics;
import com.alroto.android.starzcommon.util.AppUtil;
import com.alroto.android.starzcommon.util.ImageUrlHelper;
import com.alroto.android.starzcommon.util.L;
import com.alroto.android.starzcommon.util.ui.BaseDialogFragment;
import com.alroto.android.starzcommon.util.ui.ConfirmDialogFragment;
import com.alroto.android.starzcommon.util.ui.WaitIndicator;
import com.alroto.handheld.reporting.GoogleAnalytics;
import com.alroto.handheld.ui.VideoPlayer;
import com.alroto.handheld.util.HandheldUiUtils;
import com.alroto.handheld.util.ImageUtil.ImageSpec;
import com.alroto.handheld.util.ParentalControlsListener;
import com.alroto.handheld.util.PinInputListener;
import com.alroto.handheld.util.PlaybackDialogListener;
import com.alroto.handheld.util.PlaybackResumeListener;
import com.alroto.handheld.util.PlaybackSheetListener;
import com.alroto.starzplay.android.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements the executor provider for its fragments, dialog listener lookup, the observer of
 * OperationPlayback states, the wait overlay and the holder of the last recommender carousel
 * entry.
 */
public class AVideoPlayer extends AppCompatActivity
        implements
            PausableExecutor.PausableExecutorProvider,
            BaseDialogFragment.ListenerProvider,
            Observer<OperationViewModel.State>,
            WaitIndicator,
            RecommenderAnalytics.RecommenderCarouselHolder {
    private static final String STAG = "AVideoPlayer";
    private final String TAG = AppUtil.describeObject(this);
	
    /**
     * Keys under which onSaveInstanceState stores argsFrag and pendingArgsFrag, and from which
     * onCreate restores them after recreation.
     */
    private final static String ARGS_FRAGMENT = "ArgsForFragment";
    private final static String ARGS_FRAGMENT_PENDING = "PendingArgsForFragment";

    public static final int RESULT_AUTOROLL_SHOW_PARENT = 1002;
    /**
     * Set by onChanged in the openDetailPage state, with the requested content as an extra, just
     * before finishing.
     */
    public static final int RESULT_SILENT_OPEN = 1003;

    /**
     * The player fragment currently in use. putLocalPlayerFragment creates it, onResumeFragments
     * adopts one found in the manager, and clearVideoPlayerFragment drops it.
     */
    private VideoPlayer fragVideoPlayer = null;
    /**
     * Arguments handed to the player fragment. putLocalPlayerFragment fills it from
     * pendingArgsFrag when it is null, and clearVideoPlayerFragment nulls it so the next fragment
     * takes the newest extras.
     */
    private Bundle argsFrag = null;
    /**
     * The most recent launch bundle stored by initiate; onSuccess and the still-watching handler
     * rewrite the content and roll count inside it.
     */
    private Bundle pendingArgsFrag;
    private View vwait = null;

    /**
     * Fragment transactions, the cast runnable and fragment PiP exit go through this executor;
     * onPause and onStop set paused and onStop sets ignoreLifecycle, while onResumeFragments calls
     * resume.
     */
    protected final PausableExecutor stateTracker = new PausableExecutor(this);

    /**
     * The operation_* fields are a snapshot of the launching extras. startOperation nulls
     * operation_content once it has acted, and onChanged sets it again on success and when it asks
     * whether the user is still watching.
     */
    private String operation_pin;
    private Content operation_content;
    /**
     * The playable download that startOperation finds for operation_content; a fully downloaded
     * one lets playback start without a server operation.
     */
    private DownloadItem downloadContent;
    private boolean operation_isCast;
    private boolean operation_isPlayDownloaded;
    private int operation_autoroll_count;
    private IntegrationActivity.DeepLinkData operation_link;

    private ImageView vImgBackground = null;

    /**
     * Set by castListener when cast status refreshes while a playback operation is running, so
     * onChanged can send the result to cast instead of the local player; cleared on any other
     * success.
     */
    private boolean startCastAfterLocalOperationSuccess = false;
    /**
     * Last recommender carousel entry the user acted on, with its content;
     * resetLastRecommenderCarousel hands it out once.
     */
    private Pair<RecommendedCarousel, Content> lastActionedRecommenderCarousel;

    /**
     * Copies a launch bundle into the snapshot fields. A null bundle changes nothing, including
     * pendingArgsFrag, and a missing roll count reads as 0.
     */
    private void initiate(Bundle bundle) {
		if(bundle != null) {
            operation_content = bundle.getParcelable("com.alroto.amznfiretv.fragment.VideoPlayer.content");
            operation_isCast = bundle.getBoolean("com.alroto.amznfiretv.fragment.VideoPlayer.isCast", false);
            operation_isPlayDownloaded = bundle.getBoolean("com.alroto.amznfiretv.fragment.VideoPlayer.downloaded", false);
            operation_autoroll_count = bundle.getInt("com.alroto.amznfiretv.fragment.VideoPlayer.opener.roll.count");
            // The deep link's pin is taken only when no pin is set yet, so a pin that onNewIntent
            // took from the running fragment outlives the new extras.
            if (TextUtils.isEmpty(operation_pin)) {
                operation_link = bundle.getParcelable("IntegrationActivity.link");
                if (operation_link != null) {
                    operation_pin = operation_link.pin;
                }
            }

            // The whole bundle is kept so that putLocalPlayerFragment can pass it unchanged to the
            // player fragment as its arguments.
            pendingArgsFrag = bundle;
		}
        AppUtil.bundleToMap(pendingArgsFrag);
        AppUtil.bundleToMap(argsFrag);
    }

    ///////////////////////////////// VIDEO FRAGMENT (Add/Remove)
    public static boolean isCellularDialogShown(FragmentActivity activity) {
        // Only the first dialog fragment found is checked, so a network dialog behind another
        // dialog reads as false; no dialogs also gives false.
        List<Fragment> list = AppUtil.getFragments(activity);
        ArrayList<Fragment> dialogs = new ArrayList<>();
        AppUtil.filterFragments(list, dialogs);
        return !dialogs.isEmpty() && dialogs.get(0) instanceof PlaybackNetworkDialog;
    }

    public static void invokePutFragmentCallback(AVideoPlayer activity, VideoPlayer video) {
        // Adds the fragment at once, without going through stateTracker, and does not set
        // fragVideoPlayer.
        activity.addVideoPlayerFragment(video);
    }

    private void clearVideoPlayerFragment() {
        if (fragVideoPlayer != null) {
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            ft.remove(fragVideoPlayer);
            // commitNow removes the fragment synchronously, so code running after this sees an
            // empty container before a new fragment is added.
            ft.commitNow();
            fragVideoPlayer.isStarted();
        }
        fragVideoPlayer = null;
        // Nulling argsFrag makes the next putLocalPlayerFragment copy pendingArgsFrag, so the new
        // player gets the newest extras.
        argsFrag = null;
    }

    private void addVideoPlayerFragment(VideoPlayer fragment) {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        // Replaces whatever sits in home_content; the commit is asynchronous and callers set
        // fragVideoPlayer themselves.
        ft.replace(R.id.home_content, fragment, null);
        ft.commit();
    }

    public static void invokeOnNewIntentCallback(AVideoPlayer activity) {
        activity.clearVideoPlayerFragment();
    }

    /**
     * Sizes the image from the view's current size, so it is called once the view has been laid
     * out or already has a size, as in onNewIntent.
     */
    private void loadBackgroundBitmaps(Content content) {
        if (content == null) {
            return;
        }
        Point screen = AppUtil.getScreenSize(this);
        ImageSpec spec = ImageSpec.PlayerBackground;

        Point desired = ImageUrlHelper.computeImageSize(this, content, spec, vImgBackground.getWidth(),
                vImgBackground.getHeight());
        String imageUrl = ImageUrlHelper.resolveImageUrl(content, desired.y, spec, getResources(), -1);
        // The blurred thumbnail is requested at a third of the height, e.g. 1080 gives 360, and
        // Glide shows it until the full image arrives.
        String blurImageUrl = ImageUrlHelper.resolveImageUrl(content, desired.y / 3, ImageSpec.SmallBackgroundBlur,
                getResources(), -1);

        ImageUrlHelper.loadImage(Glide.with(this), imageUrl)
                .thumbnail(ImageUrlHelper.loadImage(Glide.with(this), blurImageUrl))
                .into(vImgBackground);
    }

    /**
     * Defers loadBackgroundBitmaps until the view has a size; each call adds its own listener.
     */
    private void prepareBackgroundBitmaps(Content content) {
        if (content == null) {
            return;
        }

        vImgBackground.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop,
                                       int oldRight, int oldBottom) {
                // Layout passes with a zero width or height are skipped, since the size
                // computation needs real dimensions.
                if (vImgBackground.getWidth() == 0 || vImgBackground.getHeight() == 0) {
                    return;
                }

                // The listener removes itself after its first usable layout, so each prepare call
                // loads the image once.
                vImgBackground.removeOnLayoutChangeListener(this);
                loadBackgroundBitmaps(content);
            }
        });
    }

    /**
     * Builds the launch intent whose extras initiate later reads; with an instance already
     * running, the extras arrive through onNewIntent instead of onCreate.
     */
    public static void startPlayback(Activity activity, String opener, Content content, Content parent,
            int requestCode, boolean isCast, boolean fromCast, boolean downloaded, boolean forceRestart,
            boolean autoRoll, int autoRollCount, IntegrationActivity.DeepLinkData link) {
        Intent intent = new Intent(activity, AVideoPlayer.class);
        // On API 26 and later an existing instance is moved to the front; earlier versions clear
        // activities above it and reuse the top instance.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        } else {
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        }
        intent.putExtra("com.alroto.amznfiretv.fragment.VideoPlayer.content", content);
        intent.putExtra("com.alroto.amznfiretv.fragment.VideoPlayer.opener", opener);
        if (parent != null) {
            intent.putExtra("MIV_parent", parent);
        }
        intent.putExtra("com.alroto.amznfiretv.fragment.VideoPlayer.isCast", isCast);
        intent.putExtra("com.alroto.amznfiretv.fragment.VideoPlayer.fromCast", fromCast);
        intent.putExtra("com.alroto.amznfiretv.fragment.VideoPlayer.opener.roll", autoRoll);
        intent.putExtra("com.alroto.amznfiretv.fragment.VideoPlayer.opener.roll.count", autoRollCount);
        intent.putExtra("com.alroto.amznfiretv.fragment.VideoPlayer.downloaded", downloaded);
        intent.putExtra("com.alroto.amznfiretv.fragment.VideoPlayer.forceRestart", forceRestart);
        intent.putExtra("IntegrationActivity.link", link);
        ActivityOptions options = ActivityOptions.makeCustomAnimation(activity, R.anim.frag_fade_in,
                R.anim.frag_fade_out);
        // A request code of 0 or less starts without a result, e.g. 0 uses startActivity; a
        // positive code lets the caller receive RESULT_SILENT_OPEN, OK or CANCELED.
        if (requestCode <= 0) {
            activity.startActivity(intent, options.toBundle());
        } else {
            activity.startActivityForResult(intent, requestCode, options.toBundle());
        }
    }
    ///////////////////////////////////// VIDEO FRAGMENT

    @Override 
    public void attachBaseContext(Context base) {
        // Wraps the base context through LocaleManager before the activity attaches it, so
        // resources resolve in the chosen language.
        base = LocaleManager.instance.wrapContext(base);
        super.attachBaseContext(base);
    }

    /////////////////////////////// LIFECYCLE
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Saved bundles win over the intent so that a recreated activity resumes with the
        // arguments it had, not the original launch extras.
        argsFrag = savedInstanceState == null ? null : savedInstanceState.getBundle(ARGS_FRAGMENT);
        pendingArgsFrag = savedInstanceState == null ? null : savedInstanceState.getBundle(ARGS_FRAGMENT_PENDING);

        // Cleared first because initiate reads the deep link's pin only while the pin is empty.
        operation_pin = null;
        initiate(pendingArgsFrag == null? getIntent().getExtras() : pendingArgsFrag);

        // The UI, cast listener and receiver are set up only when playing a download or when
        // resetApplicationState returns false; otherwise the activity gets no layout.
        if ( (operation_isPlayDownloaded || !AppUtil.resetApplicationState(this))) {

            setContentView(R.layout.video_player_activity);
            vwait = findViewById(R.id.wait_layout);
            vImgBackground = findViewById(R.id.playback_loading_image);

            if (getActionBar() != null) {
                getActionBar().hide();
			}
            
            {
	            CastManager.addListener(castListener);
                // Registered only inside this branch, which is why onDestroy unregisters inside a
                // try block.
                registerReceiver(connectionStatusChange, new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));
			}
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onNewIntent(Intent intent) {
        // An intent asking to leave picture-in-picture keeps the current playback and skips the
        // reset below.
        if (intent != null && intent.getBooleanExtra("com.alroto.amznfiretv.fragment.VideoPlayer.exit.pip", false)) {
            return;
        }

        operation_pin = null; // reset pin to null
        if (fragVideoPlayer != null) {
            if (fragVideoPlayer.isStarted()) {
                // The running fragment's parental pin is carried into the new request, and the
                // player is released before its fragment is removed.
                operation_pin = fragVideoPlayer.getParentalControlPin(this);
                BasePlayer.getInstance().releasePlayer(false, false, false, false);
            }
            // Removal goes through stateTracker so it follows the same queue as the fragment adds.
            stateTracker.execute(() -> clearVideoPlayerFragment());
        }

        super.onNewIntent(intent);
        // Must follow super.onNewIntent. The new intent replaces the activity's, which the cast
        // runnable reads; its extras replace the operation snapshot and pendingArgsFrag.
        setIntent(intent);
        initiate(intent.getExtras());
        // Loads the new content's background right away, since the view already has its size.
        loadBackgroundBitmaps(operation_content);
    }
    
    public boolean isInPIPMode(){
        return BasePlayer.isInPip(this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwards every result to the playback operation, which handles the results of the
        // screens it launched.
        OperationViewModel.onActivityResult(this, requestCode, resultCode, OperationPlayback.class);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Both bundles are saved only when set; onCreate reads null for missing ones.
        if (argsFrag != null)
            outState.putBundle(ARGS_FRAGMENT, argsFrag);
        if (pendingArgsFrag != null)
            outState.putBundle(ARGS_FRAGMENT_PENDING, pendingArgsFrag);
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Queues a background reload that waits for the new layout size after rotation or
        // resizing.
        prepareBackgroundBitmaps(operation_content);
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onDestroy() {
        // Glide cannot start a request for a destroyed activity, so the background is cleared only
        // while this activity is not yet destroyed.
        if (vImgBackground != null && !isDestroyed()) {
            RequestManager requestManager = Glide.with(this);
            requestManager.clear(vImgBackground);
        }

        try {
            // unregisterReceiver throws when the receiver was never registered, which happens when
            // onCreate skipped the UI branch.
            unregisterReceiver(connectionStatusChange);
        } catch (Exception fx) {
        }

        CastManager.removeListener(castListener);
        // Skipped on configuration changes, since the activity is recreated and playback goes on.
        if(!this.isChangingConfigurations()) {
            // operation_content is usually null here after startOperation, so the content falls
            // back to the fragment arguments.
            Content reportingContent = operation_content != null ? operation_content :
            argsFrag != null? (Content)argsFrag.getParcelable("com.alroto.amznfiretv.fragment.VideoPlayer.content")
                    : null;
            boolean cellularDialAlive = isCellularDialogShown(this);
            boolean playerAlive = AppUtil.isLifecycleReady(fragVideoPlayer, false);
            boolean playerAliveStarted = AppUtil.isLifecycleReady(fragVideoPlayer, true);

            // Download info is updated with the content when no started fragment with a play
            // session exists.
            if ((fragVideoPlayer == null || !playerAliveStarted || !fragVideoPlayer.hasPlaySession())) {
                OperationPlayback.loadDownloadInfo(reportingContent, null , true, this);
            }
        }
        super.onDestroy();
    }

    @Override
    public void onResumeFragments() {
        super.onResumeFragments();
        // Resumed first so that fragment work queued while paused can run before the decisions
        // below.
        stateTracker.resume();
        // Attaches onChanged to the playback operation for this resumed lifecycle.
        OperationViewModel.observe(this, this, OperationPlayback.class);
        Fragment fragmentLast = AppUtil.findFragment(this);
        boolean hasVideo = fragmentLast instanceof VideoPlayer ;

        if (operation_content != null) {
            prepareBackgroundBitmaps(operation_content);
        }

        // A VideoPlayer already on top is adopted, which covers recreation, where the fragment
        // manager restores the fragment but not the field.
        if(hasVideo) {
            fragVideoPlayer = (VideoPlayer) fragmentLast;
        } else if(isCellularDialogShown(this)){
            if(isPlaybackOperationOngoing()) {
                showWait();
            }
        } else if (!isPlaybackOperationOngoing()) {
            // A pending snapshot starts the operation; startOperation nulls it, so a later resume
            // does not submit it again.
            if (operation_content != null) {
                showWait();
                AppUtil.isWifiConnected();
                // prompt dialog or invoke server call
                startOperation();

            } else if (AppUtil.hasActiveSession() ) {
                finish();
            } else {
                // No snapshot and no session: the state is reported with PiP and pause flags
                // before closing.
                ErrorReporter.getInstance().report(new L.UnExpectedBehavior("onResumeFragments NONE TO DO ( DEV ERROR )  " + "pip?" + BasePlayer.isInPip(this) + " , paused?" + stateTracker.paused
                        + " , invalidApp?" + AppUtil.hasActiveSession()));
                finish();
            }
        }
    }

    @Override
    public PausableExecutor getPausableExecutor() {
        return stateTracker;
    }

    @TargetApi(26)
    @Override
    public void onPictureInPictureModeChanged(boolean isInPictureInPictureMode, Configuration newConfig) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig);

        // Leaving PiP after onStop has run and while not casting means the PiP window was closed,
        // so playback ends with a terminated event.
        if (!isInPictureInPictureMode && stateTracker.ignoreLifecycle && !operation_isCast) {
            if (fragVideoPlayer != null) {
                BaseGoogleAnalytics.getInstance().sendVideoTerminatedEvent(fragVideoPlayer.getCurrentPlaySession(), AnalyticsScreen.player);
            }
            finish();
        } else  if (!isInPictureInPictureMode && fragVideoPlayer instanceof BasePlayer.PipStopListener) {
                fragVideoPlayer.runPIPOut(stateTracker);
        }
    }

    @Override
    public void onPause() {
        // Set before super so that transactions queued during pausing go through the paused
        // executor.
        stateTracker.paused = true;
        super.onPause();
        boolean fullyBackground = !isInMultiWindowMode();
        // A running playback operation is dropped when the activity leaves the screen, but not
        // when it merely shares the screen in multi-window mode.
        if (fullyBackground && isPlaybackOperationOngoing()) {
            finish();
        }
    }

    @Override
    public void onMultiWindowModeChanged(boolean isInMultiWindowMode, Configuration newConfig) {
        super.onMultiWindowModeChanged(isInMultiWindowMode, newConfig);
    }

    @Override
    public void onTopResumedActivityChanged(boolean isTopResumedActivity) {
        super.onTopResumedActivityChanged(isTopResumedActivity);
    }

    @Override
    public void onStop() {
        stateTracker.paused = true;
        // Marks the activity as stopped; onPictureInPictureModeChanged reads this to tell a closed
        // PiP window from a return to full screen.
        stateTracker.ignoreLifecycle = true;
        super.onStop();
    }
    /////////////////////////////// LIFECYCLE

    ///////////////////////// OPERATION
    public boolean isPlaybackOperationOngoing() {
        // True while an OperationPlayback is active for this activity; getListener and onPause use
        // it to choose between operation and local handling.
        return OperationViewModel.hasActive(this, OperationPlayback.class);
    }

    private BroadcastReceiver connectionStatusChange = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Reacts only once the player fragment is ready and has rendered its first frame, and
            // only when no cellular dialog is showing already.
            if (!isCellularDialogShown(AVideoPlayer.this) && fragVideoPlayer != null && AppUtil.isLifecycleReady(fragVideoPlayer, false)) {
                if (!fragVideoPlayer.isWaitingForFirstRender()) {
                    // A switch counts as actionable only without Wi-Fi, with a SIM card and with
                    // the connected network reported as mobile.
                    if (!AppUtil.isWifiConnected() && AppUtil.hasSimCard()) {
                        NetworkInfo info = AppUtil.getConnectedNetworkInfo();
                        boolean cellularNow = false;
                        if (info != null) {
                            info.getDetailedState();
                            cellularNow = (info.getType() == ConnectivityManager.TYPE_MOBILE);
                        }
                        if (cellularNow) {
                            // actionable state
                            if (PreferencesHelper.isWifiOnly(AVideoPlayer.this)
                                    || PreferencesHelper.shouldWarnCellular(AVideoPlayer.this)) {
                                // Playback is paused before the dialog opens; the listeners resume
                                // it or finish depending on the button.
                                fragVideoPlayer.autoPlayPause(false);
                                // A Wi-Fi-only setting shows the error dialog, tagged for
                                // listeners that finish on exit; otherwise the softer cellular
                                // warning is shown.
                                if (PreferencesHelper.isWifiOnly(AVideoPlayer.this)) {
                                    PlaybackNetworkDialog.showPlaybackNetworkDialog(getString(R.string.your_wifi_connection_is_poor_update_settings_cellular_playback),
                                            getString(R.string.allow), getString(R.string.exit),
                                            "Operation_PLAY_ERROR_CELLULAR",
                                            AVideoPlayer.this);
                                } else {
                                    PlaybackNetworkDialog.showPlaybackNetworkDialog(getString(R.string.your_wifi_connection_is_poor_streaming_over_cellular),
                                            getString(R.string.dont_show_again), getString(R.string.ok),
                                            "Operation_PLAY_WARN_CELLULAR",
                                            AVideoPlayer.this);
                                }
                            }
                        }
                    }
                }
            }
        }
    };


    /**
     * Reads the content and forceRestart flag from getIntent(), which onNewIntent replaces, so it
     * starts whatever was launched last.
     */
    private Runnable startCastOperation = new Runnable() {
        @Override 
        public void run() {
			// Does nothing once the activity is no longer lifecycle-ready, e.g. after it is
			// destroyed.
			if(!AppUtil.isLifecycleReady(AVideoPlayer.this, false)) {
        		return;
			}
			// The local player, if ready, is paused before the operation begins.
			if(fragVideoPlayer != null) {
				if(AppUtil.isLifecycleReady(fragVideoPlayer, false)) {
					fragVideoPlayer.autoPlayPause(true);
				}
			}

			Content content = getIntent().getExtras().getParcelable("com.alroto.amznfiretv.fragment.VideoPlayer.content");
			boolean forceRestart = getIntent().getExtras().getBoolean("com.alroto.amznfiretv.fragment.VideoPlayer.forceRestart", false);
            OperationPlayback.startPlayback(AVideoPlayer.this, content, "VideoPlayer",
                    true, false, false, forceRestart, null,
					0, 
					false, "Play Button", null );
        }
    };

    private CastManager.StatusListener castListener = new CastManager.StatusListener() {
        @Override public void onStatusRefreshed() {
            // Remembers whether a local operation is running; if so, onChanged handles cast after
            // that operation succeeds.
            startCastAfterLocalOperationSuccess = isPlaybackOperationOngoing();
            if(!startCastAfterLocalOperationSuccess) {
                startCastOperation(true);
            }
        }
    
        @Override public void onStatusChanged() {
        }
    
        @Override
        public boolean isSafe() {
            return AppUtil.isLifecycleReady(AVideoPlayer.this, false);
        }
    };

    /**
     * Used for the network dialog when no playback operation is running; during an operation
     * getListener returns playbackOperationNetworkDialogListener instead.
     */
    private PlaybackNetworkDialog.PlaybackNetworkDialogListener playbackNetworkDialogListener = new PlaybackNetworkDialog.PlaybackNetworkDialogListener() {
        @Override
        public void onNegativeClicked(PlaybackNetworkDialog playbackNetworkDialog) {
            String tag = playbackNetworkDialog.getTag();
            // The error dialog's negative button exits the player; for the warning dialog it
            // resumes, or adds the fragment if none exists yet.
            if ("Operation_PLAY_ERROR_CELLULAR".equalsIgnoreCase(tag)) {
                finish();
            } else {
                if(fragVideoPlayer == null) {
                    putLocalPlayerFragment();
                } else {
                    fragVideoPlayer.autoPlayResume();
                }
            }
        }

        @Override
        public void onPositiveClicked(PlaybackNetworkDialog playbackNetworkDialog) {
            String tag = playbackNetworkDialog.getTag();
            if ("Operation_PLAY_ERROR_CELLULAR".equalsIgnoreCase(tag)) {
                // Both tags end with Wi-Fi-only turned off before playback goes on.
                PreferencesHelper.setWifiOnly(AVideoPlayer.this, false);
            } else {
                PreferencesHelper.setWifiOnly(AVideoPlayer.this, false);
            }
            
            if(fragVideoPlayer == null) {
                putLocalPlayerFragment();
            } else {
                fragVideoPlayer.autoPlayResume();
            }
        }

        @Override
        public void onDismiss(PlaybackNetworkDialog baseDialogFragment) {
            // Dismissing the dialog closes the player.
            finish();
        }
    };


    /**
     * Arguments are set at once, and the add is queued through stateTracker; the method returns
     * true.
     */
    private boolean putFragment(VideoPlayer video, Bundle bundle) {
        video.setArguments(bundle);
        stateTracker.execute(() -> {
            addVideoPlayerFragment(video);
        });

        return true;
    }

    private void putLocalPlayerFragment() {
        
        // The fragment is created only when arguments exist and none is set yet; an existing
        // fragment leaves everything as it is.
        if(argsFrag != null && fragVideoPlayer == null) {
            if(vImgBackground != null ) {
                RequestManager requestManager = Glide.with(this);
                requestManager.clear(vImgBackground);
            }

            // Locks to sensor landscape for playback, and drops the background image because the
            // player covers it.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            fragVideoPlayer = new VideoPlayer();
            putFragment(fragVideoPlayer, argsFrag);
        } else {
            if(fragVideoPlayer != null) {
                return;
            } else {
                // Without arguments, the latest launch extras become the arguments and the method
                // runs again to add the fragment.
                argsFrag = pendingArgsFrag;

				AppUtil.isWifiConnected();
                putLocalPlayerFragment();
            }
        }
    }

    /**
     * true runs the cast runnable at once on the caller's thread, as castListener does; false
     * posts it through stateTracker, as onChanged does after a successful operation.
     */
    private void startCastOperation(boolean withDelay) {
        if(withDelay) {
            startCastOperation.run();
        } else {
            stateTracker.post(startCastOperation);
        }
    }

    private void startOperation() {
        // Null content means nothing to play, so the activity closes.
        if(operation_content == null) {
            finish();
            return;
        }

        DownloadManagerBase downloadManagerInstance = DownloadManagerBase.instance;
        if(downloadManagerInstance != null) {
            downloadContent = downloadManagerInstance.findPlayableDownload(operation_content);
        }

        // A full download plays without a server call, unless casting, and only when launched for
        // a download or once the app is initialized.
        if(downloadContent != null && downloadContent.isFullyDownloaded(false) && !operation_isCast && (operation_isPlayDownloaded || AppUtil.isAppInitialized())) {
            putLocalPlayerFragment();
        } else {
            Content content = operation_content;
            Boolean isCast = operation_isCast;
            String pin = operation_pin;
            int rollCount = operation_autoroll_count;
            IntegrationActivity.DeepLinkData deepLinkData = operation_link;
            Class<?> callerClass = getClass();
            ((StarzApp) getApplication()).ensureInitialized();
            // Runs only in this exact class; a subclass throws here before any request is sent.
            if (!callerClass.equals(AVideoPlayer.class)) {
                throw new RuntimeException("DEV ERROR - ONLY Player Activity Should be calling this methods");
            }
            // The request is built from the snapshot, so a pin taken in onNewIntent or from the
            // deep link and the roll count go to the server with the content.
            OperationPlayback.PlaybackRequest request = new OperationPlayback.PlaybackRequest(content, isCast, -1, pin,
                    rollCount, deepLinkData);
            OperationViewModel.submitParam(this, this, OperationPlayback.class, request);
        }
        // Cleared on every path so a later resume does not start the same content again; onChanged
        // sets it again from the request.
        operation_content = null;
    }

    private StillWatchingDialog.Listener stillWatchingListener = new StillWatchingDialog.Listener() {
        @Override
        public void onNegativeButtonClicked(StillWatchingDialog confirmDialogFragment) {
            // The exit button is logged and then handled like a dismiss, which cancels the
            // operation.
            GoogleAnalytics.getInstance().sendModalClickEvent(AnalyticsModal.are_you_still_watching,getString(R.string.exit_player));
            onDismiss(confirmDialogFragment);
        }

        @Override
        public void onPositiveButtonClicked(StillWatchingDialog confirmDialogFragment) {
            GoogleAnalytics.getInstance().sendModalClickEvent(AnalyticsModal.are_you_still_watching,getString(R.string.yes_still_watching));
            OperationViewModel idle = (OperationPlayback) OperationViewModel.getOperation(AVideoPlayer.this, OperationPlayback.class);
            boolean callback = idle != null;
            if (callback) {
                operation_autoroll_count = 0; // still watching, reset the roll count
                // Both bundles get the reset count so that whichever one reaches the fragment
                // carries 0.
                if (argsFrag != null) {
                    argsFrag.putInt("com.alroto.amznfiretv.fragment.VideoPlayer.opener.roll.count", operation_autoroll_count);
                }

                if (pendingArgsFrag != null) {
                    pendingArgsFrag.putInt("com.alroto.amznfiretv.fragment.VideoPlayer.opener.roll.count", operation_autoroll_count);
                }

                loadBackgroundBitmaps(operation_content); 

                // With an operation present, it retries from the still-watching prompt; without
                // one, a ready activity just closes.
                idle.state.transitionWithRetry(true, AVideoPlayer.this);
            } else if (AppUtil.isLifecycleReady(AVideoPlayer.this, false)) {
                finish();
            }
        }

        @Override
        public void onDismiss(StillWatchingDialog dialog) {
            OperationViewModel idle = (OperationPlayback) OperationViewModel.getOperation(AVideoPlayer.this, OperationPlayback.class);
            boolean callback = idle != null;
            if (callback) {
                // Cancels the waiting operation, whose idle state onChanged then turns into a
                // result and finish.
                idle.state.cancelForced(AVideoPlayer.this);
            } else if (AppUtil.isLifecycleReady(AVideoPlayer.this, false)) {
                finish();
            }
        }
    };

    @Override
    public void onChanged(OperationViewModel.State keyedState) {
        // Each state is matched by identity against the fields of the machine that owns it.
        OperationPlayback.PlaybackState machine = (OperationPlayback.PlaybackState) keyedState.owner;
        machine.owner.logState();

        OperationViewModel op = machine.owner;
        if (keyedState == machine.success) {
            Content playContent = ((OperationPlayback.PlaybackRequest) ((OperationPlayback) op).param).content;
            // The request's content becomes the snapshot again and goes into both bundles, so the
            // fragment plays exactly what the operation resolved.
            operation_content = playContent;
            
            if(argsFrag != null) {
                argsFrag.putParcelable("com.alroto.amznfiretv.fragment.VideoPlayer.content", playContent);
            }
            
            if(pendingArgsFrag != null) {
                pendingArgsFrag.putParcelable("com.alroto.amznfiretv.fragment.VideoPlayer.content", playContent);
            }
            
            PlaySession playSession = ((OperationPlayback)op).resultEpisode;
            // Success without a play session adds no fragment and only starts the machine again.
            if(playSession == null) {
                machine.start(this);
            } else {
                // handle surrogate casting
                if(startCastAfterLocalOperationSuccess && !((OperationPlayback.PlaybackRequest) ((OperationPlayback) op).param).isCast
                && CastManager.isCastActive()
                && fragVideoPlayer == null
                && OperationPlayback.loadDownloadInfo(null, playSession, true, this)) {
                    startCastOperation(false);
                    machine.start(this);
                    return;
                }
              
                // Cleared so that a later success without a cast refresh plays locally.
                startCastAfterLocalOperationSuccess = false;

                // Cast requests add no local fragment; otherwise one is added only if none exists.
                if (fragVideoPlayer == null && !((OperationPlayback.PlaybackRequest) ((OperationPlayback) op).param).isCast) {
                    putLocalPlayerFragment();
                } 

                machine.start(this);
            }
        } else if (keyedState == machine.ruStillWatchingNeeded) {
                // startOperation has nulled operation_content: the dialog and its answer read the
                // operation's content.
                operation_content = ((OperationPlayback.PlaybackRequest) ((OperationPlayback) op).param).content;
                if(operation_content != null && operation_content.getParent() != null)  {
                    loadBackgroundBitmaps(operation_content.getParent());
                }
            GoogleAnalytics.getInstance().sendModalViewEvent(AnalyticsModal.are_you_still_watching);

            // The title is built from the episode title and upper-cased for the dialog header.
            String title = getString(R.string.still_watching_episode, operation_content.title).toUpperCase();
            String okText = getString(R.string.yes_still_watching);
            String cancelText = getString(R.string.exit_player);

            ConfirmDialogFragment dialogFragment = ConfirmDialogFragment.newInstance(StillWatchingDialog.class,
                    StillWatchingDialog.Listener.class, title, "", okText, cancelText);

            // Shown under a tag that getListener maps to stillWatchingListener; the machine is
            // started again while the dialog waits.
            BaseDialogFragment.show(dialogFragment, "StillWatchingDialog", this, null);
            machine.start(this);
        } else if(keyedState == machine.openDetailPage) {
            showWait();
			// Returns the requested content with RESULT_SILENT_OPEN so the caller can open its
			// detail page.
			Intent intent = new Intent();
            Content content = ((OperationPlayback.PlaybackRequest) ((OperationPlayback)op).param).content;
			intent.putExtra("com.alroto.amznfiretv.fragment.VideoPlayer.content", content);
			setResult(RESULT_SILENT_OPEN, intent);
			finish();
        } else if(keyedState == machine.idle && machine.getLastStateIfIdle() == machine.promptInputDismissed) { 
            // A dismissed still-watching prompt with a parent item marks the parent's rating as
            // counted and returns RESULT_OK with the content; any other dismissed prompt returns
            // RESULT_CANCELED.
            if (machine.resumeState == machine.ruStillWatchingNeeded && operation_content != null && operation_content.getParent() != null) {
                HandheldUiUtils.markRatingCounted(operation_content.getParent(), this);
                Intent i = new Intent();
                i.putExtra("com.alroto.amznfiretv.fragment.VideoPlayer.content", operation_content);
                setResult(Activity.RESULT_OK, i);
            } else {
                setResult(Activity.RESULT_CANCELED);
            }
            finish();
        } else if(keyedState == machine.idle && machine.getLastStateIfIdle() == machine.promptWait) {
            setResult(Activity.RESULT_CANCELED);
            finish();
        } else if(HandheldUiUtils.showOperationError(machine, this, false)) {
        } else {
            machine.start(this);
        }
    }

   /////////////////////////////////////////// OPERATION
    
    ////////////////////////////////////////////////////////////////// DIALOGS
    private DrawableDialog.DrawableDialogHost errorDialogListener = new PlaybackResumeListener();
	@Override
	public BaseDialogFragment.DismissListener<?> getListener(BaseDialogFragment dialog) {
        // Listeners are picked by dialog class and tag; a dialog that matches no branch gets null.
        if (dialog instanceof DrawableDialog && "Operation_ERROR_DLG".equalsIgnoreCase(dialog.getTag())) {
            return errorDialogListener;
        } else if (dialog instanceof ConfirmDialog && "Operation_PLAY_AGE_CHECK".equalsIgnoreCase(dialog.getTag())) {
            return ageGateListener;
        } else if (dialog instanceof ConfirmDialog && "Operation_PLAY_AFFILIATE_RATING".equalsIgnoreCase(dialog.getTag())) {
            return affiliateRatingDialogListener;
        } else if (dialog instanceof ForgotPinDialog && "Operation_PLAY_PIN_INPUT".equalsIgnoreCase(dialog.getTag())) {
            return pinDialogListener;
        } else if(dialog instanceof PlaybackNetworkDialog) {
            // A network dialog belongs to the operation while one is running, and to the local
            // player otherwise.
            if (isPlaybackOperationOngoing()) {
                return playbackOperationNetworkDialogListener;
            } 

            return playbackNetworkDialogListener;
        } else if(dialog instanceof StillWatchingDialog) {
            return stillWatchingListener;
        }

        return null;
    }

    private ForgotPinDialog.ForgotPinDialogListener pinDialogListener = new PinInputListener();
    private ConfirmDialog.ConfirmDialogListener affiliateRatingDialogListener = new ParentalControlsListener();
    private ConfirmDialog.ConfirmDialogListener ageGateListener = new PlaybackDialogListener();
    private PlaybackNetworkDialog.PlaybackNetworkDialogListener playbackOperationNetworkDialogListener = new PlaybackSheetListener();
   ////////////////////////////////////////// DIALOGS (End)

    @Override 
	public void showWait() {
		// Showing and hiding are idempotent, so repeat calls from several resume paths leave the
		// overlay unchanged.
		if(vwait.getVisibility() == View.VISIBLE) {
			return;
		}
		vwait.setVisibility(View.VISIBLE);
	}
	
	@Override 
	public void hideWait() {
		if(vwait.getVisibility() == View.GONE) {
			return;
		}
		vwait.setVisibility(View.GONE);
	}

    @Override
    public boolean removeOnlyOnDestroy() {
        return true;
    }

    /////////////////////////// BACK
    @Override
    public void onBackPressed() {
        // A ready fragment gets the first chance to consume back, e.g. to leave a sheet it shows,
        // before the activity handles it.
        if (AppUtil.isLifecycleReady(fragVideoPlayer, false) && fragVideoPlayer.onBackPressed()) {
            return;
        }
        super.onBackPressed();
    }

    @Override
    public void onUserLeaveHint() {
        super.onUserLeaveHint();

        // Pressing home during started playback enters PiP, unless PiP is already active or the
        // fragment reports isStopNoRoll, and saves progress to continue watching.
        if (fragVideoPlayer != null && fragVideoPlayer.isStarted() && !BasePlayer.getInstance().isPipActive(false) && !fragVideoPlayer.isStopNoRoll()) {
            fragVideoPlayer.startPIP();
            fragVideoPlayer.updateContinueWatching();
        }    
    }
    /////////////////////////// BACK (End)

    @Override public Pair<RecommendedCarousel, Content> getLastRecommenderCarousel() {
        return lastActionedRecommenderCarousel;
     }

    @Override public void set(Pair<RecommendedCarousel, Content> lastActionedRecommenderCarousel) {
        this.lastActionedRecommenderCarousel = lastActionedRecommenderCarousel;
    }

    @Override
    public Pair<RecommendedCarousel, Content> resetLastRecommenderCarousel() {
        // Returns the stored entry and clears it, so each action is reported only once.
        Pair<RecommendedCarousel, Content> pair = lastActionedRecommenderCarousel;
        lastActionedRecommenderCarousel = null;
        return pair;
    }
}
