/*
 * Holds the shared state and control flow of a video player and leaves engine work, such as
 * preparing sources, rendering and reading positions, to abstract methods. A caller attaches a
 * SurfaceView and a PlayerListener with setSurfaceView, then open or openMedia records the URL,
 * either a license URL or offline keys, and a start position. Once the surface exists,
 * restartOrResume runs openRunnable, which clears the track tables and calls prepareSource.
 * SurfaceInfo records, kept per listener in surfaceInfos, say whether each holder's surface exists
 * and whether surfaceCallback is registered on it. The surface callback, focus listener and
 * noisy-audio receiver act through setPlayWhenReady, which callers use with true to pause, and
 * releasePlayer stops the engine and tells the listener.
 */
package app.player;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.media.AudioManager;
import android.media.MediaDrm;
import android.media.UnsupportedSchemeException;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.google.android.exoplayer2.Format;
import com.alroto.android.starzcommon.IntegrationActivity;
import com.alroto.android.starzcommon.operationhelper.OperationPlayback;
import com.alroto.android.starzcommon.reporting.tealium.BaseEventStream;
import com.alroto.android.starzcommon.util.AppUtil;
import com.alroto.android.starzcommon.util.L;
import com.alroto.android.starzcommon.util.RootDetector;

import app.activation.LoaderRegistry;
import app.content.Content;
import app.content.PromotedLink;
import com.google.android.exoplayer2.source.MediaSource;
import app.language.AudioCodec;
import app.language.LanguageCode;
import app.network.ErrorUtils;
import reporting.ErrorReporter;
import sd.DevSettings;
import app.tracking.EventKey;
import app.tracking.EventTracker;
import app.util.SortOrder;

import java.io.IOException;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class BasePlayer implements MediaSessionManager.PlaybackProvider {
    /**
     * Process-wide player returned by getInstance. pickTrackPerLang casts through it to read
     * preferredCodecs, and TrackCreator looks up live tracks in it, so it must be assigned before
     * either runs.
     */
    public static PlaySessionHolder instance;
    /**
     * Identifies the DRM scheme that drmInfoJson queries through MediaDrm; the two longs are the
     * UUID's most and least significant 64 bits.
     */
    public static final UUID drmSchemeUuid = new UUID(-1301668207276963122L, -6645017420763422227L);

    static {
        new UUID(-7348484286925749626L, -6083546864340672619L);
    }

    /**
     * Copied from autoplayOnStart each time openRunnable prepares a source, and set to the
     * computed state when setPlayWhenReady is called with forceOnReady. While it is set, a false
     * request that is neither forceOnReady nor forceOnPlaying is dropped if isPlaying2() is true.
     */
    public boolean autoPlayPending;
    /**
     * A playback error report waiting for a listener, and when it was raised (PlaybackError).
     */
    public ErrorReportTask pendingErrorReport;
    public long pendingErrorTime;
    public boolean analyticsEnabled;
    public IntegrationActivity.IntegrationPlayback integrationPlayback;
    /**
     * The deep link whose content the player offers to play (OperationPlayback.handleDeeplink
     * starts it when the same link comes again); null when there is none.
     */
    public IntegrationActivity.DeepLinkData overlayContent;
    /**
     * Set by audioFocusListener on any of the three loss codes and cleared on either gain code;
     * updateFocusAndScreen also sets it to the opposite of its requestFocus argument.
     * resumeIfAllowed reads it to leave a suspended, still preparing player alone.
     */
    public boolean audioFocusLost = false;
    /**
     * The last focus code received, unhandled ones included, so a repeated code does not call
     * setPlayWhenReady again. setPlayWhenReady resets it to 0 when isPlaying2() ends up false, so
     * the next loss or gain code counts as a change.
     */
    public int lastFocusChange = 0;

    public boolean initialized = false;

    /**
     * The open request. openMedia stores these together when a different URL or DRM arrives, and
     * openRunnable and retryOnError reuse them. releasePlayer clears mediaUrl unless isClear or
     * completed is passed, and setSurfaceView with reset clears the whole set.
     */
    public String mediaUrl = null;
    public String drmLicenseUrl = null;
    public byte[] drmKeys = null;
    public long mediaStartMs = 0L;
    public boolean autoplayOnStart = false;
    public boolean needsRestart = false;

    public SurfaceView surfaceView = null;
    public PlayerListener listener = null;
    public final androidx.lifecycle.MutableLiveData<Boolean> playingLiveData = new androidx.lifecycle.MutableLiveData<>();

    /**
     * Seekable window bounds that seekTo clamps targets to; both start at -1.
     */
    public long windowStartMs = -1L;
    public long windowEndMs = -1L;
    /**
     * Returned by getDuration while the engine is live; getDuration gives -1 otherwise.
     */
    public long durationMs = -1L;
    /**
     * Position cache: getCurrentPosition refreshes it from the engine while the surface is ready
     * and returns it unchanged while the surface is gone.
     */
    public long lastPositionMs = -1L;
    /**
     * Buffered-position cache that PositionPoller keeps in the same way.
     */
    public long lastKnownPositionMs = -1L;
    /**
     * Set together by openRunnable and cleared together by releasePlayer or by a failed
     * prepareSource. preparing also makes notifyBusy drop not-busy notices, and it makes
     * retryOnError retry even without fromPrepare or reopen.
     */
    public boolean mediaOpened = false;
    public boolean preparing = false;
    public boolean seeking = false;
    public boolean loading = false;
    public boolean resumeFlag = false;

    /**
     * Remembered even when they cannot be applied, so openRunnable can push the volume to a
     * freshly prepared engine. volume is clamped to 0..1 only when it is applied.
     */
    public float volume = 1.0F;
    public boolean muted = false;
    /**
     * Maps each listener to the SurfaceInfo of every SurfaceHolder it attached. Access is
     * synchronized on this map, and findSurfaceInfo searches every listener's map and returns the
     * first match.
     */
    public final HashMap<PlayerListener, Map<SurfaceHolder, SurfaceInfo>> surfaceInfos = new HashMap<>();

    /**
     * Track lists filled by the engine. openRunnable clears them, and every per-language table
     * below, before each prepareSource, so nothing from the previous media remains.
     */
    public final ArrayList<VideoTrack> videoTracks = new ArrayList<>();
    public final ArrayList<AudioTrack2> audioTracks = new ArrayList<>();
    public final ArrayList<TextTrack> subtitleTracks = new ArrayList<>();

    /**
     * The chosen track per language. subtitleByLang and forcedSubtitleByLang are rebuilt by
     * rebuildTrackMaps, and getSelectableLangs offers languages found in the audio table or the
     * regular subtitle table.
     */
    public final HashMap<LanguageTag, StorageHandler> audioTracksByLang = new HashMap<>();
    public final HashMap rendererCache = new HashMap<>();
    public final HashMap<LanguageTag, StorageHandler> subtitleByLang = new HashMap<>();
    public final HashMap<LanguageTag, StorageHandler> forcedSubtitleByLang = new HashMap<>();

    /**
     * Maps a language to its audio variants. Only a language with a non-empty list counts as
     * available in hasTracks, isLangAvailable and getAvailableLangs.
     */
    public final HashMap<LanguageTag, List<AudioLang>> availableLangs = new HashMap<>();
    /**
     * Both are reset to naTag when openMedia takes a different media, and setSurfaceView sets
     * currentLang to English.
     */
    public LanguageTag currentLang = LanguageTag.naTag;
    public LanguageTag preferredLang = LanguageTag.naTag;
    public Integer pendingIndex = null;
    public LanguageTag pendingLang = null;
    public LanguageTag pendingSubLang = null;
    public final MediaSessionManager mediaSessionManager = new MediaSessionManager(this);
    /**
     * Attempts already made by retryOnError, which allows attempts up to 4. It is reset to 0 when
     * openMedia takes a different URL or setSurfaceView resets.
     */
    public Integer retryCount = 0;
    // A pause requested while the surface was not ready, applied once playback resumes.
    public boolean restartRequested = false;
    /**
     * Passed by restartOrResume as forceOnPlaying, so a deferred request is not dropped by the
     * autoPlayPending check. openMedia sets it together with restartRequested, and so does
     * setPlayWhenReady while the surface is missing.
     */
    public boolean resumeAfterFailure = false;
    /**
     * A task that setSurfaceView replays only when a listener attaches less than 1000 ms after
     * lastDetachTimeMs; every attach clears it either way.
     */
    public Runnable pendingRunnable = null;
    public long lastDetachTimeMs = -1L;
    public final PlaybackStats playbackStats = new PlaybackStats();
    /**
     * Cleared together with the track tables by openRunnable.
     */
    public final HashMap selectedTracks = new HashMap<>();

    /**
     * Registered at most once per holder, which SurfaceInfo.callbackAttached guards, and removed
     * by clearListener. Every holder it hears from must already have a SurfaceInfo.
     */
    public final SurfaceHolder.Callback2 surfaceCallback = new SurfaceHolder.Callback2() {
        @Override
        public final void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            // Size or format changes are forwarded only while an engine is live on a surface
            // marked ready.
            if (!isReleased() && isSurfaceReady()) {
                onSurfaceChanged();
            }
        }

        @Override
        public final void surfaceCreated(SurfaceHolder holder) {
            // Holders reach this callback only after setSurfaceView has recorded them, so a
            // missing record is thrown as a programming error.
            SurfaceInfo info = findSurfaceInfo(holder);
            if (info == null) {
                throw new RuntimeException("DEV ERROR - No Info for such Surface");
            }
            holder.getSurfaceFrame().width();
            holder.getSurfaceFrame().height();
            Objects.toString(holder.getSurface());
            // The old flag is kept so that a repeat creation of a surface already marked ready,
            // with an engine already live, returns without reopening. renderReady stays true from
            // here on.
            boolean wasSurfaceReady = info.surfaceReady;
            info.surfaceReady = true;
            info.renderReady = true;
            SurfaceView current = surfaceView;
            SurfaceHolder infoHolder = info.holder;
            SurfaceView infoView = info.view;
            // Only the player's current view, through its own holder and with a URL to play,
            // starts playback; surfaces of other views are only marked ready. Example: a view kept
            // by an earlier listener is created again, so it becomes ready but nothing opens.
            if (infoView == current && infoHolder == current.getHolder() && mediaUrl != null) {
                // With no engine live, attachSurface runs under the player's lock after a second
                // isReleased check, the same double check openMedia uses, and then restartOrResume
                // opens the media.
                if (isReleased()) {
                    Objects.toString(infoView);
                    Objects.toString(surfaceView);
                    synchronized (BasePlayer.this) {
                        if (isReleased()) {
                            attachSurface();
                        }
                    }
                } else if (wasSurfaceReady) {
                    Objects.toString(infoView);
                    Objects.toString(surfaceView);
                    return;
                }
                // Opens the media when released; otherwise it rebinds the surface and applies the
                // deferred play state.
                restartOrResume();
                return;
            }
            Objects.toString(infoView);
            Objects.toString(surfaceView);
            Objects.toString(infoHolder);
            Objects.toString(surfaceView.getHolder());
        }

        @Override
        public final void surfaceDestroyed(SurfaceHolder holder) {
            SurfaceInfo info = findSurfaceInfo(holder);
            if (info == null) {
                throw new RuntimeException("DEV ERROR - No Info for such Surface");
            }
            holder.getSurfaceFrame().width();
            holder.getSurfaceFrame().height();
            // Only a live engine reacts. Without a listener the engine is released with isClear
            // false, which also clears mediaUrl. With a listener, only the current view's surface
            // calls setPlayWhenReady(true), and the media is kept for a later surfaceCreated to
            // rebind.
            if (!isReleased()) {
                if (listener == null) {
                    releasePlayer(false, false, false, false);
                    info.surfaceReady = false;
                    return;
                }
                SurfaceView current = surfaceView;
                if (info.view == current && info.holder == current.getHolder()) {
                    // always auto-pause video playback
                    setPlayWhenReady(Boolean.TRUE, false, false);
                    logEvent("surfaceDestroyed");
                }
            }
            // Every path that does not throw ends with the surface marked not ready, so
            // isSurfaceReady turns false and later calls defer their work.
            info.surfaceReady = false;
        }

        @Override
        public final void surfaceRedrawNeeded(SurfaceHolder holder) {
            holder.getSurfaceFrame().width();
            holder.getSurfaceFrame().height();
        }
    };

    public long seekTargetMs = -1L;
    public long seekStartTimeMs = -1L;

    public final Runnable openRunnable = new Runnable() {
        @Override
        public final void run() {
            // The whole open runs under the player's lock, so releasePlayer, which is also
            // synchronized on the player, cannot interleave with it.
            synchronized (BasePlayer.this) {
                integrationPlayback = null;
                // integrationPlayback is cleared even when the task leaves early; the open itself
                // goes ahead only while no engine is live, and AppUtil then checks that it runs on
                // the main thread.
                if (!isReleased()) {
                    return;
                }
                AppUtil.checkMainThread();
                releaseRenderer();
                // These flags are raised before prepareSource and rolled back together if it
                // returns false, which leaves the player as if nothing had been opened.
                loading = true;
                preparing = true;
                mediaOpened = true;
                resumeFlag = needsRestart;
                notifyBusy("Opening " + mediaUrl, true);
                videoTracks.clear();
                audioTracks.clear();
                subtitleTracks.clear();
                audioTracksByLang.clear();
                rendererCache.clear();
                subtitleByLang.clear();
                forcedSubtitleByLang.clear();
                selectedTracks.clear();
                if (!prepareSource()) {
                    loading = false;
                    preparing = false;
                    mediaOpened = false;
                    return;
                }
                // Only after a successful prepare: the autoplay intent is copied, the media
                // session starts for a listener that implements SessionControls, and the
                // remembered volume is pushed to the new engine.
                autoPlayPending = autoplayOnStart;
                PlayerListener current = listener;
                if (current instanceof MediaSessionManager.SessionControls) {
                    mediaSessionManager.start((MediaSessionManager.SessionControls) current);
                }
                setVolume(volume, false);
                setMuted(muted);
            }
        }
    };

    public final PositionPoller positionPoller = new PositionPoller(this);

    /**
     * Calls setPlayWhenReady(true) on any loss code and setPlayWhenReady(false) on either gain
     * code, but only when the code differs from the previous one. Example: LOSS_TRANSIENT then
     * GAIN calls it twice, a second GAIN in a row does nothing, and an unhandled code is
     * remembered without any call.
     */
    public final AudioManager.OnAudioFocusChangeListener audioFocusListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public final void onAudioFocusChange(int focusChange) {
            int previousFocusChange = lastFocusChange;
            boolean isHandled = true;
            switch (focusChange) {
                case AudioManager.AUDIOFOCUS_LOSS:
                    audioFocusLost = true;
                    break;
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                    audioFocusLost = true;
                    break;
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                    audioFocusLost = true;
                    break;
                case AudioManager.AUDIOFOCUS_GAIN:
                    audioFocusLost = false;
                    break;
                case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT:
                    audioFocusLost = false;
                    break;
                default:
                    isHandled = false;
                    break;
            }
            if (isHandled && previousFocusChange != focusChange) {
                setPlayWhenReady(audioFocusLost, false, false);
            }
            lastFocusChange = focusChange;
        }
    };

    /**
     * Each player created registers its own noisy-audio receiver on the application context; the
     * receiver calls setPlayWhenReady(true) only while an engine is live.
     */
    public BasePlayer() {
        initialized = false;
        // Pauses playback when the audio output is disconnected.
        BroadcastReceiver noisyReceiver = new BroadcastReceiver() {
            @Override
            public final void onReceive(Context context, Intent intent) {
                if (!isReleased()) {
                    setPlayWhenReady(Boolean.TRUE, false, false);
                }
            }
        };
        // Deferred seek handler; it is created but never scheduled.
        new Runnable() {
            @Override
            public final void run() {
                if (seekStartTimeMs > 0L) {
                    long elapsed = System.currentTimeMillis() - seekStartTimeMs;
                    if (elapsed > 0L * 3L / 4L && !isReleased() && isSurfaceReady()) {
                        seeking = true;
                        notifySeekStart(getCurrentPosition());
                        long currentPosition = getCurrentPosition();
                        long target = seekTargetMs;
                        if (currentPosition > target) {
                            mediaSessionManager.updatePlaybackState(4, -1L);
                        } else if (currentPosition < target) {
                            mediaSessionManager.updatePlaybackState(5, -1L);
                        }
                        long result = computeSeekTarget(seekTargetMs);
                        notifyBusy("Seeking to " + DateUtils.formatElapsedTime(result / 1000L), result > -1L);
                    }
                }
            }
        };
        initialized = false;
        AppUtil.appContext.registerReceiver(noisyReceiver, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
    }

    /**
     * Keeps only tracks whose code is in the holder's preferredCodecs, and per language keeps the
     * track whose code comes earliest in that list. Tracks without a language go under English
     * unless English is already present. Example with codes [x, y]: fr/y, fr/x, none/y, en/x gives
     * fr→x (index 0 beats 1), then English→none/y, then en/x replaces it because x beats y.
     */
    public static HashMap<LanguageTag, StorageHandler> pickTrackPerLang(ArrayList<StorageHandler> trackList) {
        final List<String> codes = Arrays.asList(((PlaySessionHolder) getInstance()).preferredCodecs);
        HashMap<LanguageTag, StorageHandler> tracks = new HashMap<>();
        for (StorageHandler trackJson : trackList) {
            if (!codes.contains(trackJson.getCode())) {
                trackJson.toString();
                continue;
            }
            if (trackJson.language == LanguageTag.naTag && tracks.containsKey((LanguageCode.ENGLISH).languageTag)) {
                continue;
            }
            if (trackJson.language == LanguageTag.naTag) {
                tracks.put(LanguageCode.ENGLISH.languageTag, trackJson);
            } else if (!tracks.containsKey(trackJson.language)
                    || codes.indexOf(trackJson.getCode()) < codes.indexOf(tracks.get(trackJson.language).getCode())
            ) {
                tracks.put(trackJson.language, trackJson);
            }
        }
        tracks.toString();
        Objects.toString(codes);
        trackList.toString();
        return tracks;
    }

    /**
     * Builds a JSON summary of the scheme's MediaDrm properties for the PLAYBACK_FINISHED event,
     * with HDCP, session and security-level fields added from API 28. It returns an empty object
     * when the scheme is unsupported, records any failure under "Error" instead of throwing, and
     * releases MediaDrm in finally.
     */
    public static JSONObject drmInfoJson() {
        JSONObject drmInfo = new JSONObject();
        try {
            int apiLevel = Build.VERSION.SDK_INT;
            if (MediaDrm.isCryptoSchemeSupported(drmSchemeUuid)) {
                MediaDrm mediaDrm = null;
                try {
                    mediaDrm = new MediaDrm(drmSchemeUuid);
                    drmInfo.put("vendor", mediaDrm.getPropertyString("vendor"));
                    drmInfo.put("version", mediaDrm.getPropertyString("version"));
                    drmInfo.put("securityLevel", mediaDrm.getPropertyString("securityLevel"));
                    drmInfo.put("algorithm", mediaDrm.getPropertyString("algorithms"));
                    drmInfo.put("description", mediaDrm.getPropertyString("description"));
                    if (apiLevel >= 28) {
                        drmInfo.put("max_security_level", MediaDrm.getMaxSecurityLevel());
                        drmInfo.put("max_hdcp_level", mediaDrm.getMaxHdcpLevel());
                        drmInfo.put("max_session_count", mediaDrm.getMaxSessionCount());
                        drmInfo.put("open_session_count", mediaDrm.getOpenSessionCount());
                        drmInfo.put("connected_hdcp_level", mediaDrm.getConnectedHdcpLevel());
                    }
                } catch (UnsupportedSchemeException e) {
                    drmInfo.put("Error", ErrorUtils.describeThrowable(e));
                } finally {
                    if (mediaDrm != null) {
                        mediaDrm.release();
                    }
                }
            }
        } catch (Exception e) {
            try {
                drmInfo.put("Error", ErrorUtils.describeThrowable(e));
            } catch (JSONException ee) {
                // avoid error reporting on error reporting
            }
        }
        return drmInfo;
    }

    /**
     * False when the owner's lifecycle is not ready or the API level is below 26. A Fragment is
     * judged by its hosting activity through a recursive call.
     */
    public static boolean isInPip(androidx.lifecycle.LifecycleOwner source) {
        boolean pip = false;
        if (!AppUtil.isLifecycleReady(source, false)) return false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (source instanceof Activity) {
                pip = ((Activity) source).isInPictureInPictureMode();
            } else if (source instanceof Fragment) {
                pip = isInPip(((Fragment) source).getActivity());
            }
        }
        return pip;
    }

    public static boolean hasPipFeature() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
                AppUtil.appContext.getPackageManager()
                        .hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE);
    }

    public static void stripLastPathSegment(String licenseUrl) {
        if (TextUtils.isEmpty(licenseUrl)) {
            return;
        }
        int lastIndexOf = licenseUrl.lastIndexOf("/");
        if (lastIndexOf > 0) {
            licenseUrl.substring(0, lastIndexOf);
        }
    }

    /**
     * A delay of zero or less posts at once; otherwise the post is delayed on the main thread.
     */
    public static void postDelayed(Runnable openRunnable, long delayMs) {
        if (delayMs <= 0L) {
            AppUtil.postOnMainThread(openRunnable);
        } else {
            AppUtil.postDelayedOnMain(openRunnable, delayMs, false);
        }
    }

    public static final BasePlayer getInstance() {
        PlaySessionHolder current = instance;
        if (current != null) {
            return current;
        }
        return null;
    }

    /**
     * Puts each track on its own line prefixed by its index, e.g. two tracks give
     * "\n[0]:{...}\n[1]:{...}". A null list gives an empty string.
     */
    public static String tracksToString(List<? extends MediaTrack2> tracks) {
        String result = "";
        if (tracks == null) {
            return "";
        }
        for (int i = 0; i < tracks.size(); i++) {
            result = result + "\n[" + i + "]:" + String.valueOf(tracks.get(i));
        }
        return result;
    }

    /**
     * Same format as tracksToString, but the array must not be null.
     */
    public static String objectsToString(JSONObject[] objects) {
        String result = "";
        for (int i = 0; i < objects.length; i++) {
            result = result + "\n[" + i + "]:" + objects[i];
        }
        return result;
    }

    /**
     * The union of languages that have an audio or a regular subtitle entry, keeping only keys
     * whose entry is non-null. The order follows HashSet iteration, so it is unspecified.
     */
    public final ArrayList<LanguageTag> getSelectableLangs() {
        ArrayList<LanguageTag> result = new ArrayList<>();
        HashSet<LanguageTag> langs = new HashSet<>();
        langs.addAll(audioTracksByLang.keySet());
        langs.addAll(subtitleByLang.keySet());
        for (LanguageTag key : langs) {
            if (hasLangTrack(key)) {
                result.add(key);
            }
        }
        return result;
    }

    /**
     * Makes the view the current one and its listener the active one. It requests audio focus and
     * keeps the screen on, records or reuses the holder's SurfaceInfo, switches listeners,
     * registers the surface callback and reads the current surface state; with reset it also
     * forgets the open request and the stats.
     */
    public final void setSurfaceView(SurfaceView view, PlayerListener newListener, boolean reset, boolean analytics) {
        Objects.toString(view);
        Objects.toString(newListener);
        this.surfaceView = view;
        boolean secure = true;
        updateFocusAndScreen(true, false);
        analyticsEnabled = analytics;
        // Looks the holder up under the new listener's own map, creating that map if needed. An
        // existing record must hold the same holder, since SurfaceInfo copies view.getHolder()
        // when it is built.
        SurfaceInfo info = getSurfaceMap(newListener, true).get(this.surfaceView.getHolder());
        if (info == null) {
            Map<SurfaceHolder, SurfaceInfo> map = getSurfaceMap(newListener, false);
            SurfaceHolder holder = this.surfaceView.getHolder();
            info = new SurfaceInfo(this.surfaceView, newListener);
            map.put(holder, info);
            checkListenerMap();
        } else {
            SurfaceHolder holder = this.surfaceView.getHolder();
            if (info.holder != holder) {
                throw new RuntimeException("DEV ERROR - WILL NEVER HAPPEN");
            }
        }
        Objects.toString(view);
        Objects.toString(newListener);
        // A different listener first loses its surfaces and callbacks through clearListener.
        PlayerListener previous = listener;
        if (newListener != previous) {
            clearListener(previous);
        }
        // isClear true stops the engine but keeps mediaUrl and the DRM data, so the same media can
        // be reopened when the surface is created.
        if (reset || isReleased()) {
            releasePlayer(false, false, true, false);
        }
        // With no listener given, the view's context becomes the listener when it implements
        // PlayerListener.
        listener = newListener;
        if (newListener == null && PlayerListener.class.isAssignableFrom(this.surfaceView.getContext().getClass())) {
            listener = (PlayerListener) this.surfaceView.getContext();
        }
        // Example: a detach at time t and an attach at t+400 ms posts the pending task, while an
        // attach at t+1500 ms drops it. While lastDetachTimeMs is -1 the gap is huge, so nothing
        // is posted.
        if (listener != null && System.currentTimeMillis() - lastDetachTimeMs < 1000L) {
            Runnable pending = this.pendingRunnable;
            if (pending != null) {
                AppUtil.postOnMainThread(pending);
            }
        }
        this.pendingRunnable = null;
        // The callback is added once per holder; clearListener resets this flag when it removes
        // the callback, so a later attach adds it again.
        if (!info.callbackAttached) {
            this.surfaceView.getHolder().addCallback(surfaceCallback);
            info.callbackAttached = true;
        }
        SurfaceHolder infoHolder = info.holder;
        boolean valid;
        // Readiness is read from the holder's current surface instead of waiting for
        // surfaceCreated. renderReady only ever turns on here.
        if (infoHolder.getSurface() != null && infoHolder.getSurface().isValid()) {
            valid = true;
        } else {
            valid = false;
        }
        info.surfaceReady = valid;
        info.renderReady = valid || info.renderReady;
        currentLang = LanguageCode.ENGLISH.languageTag;
        // A secure surface keeps the video out of screenshots and non-secure displays; only the
        // developer capture setting turns this off.
        this.surfaceView.setSecure(DevSettings.instance != null && DevSettings.isCaptureEnabled() ? false : secure);
        refreshSurface();
        // A reset forgets the whole open request, the retry count and the stats counters, so the
        // next openMedia is treated as new media.
        if (reset) {
            drmLicenseUrl = null;
            mediaUrl = null;
            drmKeys = null;
            needsRestart = false;
            resumeAfterFailure = false;
            restartRequested = false;
            autoplayOnStart = false;
            mediaStartMs = 0L;
            retryCount = 0;
            PlaybackStats stats = this.playbackStats;
            stats.lastChanged = 0;
            stats.downloadBytes = 0L;
            stats.downloadTime = 0L;
            stats.discardEnd = 0L;
            stats.discardStart = 0L;
            stats.discardCount = 0L;
            stats.bandwidth = 0L;
            stats.renderTime = 0L;
        }
    }

    /**
     * Same test as isLangAvailable: a language counts only with a present, non-empty audio list.
     */
    public final boolean hasTracks(LanguageTag lang) {
        HashMap<LanguageTag, List<AudioLang>> map = availableLangs;
        return map.get(lang) != null && !map.get(lang).isEmpty();
    }

    /**
     * False when there is no view, no holder, or no SurfaceInfo for the holder; otherwise the
     * holder's surfaceReady flag.
     */
    public final boolean isSurfaceReady() {
        SurfaceView view = surfaceView;
        if (view != null && view.getHolder() != null) {
            SurfaceInfo info = findSurfaceInfo(surfaceView.getHolder());
            if (info == null) {
                return false;
            }
            return info.surfaceReady;
        }
        return false;
    }

    /**
     * Same lookup as isSurfaceReady, but it reads the sticky renderReady flag, which stays true
     * after the surface goes away.
     */
    public final boolean isRenderReady() {
        SurfaceView view = surfaceView;
        if (view != null && view.getHolder() != null) {
            SurfaceInfo info = findSurfaceInfo(surfaceView.getHolder());
            if (info == null) {
                return false;
            }
            return info.renderReady;
        }
        return false;
    }

    /**
     * isReleasedOrReleasing(true) checks isReleased() alone, so with interrupt a released player
     * reports false. Otherwise the fragment's activity is asked first, then the activity found
     * from the view.
     */
    public final boolean isPipActive(boolean interrupt) {
        if (isReleasedOrReleasing(true) && interrupt) {
            return false;
        }
        Fragment fragment = getFragment(interrupt);
        if (AppUtil.isLifecycleReady(fragment, false)) {
            return isInPip(fragment.getActivity());
        }
        androidx.fragment.app.FragmentActivity activity;
        if (surfaceView != null && (!isReleasedOrReleasing(true) || !interrupt)) {
            activity = AppUtil.getActivityFromView(surfaceView);
        } else {
            activity = null;
        }
        if (AppUtil.isContextReady(activity)) {
            return isInPip(activity);
        }
        return false;
    }

    // Other names callers use.

    public final boolean isInPipMode(boolean interrupt) {
        return isPipActive(interrupt);
    }

    public final boolean isPaused() {
        return isPlaying2();
    }

    public final Boolean setPaused(Boolean pause, boolean forceOnReady, boolean forceOnPlaying) {
        return setPlayWhenReady(pause, forceOnReady, forceOnPlaying);
    }

    public final void attachView(SurfaceView view, PlayerListener newListener, boolean reset, boolean analytics) {
        setSurfaceView(view, newListener, reset, analytics);
    }

    public final void openInternal(String url, String licenseUrl, byte[] keys, long startMs, boolean autoplay, boolean restart) {
        openMedia(url, licenseUrl, keys, startMs, autoplay, restart);
    }

    /**
     * Media session commands are not given to a released (or, unless releasedOnly, releasing)
     * player.
     */
    public final boolean isRemoteBlocked(boolean releasedOnly) {
        return isReleasedOrReleasing(releasedOnly);
    }

    /**
     * Example: releasedOnly true checks isReleased() only; false also counts a player that
     * isReleasing().
     */
    public final boolean isReleasedOrReleasing(boolean releasedOnly) {
        return isReleased() || !releasedOnly && isReleasing();
    }

    public final boolean hasLangTrack(LanguageTag lang) {
        return audioTracksByLang.get(lang) != null || subtitleByLang.get(lang) != null;
    }

    /**
     * The value is clamped and applied only while the engine is live on a ready surface; otherwise
     * it is stored as given. louder is compared before clamping. Example: at 0.5, a request of 1.4
     * is clamped to 1.0, and if applyVolume succeeds the listener gets (1.0, true).
     */
    public final void setVolume(float volume, boolean fromUser) {
        if (!isReleased() && isSurfaceReady()) {
            boolean louder = volume > this.volume;
            if (volume > 1.0F) {
                volume = 1.0F;
            } else if (volume < 0.0F) {
                volume = 0.0F;
            }
            this.volume = volume;
            if (applyVolume(volume)) {
                float applied = this.volume;
                if (listener != null && !isReleased()) {
                    listener.notifyPlayerVolumeAttenuation(applied, louder);
                }
            }
            return;
        }
        this.volume = volume;
    }

    /**
     * Busy notices always reach the listener, but not-busy notices are held back while preparing;
     * releasePlayer clears preparing first, so its own notice gets through.
     */
    public final void notifyBusy(String status, boolean busy) {
        PlayerListener current = listener;
        if (current != null && (busy || !preparing)) {
            current.notifyPlayerBusyInOperation(busy, status);
        }
    }

    /**
     * The listener gets the pre-stop notice before any engine stop. With analytics on, the pending
     * tracker flush is removed before PLAYBACK_FINISHED is sent with the end position, root checks
     * and the DRM summary.
     */
    public final void notifyStop(long currentPIPPosition, boolean pipEnabled, boolean restart, boolean isClear, boolean completed) {
        PlayerListener current = listener;
        if (current != null) {
            current.notifyPlayerPreStop(mediaUrl, currentPIPPosition, false, pipEnabled, restart, isClear, completed);
        }
        if (analyticsEnabled) {
            EventTracker tracker = EventTracker.instance;
            BaseEventStream.getInstance().sendCompletedPlaybackEvent(currentPIPPosition);
            AppUtil.removeMainCallbacks(tracker.flushRunnable);
            tracker.track("PLAYBACK_FINISHED", null, EventKey.CONTENT_ID.key, EventTracker.getContentId(), EventKey.VIEW_ID.key, EventTracker.getViewId(),
                    EventKey.IS_ROOTED.key, RootDetector.isRooted(), EventKey.IS_ROOTED_BEER.key,
                    RootDetector.isRootedBeer(), EventKey.SNET_INFO.key, null, EventKey.VERIFY_APPS_ENABLED.key,
                    null, EventKey.COUNT_HARMFUL_APPS, null, EventKey.IS_GOOGLE_AVAILABLE,
                    AppUtil.isGoogleAvailable(), EventKey.DRM_INFO.key, drmInfoJson(), EventKey.END_TIME_MILLISECONDS.key,
                    currentPIPPosition);
        }
    }

    public final void notifySeekStart(long fromPositionMS) {
        if (analyticsEnabled) {
            EventTracker tracker = EventTracker.instance;
            tracker.track("SEEK_STARTED", null, EventKey.CONTENT_ID.key, EventTracker.getContentId(), EventKey.VIEW_ID.key, EventTracker.getViewId(),
                    EventKey.START_POSITION_MILLISECONDS.key, fromPositionMS);
        }
    }

    /**
     * Non-zero only while an integrationPlayback is set.
     */
    @Override
    public int getExtraActions() {
        return integrationPlayback != null ? 6 : 0;
    }

    /**
     * Rebuilds both subtitle tables from subtitleTracks. A track is kept only if its "lang" is in
     * the configured video languages, or if that list is empty; it is then split by the
     * isForcedText flag that TextTrack's constructor set, and pickTrackPerLang picks one track per
     * language in each group.
     */
    public final void rebuildTrackMaps() {
        HashMap<LanguageTag, StorageHandler> regularMap = subtitleByLang;
        regularMap.clear();
        HashMap<LanguageTag, StorageHandler> forcedMap = forcedSubtitleByLang;
        forcedMap.clear();
        final ArrayList<TextTrack> trackList = subtitleTracks;
        Objects.toString(trackList);
        final ArrayList<StorageHandler> regularList = new ArrayList<>();
        final ArrayList<StorageHandler> forcedList = new ArrayList<>();
        List<LanguageTag> languageTagsAllowed = LoaderRegistry.getInstance().configurationLoader.get().getVideoLanguages();
        for (MediaTrack2 track : trackList) {
            if (track instanceof TextTrack) {
                if (!languageTagsAllowed.isEmpty() && !languageTagsAllowed.contains(LanguageTag.forTag(track.json.optString("lang")))) {
                    track.toString();
                    continue;
                }
                TextTrack textTrack = (TextTrack) track;
                if (textTrack.json.optBoolean("isForcedText", false)) {
                    forcedList.add(StorageHandler.fromTrack(textTrack));
                    continue;
                }
                regularList.add(StorageHandler.fromTrack(textTrack));
            }
        }
        regularMap.putAll(pickTrackPerLang(regularList));
        forcedMap.putAll(pickTrackPerLang(forcedList));
        Objects.toString(regularMap);
        regularList.toString();
        Objects.toString(forcedMap);
        forcedList.toString();
    }

    @Override
    public final boolean isRemote() {
        return false;
    }

    /**
     * Must run on the main thread. It does nothing unless the surface is ready or a restart was
     * requested. A released, non-paused-state player is prepared and opened synchronously;
     * otherwise the surface is rebound and the deferred play request is applied and then consumed.
     */
    public final void restartOrResume() {
        System.gc();
        AppUtil.checkMainThread();
        isReleased();
        isPlaying2();
        isSurfaceReady();
        if (!isSurfaceReady() && !needsRestart) {
            return;
        }
        if (isReleased() && !isPlaying2()) {
            prepareRenderer();
            openRunnable.run();
        } else {
            bindSurface(surfaceView);
            setPlayWhenReady(!restartRequested, false, resumeAfterFailure);
            restartRequested = false;
        }
    }

    /**
     * Only the active listener's removal releases the engine, with isClear false, so mediaUrl is
     * also cleared.
     */
    public final void removeListener(PlayerListener listener) {
        if (listener == this.listener) {
            releasePlayer(false, false, false, false);
        }
        isReleased();
        checkListenerMap();
        Objects.toString(listener);
        Objects.toString(this.listener);
    }

    /**
     * The media session gets the state before the release, so it does not depend on what
     * releasePlayer reports.
     */
    public final void stopWithPlaybackState(int state) {
        mediaSessionManager.updatePlaybackState(state, -1L);
        releasePlayer(false, false, false, false);
    }

    /**
     * The poller's callbacks are removed first, so no position update follows the stop. The
     * position is captured before the engine stops: the duration when pipEnabled, otherwise the
     * current position. The whole release holds the player's lock.
     */
    public final void releasePlayer(boolean pipEnabled, boolean restart, boolean isClear, boolean completed) {
        synchronized (this) {
            AppUtil.removeMainCallbacks(positionPoller);
            isReleased();
            isReleased();
            long position = pipEnabled ? getDuration() : getCurrentPosition();
            String url = this.mediaUrl;
            loading = false;
            mediaOpened = false;
            preparing = false;
            // Engine work and the pre-stop notice happen only while an engine is live. For isClear
            // the stop notice and the LiveData update also happen here, because the block below is
            // skipped.
            if (!isReleased()) {
                notifyStop(position, pipEnabled, restart, isClear, completed);
                if (!completed && !isClear) {
                    logEvent("releasePlayer");
                }
                stopRenderer();
                stopPlayer();
                if (isClear) {
                    PlayerListener current = listener;
                    if (current != null) {
                        current.notifyPlayerStop(url, position, false, pipEnabled, restart, isClear, completed);
                    }
                    // LiveData.setValue must be called on the main thread.
                    playingLiveData.setValue(Boolean.FALSE);
                }
            }
            // Without isClear the listener is always told of the stop, even if already released.
            // mediaUrl survives only for completed, and focus is abandoned with interrupt true, so
            // a PiP-enabled activity keeps the screen on.
            if (!isClear) {
                if (!completed) {
                    this.mediaUrl = null;
                }
                notifyBusy("releasePlayer", false);
                PlayerListener current = listener;
                if (current != null) {
                    current.notifyPlayerStop(url, position, false, pipEnabled, restart, isClear, completed);
                }
                playingLiveData.setValue(Boolean.FALSE);
                updateFocusAndScreen(false, true);
            }
            isReleased();
            isReleased();
        }
    }

    @Override
    public final Content getCurrentPlayContent() {
        IntegrationActivity.IntegrationPlayback integration = this.integrationPlayback;
        if (integration != null) {
            return integration.getContent();
        }
        PlayerListener current = listener;
        return current != null ? current.getCurrentPlayContent() : null;
    }

    /**
     * -1 when released; while the surface is gone, the last cached value; otherwise a fresh engine
     * read, which is cached.
     */
    @Override
    public final long getCurrentPosition() {
        if (isReleased()) {
            isReleased();
            return -1L;
        }
        if (!isSurfaceReady()) {
            return lastPositionMs;
        }
        return lastPositionMs = getCurrentPositionMs();
    }

    @Override
    public final String getTag() {
        return "Player";
    }

    /**
     * Undoes what setSurfaceView did for a listener. If the current view belongs to it, the view
     * is dropped, and the media session stops unless an integration playback owns it. Then every
     * holder of that listener loses the callback and its record, and callbackAttached is reset so
     * a later attach can register again.
     */
    public final void clearListener(PlayerListener listener) {
        isReleased();
        isReleased();
        Objects.toString(listener);
        Objects.toString(this.listener);
        checkListenerMap();
        SurfaceView view = this.surfaceView;
        SurfaceInfo info;
        if (view == null) {
            info = null;
        } else {
            info = findSurfaceInfo(view.getHolder());
        }
        if (info != null && info.listener == listener) {
            logEvent("releaseViews");
            this.surfaceView = null;
            if (integrationPlayback == null) {
                PlayerListener current = this.listener;
                if (current == listener) {
                    mediaSessionManager.stop(current instanceof MediaSessionManager.SessionControls
                            ? (MediaSessionManager.SessionControls) current : null);
                }
            }
        }
        // The engine hooks get null only when the active listener is the one being cleared.
        if (listener == this.listener) {
            onViewAttached(null);
            onViewDetached(null);
        }
        synchronized (surfaceInfos) {
            Map<SurfaceHolder, SurfaceInfo> map = surfaceInfos.remove(listener);
            if (map != null) {
                for (SurfaceInfo surfaceInfo : map.values()) {
                    surfaceInfo.holder.removeCallback(surfaceCallback);
                    surfaceInfo.callbackAttached = false;
                }
            }
            isReleased();
            isReleased();
            if (map != null) {
                map.size();
            }
            Objects.toString(surfaceInfos);
        }
    }

    /**
     * Acts only when isPlaying2() is true. A suspended player that is still preparing after losing
     * focus is left alone; otherwise forceOnPlaying bypasses the autoPlayPending check.
     */
    public final void resumeIfAllowed(boolean isPlayerSuspended) {
        if (!isPlaying2()) {
            isPlaying2();
            return;
        }
        boolean wasPreparing = this.preparing;
        boolean focusLost = audioFocusLost;
        if (isPlayerSuspended && wasPreparing && focusLost) {
            return;
        }
        setPlayWhenReady(Boolean.FALSE, false, true);
    }

    /**
     * Retries when the attempt number is at most 4 and the error came from prepare, asked for a
     * reopen, or arrived while preparing. Example: retryCount 3 gives attempt 4, which retries;
     * the next error gives attempt 5, which only logs when prepare-related, and the method returns
     * false.
     */
    public final boolean retryOnError(String error, boolean fromPrepare, boolean reopen, String details) {
        PlayerListener current = listener;
        if (current != null) {
            Content currentPlayContent = current.getCurrentPlayContent();
            if (currentPlayContent != null) {
                int attempt = retryCount.intValue() + 1;
                isReleased();
                boolean wasPreparing = this.preparing;
                if (attempt <= 4 && (fromPrepare || reopen || wasPreparing)) {
                    // If the listener declines the retry, the fallback is a fresh URL from the
                    // play session, which forces a reopen; with no session or no refresh support
                    // the method gives up.
                    if (!listener.notifyPlayerErrorRetry(reopen, attempt, error, !wasPreparing)) {
                        PlaySession session = getCurrentPlaySession();
                        if (session == null || !session.canRefreshUrl()) {
                            Objects.toString(session);
                            return false;
                        }
                        session.toString();
                        reopen = true;
                    }
                    EventTracker.instance.trackRetry(currentPlayContent, !this.preparing, attempt, error);
                    // completed true keeps mediaUrl through the release, and isClear follows
                    // reopen. An already released player only gets a stop notice.
                    if (!isReleased()) {
                        if (!isSurfaceReady()) {
                            isSurfaceReady();
                            isRenderReady();
                        }
                        releasePlayer(false, false, reopen, true);
                    } else {
                        listener.notifyPlayerStop(this.mediaUrl, 0L, false, false, false, false, true);
                    }
                    // The reopen uses the session's refreshed URL, or the old one when there is no
                    // session, with the stored DRM data; start -1 makes openMedia use 0 for the
                    // same URL.
                    if (reopen) {
                        PlaySession session = getCurrentPlaySession();
                        String url = this.mediaUrl;
                        if (session != null) {
                            url = session.refreshUrl(error);
                        }
                        this.mediaUrl = url;
                        open(url, drmLicenseUrl, drmKeys, -1L);
                    }
                    // Written after open, so the count keeps growing even when a refreshed URL
                    // made openMedia reset it to 0.
                    retryCount = attempt;
                    return true;
                }
                if (attempt > 4 && (fromPrepare || wasPreparing)) {
                    EventTracker.instance.trackRetry(currentPlayContent, !wasPreparing, attempt, error);
                }
            }
        }
        return false;
    }

    /**
     * Returns null when released. Otherwise it clamps the target, returns at once when already
     * there, and hands the clamped value to computeSeekTarget, whose result it returns.
     */
    public final Long seekTo(long target) {
        if (isReleased()) {
            isReleased();
            return null;
        }
        if (!isSurfaceReady()) {
            isSurfaceReady();
        }
        System.currentTimeMillis();
        long currentPosition = getCurrentPosition();
        this.seekTargetMs = target;
        long start = windowStartMs;
        // Clamps in order: below windowStartMs, then below 0, then above windowEndMs, then above
        // the duration. Example: window 0..60000 with a target of 75000 gives 60000.
        if (target < start) {
            this.seekTargetMs = start;
        } else if (target < 0L) {
            this.seekTargetMs = 0L;
        } else {
            long end = windowEndMs;
            if (target > end) {
                this.seekTargetMs = end;
            } else if (target > getDuration()) {
                this.seekTargetMs = getDuration();
            }
        }
        long clamped = this.seekTargetMs;
        // No seek, no analytics and no busy notice when the clamped target equals the current
        // position.
        if (currentPosition == clamped) {
            return clamped;
        }
        seeking = true;
        notifySeekStart(currentPosition);
        long positionNow = getCurrentPosition();
        long seekTarget = this.seekTargetMs;
        // The media session gets a direction-dependent state, one for each side of the current
        // position.
        if (positionNow > seekTarget) {
            mediaSessionManager.updatePlaybackState(4, -1L);
        } else if (positionNow < seekTarget) {
            mediaSessionManager.updatePlaybackState(5, -1L);
        }
        // The busy notice is sent only with a ready surface, and it is busy only when the engine's
        // result is above -1.
        long result = computeSeekTarget(this.seekTargetMs);
        if (isSurfaceReady()) {
            notifyBusy("Seeking to " + DateUtils.formatElapsedTime(result / 1000L), result > -1L);
        }
        return result;
    }

    /**
     * null toggles the current state. Applied only while the engine is live on a ready surface: it
     * returns false when nothing changes, otherwise the muted state after applyMute. Example:
     * unmuted, null, applyMute true gives muted and returns true. With no surface, a non-null
     * request is stored and false returned.
     */
    public final boolean setMuted(Boolean mute) {
        if (!isReleased() && isSurfaceReady()) {
            boolean enable;
            if (mute == null) {
                enable = !this.muted;
            } else {
                enable = mute;
            }
            if (enable == this.muted) {
                return false;
            }
            if (applyMute(enable)) {
                this.muted = enable;
            }
            return this.muted;
        }
        if (mute != null) {
            this.muted = mute;
        }
        return false;
    }

    public final boolean isLangAvailable(LanguageTag lang) {
        List<AudioLang> tracks = availableLangs.get(lang);
        return tracks != null && tracks.size() != 0;
    }

    /**
     * Offline keys win over a license URL: when both are given, debug builds throw, and other
     * builds report it and drop the URL. It never autoplays or restarts.
     */
    public final void open(String url, String licenseUrl, byte[] keys, long startMs) {
        if (keys != null) {
            if (licenseUrl != null) {
                if (AppUtil.isDebug) {
                    throw new RuntimeException("DEV ERROR - DownloadKeySet AVAILABLE with DRM URL available as well !! "
                            .concat(licenseUrl));
                }
                ErrorReporter.getInstance()
                        .report(new L.UnExpectedBehavior("DEV ERROR - DownloadKeySet AVAILABLE with DRM URL available as well !! "
                                .concat(licenseUrl)));
            }
            licenseUrl = null;
        }
        openMedia(url, licenseUrl, keys, startMs, false, false);
    }

    /**
     * When both DRM inputs arrive here, debug builds throw and other builds report it and go on.
     * Without a current view nothing happens, and an unregistered holder throws.
     */
    public final void openMedia(String url, String licenseUrl, byte[] keys, long startMs, boolean autoplay, boolean restart) {
        if (licenseUrl != null && keys != null) {
            if (AppUtil.isDebug) {
                throw new RuntimeException("DEV ERROR - can't have both drm url & key both non-null licenseServer:" + licenseUrl
                        + " , keys:" + keys);
            }
            ErrorReporter.getInstance()
                    .report(new L.UnExpectedBehavior("DEV ERROR - can't have both drm url & key both non-null licenseServer:"
                            + licenseUrl + " , keys:" + keys));
        }
        System.gc();
        if (surfaceView == null) {
            return;
        }
        String currentUrl = this.mediaUrl;
        // URLs compare case-insensitively. DRM matches on an equal license URL (case ignored), on
        // equal key arrays, or when all four are null. Example: stored URL "X" with new "x"
        // matches, and stored keys {1,2} with new keys {1,2} match.
        boolean sameUrl = currentUrl != null && currentUrl.equalsIgnoreCase(url);
        String currentLicenseUrl = drmLicenseUrl;
        boolean sameDrm;
        if (currentLicenseUrl == null || !currentLicenseUrl.equalsIgnoreCase(licenseUrl)) {
            byte[] currentKeys = drmKeys;
            sameDrm = currentKeys != null && Arrays.equals(keys, currentKeys);
        } else {
            sameDrm = true;
        }
        boolean drmMatches = sameDrm || (drmLicenseUrl == null && licenseUrl == null && drmKeys == null && keys == null);
        SurfaceInfo info = findSurfaceInfo(surfaceView.getHolder());
        if (info == null) {
            throw new RuntimeException("DEV ERROR - No Info for such Surface");
        }
        stripLastPathSegment(licenseUrl);
        isReleased();
        isPlaying2();
        isReleased();
        PlayerListener current = listener;
        PlaySession currentPlaySession;
        if (current != null) {
            currentPlaySession = current.getCurrentPlaySession();
        } else {
            currentPlaySession = null;
        }
        // Same media only refreshes the start position, and only when a play session exists: its
        // resume position in seconds times 1000, else startMs when 0 or more, else 0. Example:
        // resume 90 gives 90000.
        if (sameUrl && drmMatches) {
            if (currentPlaySession != null) {
                long resumePosition = currentPlaySession.getResumePosition();
                if (resumePosition > -1L) {
                    mediaStartMs = resumePosition * 1000L;
                    stripLastPathSegment(drmLicenseUrl);
                } else if (startMs >= 0L) {
                    mediaStartMs = startMs;
                } else {
                    mediaStartMs = 0L;
                }
            }
            if (listener != null && !mediaOpened && !isReleased()) {
                listener.notifyPlayerMediaOpened(url, getDuration());
            }
        } else {
            // New media: the old engine is released with isClear, the new request is stored, the
            // session gets the start in whole seconds, and volume, mute and languages are reset.
            autoplayOnStart = autoplay;
            this.needsRestart = restart;
            stripLastPathSegment(licenseUrl);
            isReleased();
            isPlaying2();
            updateFocusAndScreen(true, false);
            releasePlayer(false, false, true, false);
            this.mediaUrl = url;
            drmLicenseUrl = licenseUrl;
            drmKeys = keys;
            mediaStartMs = startMs;
            if (currentPlaySession != null) {
                currentPlaySession.setStartPosition(startMs / 1000L, this);
            }
            // Retries are reset only for a new URL, so a DRM-only change keeps the count.
            if (!sameUrl) {
                retryCount = 0;
            }
            setVolume(1.0F, false);
            setMuted(Boolean.FALSE);
            preferredLang = currentLang = LanguageTag.naTag;
        }
        if (this.mediaUrl == null) {
            return;
        }
        if (isReleased()) {
            synchronized (this) {
                if (isReleased()) {
                    attachSurface();
                }
            }
        }
        // Same media or a restart sets both deferred flags, so restartOrResume then calls
        // setPlayWhenReady(false, false, true).
        boolean pending = sameUrl && drmMatches || restart;
        restartRequested = pending;
        resumeAfterFailure = pending;
        // Without a ready surface (unless restarting) or without the callback, the open waits;
        // surfaceCreated resumes it for the current view.
        if (!info.surfaceReady && !restart || !info.callbackAttached) {
            if (DevSettings.instance != null && DevSettings.isToastEnabled()) {
                Toast.makeText(AppUtil.appContext,
                        "onReleaserEnd !! STILL SURFACE NOT CREATED ( " + info.surfaceReady + " ) OR NOT LINKED ( " + info.callbackAttached + " )", Toast.LENGTH_LONG)
                        .show();
            }
            stripLastPathSegment(drmLicenseUrl);
            return;
        }
        stripLastPathSegment(drmLicenseUrl);
        restartOrResume();
    }

    public final void checkListenerMap() {
        synchronized (surfaceInfos) {
            Map<SurfaceHolder, SurfaceInfo> map = surfaceInfos.get(listener);
            if (map != null) {
                map.size();
            }
        }
    }

    /**
     * A null listener means the active one, and no listener at all gives an immutable empty map
     * that must not be written. Without forceCreate, a listener that has no map yet gets null.
     */
    public final Map<SurfaceHolder, SurfaceInfo> getSurfaceMap(PlayerListener listener, boolean forceCreate) {
        if (listener == null) {
            listener = this.listener;
            if (listener == null) {
                return Collections.emptyMap();
            }
        }
        Objects.toString(this.listener);
        Objects.toString(surfaceView);
        surfaceInfos.size();
        synchronized (surfaceInfos) {
            Map<SurfaceHolder, SurfaceInfo> map = surfaceInfos.get(listener);
            if (map == null) {
                if (forceCreate) {
                    Objects.toString(listener);
                    map = new HashMap<>();
                    surfaceInfos.put(listener, map);
                } else {
                    Objects.toString(listener);
                }
            }
            return map;
        }
    }

    public final void setOverlayContent(IntegrationActivity.DeepLinkData overlayContent) {
        this.overlayContent = overlayContent;
    }

    /**
     * A playback other than the active one is ignored. null or the active one stops the media
     * session, tells an application context that implements SessionServiceCallback, and clears the
     * field.
     */
    public final void releaseIntegration(IntegrationActivity.IntegrationPlayback playback) {
        if (playback != null) {
            IntegrationActivity.IntegrationPlayback current = this.integrationPlayback;
            if (current != null && !playback.equals(current)) {
                playback.toString();
                Objects.toString(this.integrationPlayback);
                return;
            }
        }
        if (this.integrationPlayback != null) {
            mediaSessionManager.stop(null);
            Context context = AppUtil.appContext;
            if (context instanceof MediaSessionManager.SessionServiceCallback) {
                ((MediaSessionManager.SessionServiceCallback) context).onSessionStopped();
            }
        }
        this.integrationPlayback = null;
    }

    /**
     * The listener keys are copied under the lock and searched outside it, each lookup locking
     * again, so concurrent changes cannot break the iteration.
     */
    public final SurfaceInfo findSurfaceInfo(SurfaceHolder holder) {
        List<PlayerListener> pList;
        synchronized (surfaceInfos) {
            pList = new ArrayList<>(surfaceInfos.keySet());
        }
        for (PlayerListener owner : pList) {
            Map<SurfaceHolder, SurfaceInfo> map = getSurfaceMap(owner, false);
            if (map != null) {
                SurfaceInfo info = map.get(holder);
                if (info != null) {
                    return info;
                }
            }
        }
        return null;
    }

    /**
     * true requests STREAM_MUSIC focus, while false abandons it and ignores any failure. The
     * screen is kept on while focus is requested, or when interrupting for a PipCapable activity
     * with PiP enabled, but only when the view's context is an Activity; the engine's audio mode
     * follows.
     */
    public final void updateFocusAndScreen(boolean requestFocus, boolean interrupt) {
        this.audioFocusLost = !requestFocus;
        AudioManager.OnAudioFocusChangeListener focusListener = this.audioFocusListener;
        if (requestFocus) {
            AudioManager audioManager = (AudioManager) AppUtil.appContext.getSystemService(Context.AUDIO_SERVICE);
            audioManager.requestAudioFocus(focusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        } else {
            try {
                AudioManager audioManager = (AudioManager) AppUtil.appContext.getSystemService(Context.AUDIO_SERVICE);
                audioManager.abandonAudioFocus(focusListener);
            } catch (Exception e) {
            }
        }
        View view = this.surfaceView;
        Context context;
        if (view != null && (context = view.getContext()) != null && context instanceof Activity) {
            boolean pipEnabled = interrupt
                    && (context instanceof PipCapable)
                    && ((PipCapable) context).isPipEnabled();
            if (requestFocus || pipEnabled) {
                ((Activity) context).getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            } else {
                ((Activity) context).getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        } else {
            Objects.toString(surfaceView);
            View current = surfaceView;
            Objects.toString(current == null ? null : current.getContext());
        }
        setAudioMode(requestFocus);
    }

    /**
     * Iterates a copy of the keys, so the result is a snapshot.
     */
    public final ArrayList<LanguageTag> getAvailableLangs() {
        ArrayList<LanguageTag> result = new ArrayList<>();
        for (LanguageTag lang : new ArrayList<>(availableLangs.keySet())) {
            if (hasTracks(lang)) {
                result.add(lang);
            }
        }
        return result;
    }

    public final long getDuration() {
        if (isReleased()) {
            isReleased();
            return -1L;
        }
        return durationMs;
    }

    /**
     * Returns null when released, when a request is dropped, or when the surface is missing;
     * otherwise isPlaying2() after the change.
     */
    public final Boolean setPlayWhenReady(Boolean playWhenReady, boolean forceOnReady, boolean forceOnPlaying) {
        if (isReleased()) {
            isPlaying2();
            return null;
        }
        // A false request from outside the ready path while isPlaying2() is true is dropped when
        // autoPlayPending is set, unless forceOnPlaying is passed.
        if (!forceOnReady && playWhenReady != null && !playWhenReady && isPlaying2()) {
            if (autoPlayPending && !forceOnPlaying) {
                isPlaying2();
                return null;
            }
            isPlaying2();
        }
        // Without a surface only the deferred flags change: false sets restartRequested and copies
        // forceOnReady into resumeAfterFailure, true clears both, and null leaves them.
        if (!isSurfaceReady()) {
            isPlaying2();
            if (playWhenReady != null && !playWhenReady) {
                restartRequested = true;
                resumeAfterFailure = forceOnReady;
            } else if (playWhenReady != null && playWhenReady) {
                restartRequested = false;
                resumeAfterFailure = false;
            }
            return null;
        }
        boolean prevPlaying = isPlaying2();
        // Example: null with forceOnReady and autoPlayPending false gives true, while null without
        // forceOnReady and isPlaying2() true gives false, so null toggles.
        boolean playing =
                playWhenReady != null ? playWhenReady : forceOnReady ? !autoPlayPending : !prevPlaying;
        if (forceOnReady) {
            autoPlayPending = playing;
        }
        // Focus is requested and the screen kept on when the result is false and released when it
        // is true; interrupt lets a PiP-enabled activity keep the screen on.
        updateFocusAndScreen(!playing, true);
        mediaSessionManager.updatePlaybackState(playing ? 2 : 3, -1L);
        applyPlayState(playing);
        if (!isPlaying2()) {
            lastFocusChange = 0;
        }
        // Only forceOnReady calls are logged: PLAYBACK_PAUSED when isPlaying2() is true after the
        // change, PLAYBACK_RESUMED otherwise.
        if (analyticsEnabled && forceOnReady) {
            if (isPlaying2()) {
                EventTracker tracker = EventTracker.instance;
                long currentPosition = getCurrentPosition();
                tracker.track("PLAYBACK_PAUSED", null, EventKey.CONTENT_ID.key, EventTracker.getContentId(), EventKey.VIEW_ID.key, EventTracker.getViewId(),
                        EventKey.PAUSED_POSITION_TIMESTAMP.key, currentPosition);
            } else {
                EventTracker tracker = EventTracker.instance;
                long currentPosition = getCurrentPosition();
                tracker.track("PLAYBACK_RESUMED", null, EventKey.CONTENT_ID.key, EventTracker.getContentId(), EventKey.VIEW_ID.key, EventTracker.getViewId(),
                        EventKey.RESUMED_POSITION_TIMESTAMP.key, currentPosition);
            }
        }
        boolean nowPlaying = this.isPlaying2();
        PlayerListener current = listener;
        if (current != null) {
            // The last flag tells the listener whether isPlaying2() actually changed.
            current.notifyPlayerPauseStateChange(this.isPlaying2(), forceOnReady, nowPlaying != prevPlaying);
        }
        return isPlaying2();
    }

    public final MediaSessionManager.SessionControls getSessionListener() {
        PlayerListener current = listener;
        return current instanceof MediaSessionManager.SessionControls ? (MediaSessionManager.SessionControls) current : null;
    }

    /**
     * Only drops the reference; the listener's surfaces and callbacks stay registered, unlike in
     * clearListener.
     */
    public final void detachListener(PlayerListener listener) {
        if (listener == this.listener) {
            this.listener = null;
        }
        Objects.toString(this.listener);
        Objects.toString(surfaceView);
        checkListenerMap();
    }

    public final PlaySession getCurrentPlaySession() {
        PlayerListener current = listener;
        if (current != null) {
            return current.getCurrentPlaySession();
        }
        return null;
    }

    /**
     * With interrupt, a released player has no fragment.
     */
    public final Fragment getFragment(boolean interrupt) {
        if (surfaceView != null && (!isReleasedOrReleasing(true) || !interrupt)) {
            return AppUtil.findFragmentForView(surfaceView);
        }
        return null;
    }

    public abstract StorageHandler.MimeType[] getAudioTracks();

    public abstract VideoCodecSelector.VideoCodecType getSelectedRenderer();

    public abstract void releaseRenderer();

    public abstract void attachSurface();

    public abstract void prepareRenderer();

    public abstract boolean isReleasing();

    /**
     * Almost every method checks this first; true means no engine is live, and openRunnable
     * proceeds only while it is true.
     */
    public abstract boolean isReleased();

    public abstract void stopPlayer();

    /**
     * Called by openRunnable after the track tables are cleared; false rolls back the loading,
     * preparing and mediaOpened flags.
     */
    public abstract boolean prepareSource();

    public abstract MediaSource createRenderer(BasePlayer.PlaySession spec, int index) throws IOException;

    public abstract long getBufferedPosition();

    public abstract long getCurrentPositionMs();

    public abstract void refreshSurface();

    public abstract long stopRenderer();

    /**
     * Treated here as the state setPlayWhenReady(true) produces: resumeIfAllowed acts only when it
     * is true, PLAYBACK_PAUSED is logged when it is true, and PositionPoller reports only when it
     * is false.
     */
    public abstract boolean isPlaying2();

    /**
     * Receives the clamped target; seekTo returns its result, and a result of -1 or less makes the
     * busy notice not busy.
     */
    public abstract long computeSeekTarget(long ms);

    public abstract LanguageTag resolveLang(LanguageTag lang);

    public abstract void logEvent(String log);

    public abstract void setAudioMode(boolean focused);

    /**
     * true means applied; only then does setMuted change muted.
     */
    public abstract boolean applyMute(boolean enable);

    public abstract LanguageTag resolveAlternateLang(LanguageTag lang);

    public abstract void onViewAttached(View view);

    public abstract void onViewDetached(View view);

    /**
     * true means applied; only then is the listener told of the new volume.
     */
    public abstract boolean applyVolume(float volume);

    public abstract void applyPlayState(boolean shouldPlay);

    public abstract void onSurfaceChanged();

    public abstract boolean isViewOwned(View sender);

    public abstract void selectVideoTrack(VideoTrack track);

    public abstract void bindSurface(SurfaceView surfaceViews);

    /**
     * Engine statistics; setSurfaceView with reset zeroes the counters and times but not the track
     * id, the sizes or the track list.
     */
    public static final class PlaybackStats {
        public int lastChanged = 0;
        public long renderTime = 0L;
        public String renderTrackId = null;
        public final Point renderSize = new Point(0, 0);
        public long bandwidth = 0L;
        public long discardCount = 0L;
        public long discardStart = 0L;
        public long discardEnd = 0L;
        public final Point discardSize = new Point(0, 0);
        public long downloadTime = 0L;
        public long downloadBytes = 0L;
        public final Point downloadSize = new Point(0, 0);
        public final ArrayList<MediaTrack2> tracks = new ArrayList<>();

        /**
         * Returns the first VideoTrack whose JSON "id" equals renderTrackId; tracks without an id
         * are skipped, and null comes back when nothing matches.
         */
        public final VideoTrack findCurrentVideoTrack() {
            ArrayList<MediaTrack2> list = tracks;
            for (MediaTrack2 track : list) {
                if (track instanceof VideoTrack && track.json.optString("id", null) != null
                        && track.json.optString("id", null).equals(renderTrackId)) {
                    Objects.toString(renderSize);
                    System.currentTimeMillis();
                    track.toString();
                    return (VideoTrack) track;
                }
            }
            Objects.toString(renderSize);
            System.currentTimeMillis();
            list.size();
            return null;
        }

        @Override
        public final String toString() {
            StringBuilder builder = new StringBuilder("lastChanged:");
            int changed = lastChanged;
            // lastChanged 1 to 5 maps to RENDER, BANDWIDTH, DISCARD, DOWNLOAD, INIT, and any other
            // value appends "null". The last discard figure is the span, e.g. 1000 to 3500 gives
            // 2500.
            return builder.append(changed != 1
                    ? changed != 2 ? changed != 3 ? changed != 4 ? changed != 5 ? null : "INIT" : "DOWNLOAD" : "DISCARD" : "BANDWIDTH"
                    : "RENDER").append(" - Bandwidth[").append(bandwidth).append("] - Render[").append(renderTime).append(" , ")
                    .append(renderSize).append(" , ").append(renderTrackId).append("] - Download[").append(downloadTime).append(" , ").append(downloadSize)
                    .append(" , ").append(downloadBytes).append("] - Discard[").append(discardCount).append(" , ").append(discardSize).append(" , ")
                    .append(discardStart).append(" , ").append(discardEnd).append(" , ").append(discardEnd - discardStart).append("] ").toString();
        }
    }

    public static final class TextTrack extends MediaTrack2 {
        public static final Parcelable.Creator<TextTrack> CREATOR = new MediaTrack2.TrackCreator<>(TextTrack.class);

        public TextTrack(JSONObject json, Object object) {
            super(json, object);
            try {
                // Forced text comes from the lowest bit of "roles": 5 gives true, 2 gives false,
                // and a missing value counts as 0.
                json.put("isForcedText", (json.optInt("roles", 0) & 1) > 0);
            } catch (JSONException e) {
            }
        }
    }

    public static final class AudioTrack2 extends MediaTrack2 {
        public static final Parcelable.Creator<AudioTrack2> CREATOR = new MediaTrack2.TrackCreator<>(AudioTrack2.class);

        public AudioTrack2(JSONObject json, Format format) {
            super(json, format);
        }
    }

    public static final class VideoTrack extends MediaTrack2 {
        public static final Parcelable.Creator<VideoTrack> CREATOR = new MediaTrack2.TrackCreator<>(VideoTrack.class);

        public VideoTrack(JSONObject json, Format format) {
            super(json, format);
        }

        /**
         * Keeps VideoTracks whose codec maps to the given type, or all of them when type is null,
         * sorted by SORT_ORDER and reversed when desc.
         */
        public static ArrayList<VideoTrack> filterAndSort(VideoCodecSelector.VideoCodecType type, ArrayList<? extends MediaTrack2> tracks, boolean desc) {
            ArrayList<VideoTrack> result = new ArrayList<>();
            for (MediaTrack2 track : tracks) {
                if (track instanceof VideoTrack && (type == null
                        || type == VideoCodecSelector.VideoCodecType.fromMimeType(((VideoTrack) track).getCodec()))) {
                    result.add((VideoTrack) track);
                }
            }
            Comparator comparator = MediaTrack2.SORT_ORDER;
            Collections.sort(result, desc ? Collections.reverseOrder(comparator) : comparator);
            return result;
        }
    }

    /**
     * A track described by its JSON; the format object belongs to the engine and is not written to
     * a Parcel.
     */
    public abstract static class MediaTrack2 implements Parcelable {
        public static final SortOrder SORT_ORDER = new SortOrder(1);
        public final JSONObject json;
        public final Object format;

        public MediaTrack2(JSONObject json, Object format) {
            this.json = json;
            this.format = format;
        }

        /**
         * -1 when the JSON has no bitrate.
         */
        public final int getBitrate() {
            return json.optInt("bitrate", -1);
        }

        public final String getCodec() {
            return json.optString("codec");
        }

        @Override
        public final int describeContents() {
            return 0;
        }

        /**
         * Requires the same concrete class. codec, bitrate and smimeType must match, and width,
         * height, lang and cmimeType must match whenever either side has them. If only one side
         * has a key, or a required key is missing, the read throws and the result is false.
         */
        @Override
        public final boolean equals(Object other) {
            if (other instanceof MediaTrack2 && getClass().equals(other.getClass())) {
                MediaTrack2 track = (MediaTrack2) other;
                JSONObject otherJson = track.json;
                try {
                    if (json.getString("codec").equals(otherJson.getString("codec"))
                            && json.getString("bitrate").equals(otherJson.getString("bitrate"))
                            && json.getString("smimeType").equals(otherJson.getString("smimeType")) && (!json.has("width")
                            && !otherJson.has("width") || json.getString("width").equals(otherJson.getString("width")))
                            && (!json.has("height") && !otherJson.has("height")
                            || json.getString("height").equals(otherJson.getString("height"))) && (!json.has("lang")
                            && !otherJson.has("lang") || json.getString("lang").equals(otherJson.getString("lang")))
                            && (!json.has("cmimeType") && !otherJson.has("cmimeType")
                            || json.getString("cmimeType").equals(otherJson.getString("cmimeType")))) {
                        // When either side has a selection, both must hold the same integer.
                        if ((json.has("selection") || otherJson.has("selection"))
                                && json.getInt("selection") != otherJson.getInt("selection")) {
                            return false;
                        }
                        return true;
                    }
                    return false;
                } catch (Exception e) {
                    toString();
                    other.toString();
                }
            }
            return false;
        }

        @Override
        public final String toString() {
            return json.toString();
        }

        /**
         * Only the JSON is written; createFromParcel maps it back to the live track.
         */
        @Override
        public final void writeToParcel(Parcel parcel, int flags) {
            parcel.writeString(json.toString());
        }

        /**
         * Rebuilds a track from its JSON, then returns the equal instance from the current
         * player's list, so the result carries the engine's format. It gives null when the JSON is
         * bad, no player exists or no equal track is listed, since the lookup with index -1 throws
         * and is caught.
         */
        public static final class TrackCreator<T extends MediaTrack2> implements Parcelable.Creator {
            public final Class<T> type;

            public TrackCreator(Class<T> type) {
                this.type = type;
            }

            @Override
            public final Object createFromParcel(Parcel source) {
                Class<T> trackType = type;
                try {
                    // Each track class has a single public constructor taking the JSON and the
                    // format, here passed as null.
                    MediaTrack2 track = (MediaTrack2) trackType.getConstructors()[0].newInstance(new JSONObject(source.readString()), null);
                    if (track instanceof VideoTrack) {
                        int idx = getInstance().videoTracks.indexOf(track);
                        return getInstance().videoTracks.get(idx);
                    }
                    if (track instanceof AudioTrack2) {
                        int idx = getInstance().audioTracks.indexOf(track);
                        return getInstance().audioTracks.get(idx);
                    }
                    if (track instanceof TextTrack) {
                        int idx = getInstance().subtitleTracks.indexOf(track);
                        return getInstance().subtitleTracks.get(idx);
                    }
                } catch (Exception e) {
                    Objects.toString(trackType);
                    Objects.toString(source);
                }
                return null;
            }

            @Override
            public final Object[] newArray(int size) {
                return (MediaTrack2[]) Array.newInstance(type, size);
            }
        }
    }

    public interface PipCapable {
        boolean isPipEnabled();
    }

    public interface PipStopListener {
        boolean stopPIP(OperationPlayback.PlaybackRunnable operation);
    }

    /**
     * Positions cross this interface in whole seconds: BasePlayer passes startMs / 1000 to
     * setStartPosition and the position / 1000 to reportPosition.
     */
    public interface PlaySession extends Resumable {
        boolean isLive();

        boolean canRefreshUrl();

        String getId();

        Content getContent();

        PromotedLink getPlaybackInfo();

        long getPosition(Object owner);

        Object getOwner();

        void setStartPosition(long positionSec, Object owner);

        String refreshUrl(String error);

        boolean isOffline();

        void release();

        void reportPosition(long positionSec, BasePlayer player);

        ArrayList getTracks(Context context);

        boolean isFinished();
    }

    /**
     * Resume position in seconds; openMedia uses it only when above -1.
     */
    public interface Resumable {
        long getResumePosition();
    }

    /**
     * A record that knows where playback of its content should resume, in seconds.
     */
    public interface OffsetSource {
        long getResumePoint();
    }

    public static final class AudioLang {
        public final AudioCodec codec;
        public final LanguageTag lang;
        public final int channelCount;
        public final int priority;

        public AudioLang(AudioCodec codec, LanguageTag lang, int channelCount, int priority) {
            this.codec = codec;
            this.lang = lang;
            this.channelCount = channelCount;
            this.priority = priority;
        }

        /**
         * codec and lang are compared by identity, and every field must match.
         */
        @Override
        public final boolean equals(Object other) {
            if (this == other) {
                return true;
            }
            if (!(other instanceof AudioLang)) {
                return false;
            }
            AudioLang audioLang = (AudioLang) other;
            if (channelCount != audioLang.channelCount) {
                return false;
            }
            if (priority != audioLang.priority) {
                return false;
            }
            if (codec != audioLang.codec) {
                return false;
            }
            return lang == audioLang.lang;
        }

        @Override
        public final int hashCode() {
            return 0;
        }

        @Override
        public final String toString() {
            return new StringBuilder("AudioLang[").append(codec).append(",").append(lang)
                    .append(",").append(channelCount).append(",").append(priority).append("]").toString();
        }
    }

    /**
     * Per-holder state owned by one listener. callbackAttached says surfaceCallback is registered,
     * surfaceReady says the surface currently exists, and renderReady stays true once the surface
     * has existed.
     */
    public final class SurfaceInfo {
        public boolean callbackAttached = false;
        public boolean surfaceReady = false;
        public boolean renderReady = false;
        public final SurfaceView view;
        public final SurfaceHolder holder;
        public final PlayerListener listener;

        public SurfaceInfo(SurfaceView view, PlayerListener listener) {
            this.view = view;
            this.holder = view.getHolder();
            this.listener = listener;
        }
    }

    public interface PlayerListener {
        Content getCurrentPlayContent();

        PlaySession getCurrentPlaySession();

        void notifyPlayerBufferEnd(Boolean playing, boolean seeking, long positionMs);

        void notifyPlayerBufferStart(Boolean playing, boolean seeking, long positionMs, long bufferedMs);

        void notifyPlayerBusyInOperation(boolean busy, String operation);

        /**
         * true lets retryOnError go ahead as asked; false makes it try a URL refresh from the play
         * session instead.
         */
        boolean notifyPlayerErrorRetry(boolean reopen, int attempt, String error, boolean midPlayback);

        void notifyPlayerMediaOpened(String url, long durationMs);

        void notifyPlayerPauseStateChange(boolean paused, boolean userInitiated, boolean changed);

        void notifyPlayerPosition(long positionMs, long durationMs, long bufferedMs);

        /**
         * Sent before the engine stops, whereas notifyPlayerStop comes after.
         */
        void notifyPlayerPreStop(String url, long positionMs, boolean flag, boolean pipEnabled, boolean restart, boolean isClear, boolean completed);

        void notifyPlayerRenderStart(String name, boolean slow);

        void notifyPlayerSeekDone(float progress);

        void notifyPlayerShouldStartRender(String url, long positionMs);

        void notifyPlayerStart(String url);

        void notifyPlayerStop(String url, long positionMs, boolean flag, boolean pipEnabled, boolean restart, boolean isClear, boolean completed);

        void notifyPlayerUnexpectedDolby(int type);

        void notifyPlayerVolumeAttenuation(float volume, boolean increased);

        void showPlayerError(PlayerErrorType error, boolean fatal);
    }
}
