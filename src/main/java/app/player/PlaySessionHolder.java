package app.player;

import android.content.Context;
import android.media.AudioManager;
import android.net.Uri;
import android.view.SurfaceView;
import android.view.View;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.Renderer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.audio.AudioCapabilities;
import com.google.android.exoplayer2.audio.AudioRendererEventListener;
import com.google.android.exoplayer2.audio.MediaCodecAudioRenderer;
import com.google.android.exoplayer2.drm.DefaultDrmSessionManager;
import com.google.android.exoplayer2.drm.DrmSessionEventListener;
import com.google.android.exoplayer2.drm.FrameworkMediaDrm;
import com.google.android.exoplayer2.drm.OfflineLicenseHelper;
import com.google.android.exoplayer2.source.DefaultMediaSourceFactory;
import com.google.android.exoplayer2.source.dash.DashUtil;
import com.google.android.exoplayer2.text.Cue;
import com.google.android.exoplayer2.text.CueGroup;
import com.google.android.exoplayer2.text.TextOutput;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultDataSource;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.video.MediaCodecVideoRenderer;
import com.google.android.exoplayer2.video.VideoRendererEventListener;

import com.alroto.android.starzcommon.util.AppUtil;
import com.alroto.android.starzcommon.util.L;

import app.download.DownloadManagerBase;
import app.download.ExoDownloadController;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import com.google.android.exoplayer2.source.MediaSource;

/**
 * The player on this device: BasePlayer on an ExoPlayer whose renderers come from
 * MediaRenderersFactory and whose tracks are chosen by ManifestTrackSelector. DRM streams use the
 * Widevine license URL of the play session, downloads their stored key set. Cues of the text
 * renderer are kept for the subtitle view (currentCues).
 */
public final class PlaySessionHolder extends BasePlayer implements TextOutput {
    /**
     * Caption formats in order of preference (see BasePlayer.pickTrackPerLang).
     */
    public final String[] preferredCodecs = new String[]{"vtt", "ttml", "srt"};

    public ExoPlayer exoPlayer;
    public ManifestTrackSelector trackSelector;
    public MediaCodecVideoRenderer videoRenderer;
    public MediaCodecAudioRenderer audioRenderer;
    public Renderer textRenderer;
    public AudioCapabilities audioCapabilities;
    public boolean releasing = false;
    /** The player has media prepared (prepareSource), until it is stopped or released. */
    public boolean sourcePrepared = false;
    public List<Cue> currentCues = Collections.emptyList();

    public final VideoRendererEventListener videoEventListener = new VideoRendererEventListener() {
        @Override
        public void onRenderedFirstFrame(Object output, long renderTimeMs) {
            PlayerListener current = listener;
            if (current != null)
                current.notifyPlayerRenderStart(mediaUrl, false);
        }
    };

    public final AudioRendererEventListener audioEventListener = new AudioRendererEventListener() {
    };

    /**
     * Keeps BasePlayer's flags in step with the ExoPlayer and tells the listener.
     */
    public final Player.Listener playerListener = new Player.Listener() {
        @Override
        public void onPlaybackStateChanged(int state) {
            PlayerListener current = listener;
            switch (state) {
                case Player.STATE_BUFFERING:
                    loading = true;
                    if (current != null)
                        current.notifyPlayerBufferStart(!isPlaying2(), seeking, getCurrentPositionMs(), getBufferedPosition());
                    break;
                case Player.STATE_READY:
                    boolean wasPreparing = preparing;
                    loading = false;
                    preparing = false;
                    durationMs = exoPlayer == null ? -1L : exoPlayer.getDuration();
                    if (current != null) {
                        if (wasPreparing) {
                            current.notifyPlayerMediaOpened(mediaUrl, durationMs);
                            // the media can show: the listener makes its view ready to render
                            current.notifyPlayerShouldStartRender(mediaUrl, durationMs);
                        }
                        current.notifyPlayerBufferEnd(!isPlaying2(), seeking, getCurrentPositionMs());
                    }
                    if (seeking) {
                        seeking = false;
                        if (current != null)
                            current.notifyPlayerSeekDone(durationMs > 0 ? getCurrentPositionMs() / (float) durationMs : 0f);
                    }
                    break;
                case Player.STATE_ENDED:
                    loading = false;
                    if (current != null)
                        current.notifyPlayerStop(mediaUrl, getCurrentPositionMs(), false, false, false, false, true);
                    break;
                default:
                    break;
            }
        }

        /** The media's window is known with its timeline: a title's runs from 0 to its duration (BasePlayer.seekTo keeps to it). */
        @Override
        public void onTimelineChanged(Timeline timeline, int reason) {
            long duration = exoPlayer == null ? C.TIME_UNSET : exoPlayer.getDuration();
            if (duration != C.TIME_UNSET) {
                windowStartMs = 0L;
                windowEndMs = duration;
            }
        }

        @Override
        public void onPlayerError(PlaybackException error) {
            loading = false;
            preparing = false;
            PlayerListener current = listener;
            if (current != null)
                current.showPlayerError(PlayerErrorType.GENERIC_ERROR, true);
            L.d(getTag(), "player error " + error);
        }
    };

    public PlaySessionHolder() {
        audioCapabilities = AudioCapabilities.getCapabilities(AppUtil.appContext);
    }

    @Override
    public void onCues(CueGroup cueGroup) {
        currentCues = cueGroup.cues;
    }

    /**
     * The device's audio output capabilities, for reports.
     */
    public JSONObject[] getAudioCapabilitiesJson() {
        JSONObject json = new JSONObject();
        try {
            AudioCapabilities caps = audioCapabilities;
            json.put("maxChannelCount", caps == null ? -1 : caps.getMaxChannelCount());
            json.put("ac3", caps != null && caps.supportsEncoding(C.ENCODING_AC3));
            json.put("eac3", caps != null && caps.supportsEncoding(C.ENCODING_E_AC3));
            json.put("dts", caps != null && caps.supportsEncoding(C.ENCODING_DTS));
        } catch (JSONException e) {
            // the report goes without capabilities
        }
        return new JSONObject[]{json};
    }

    /**
     * The media session playback state of the player (PlaybackStateCompat STATE_*), as
     * CastManager reports it for the remote one.
     */
    @Override
    public int getQueueIndex() {
        if (exoPlayer == null)
            return 0;
        switch (exoPlayer.getPlaybackState()) {
            case Player.STATE_BUFFERING:
                return 6;
            case Player.STATE_READY:
                return exoPlayer.getPlayWhenReady() ? 3 : 2;
            case Player.STATE_ENDED:
                return 1;
            default:
                return 0;
        }
    }

    @Override
    public boolean isPlaying() {
        return exoPlayer != null && exoPlayer.isPlaying();
    }

    @Override
    public StorageHandler.MimeType[] getAudioTracks() {
        return new StorageHandler.MimeType[]{StorageHandler.MimeType.EAC3, StorageHandler.MimeType.AC3, StorageHandler.MimeType.AAC};
    }

    @Override
    public VideoCodecSelector.VideoCodecType getSelectedRenderer() {
        Format format = exoPlayer == null ? null : exoPlayer.getVideoFormat();
        return format == null ? null : VideoCodecSelector.VideoCodecType.fromMimeType(format.sampleMimeType);
    }

    @Override
    public void releaseRenderer() {
        ExoPlayer player = exoPlayer;
        if (player == null)
            return;
        releasing = true;
        sourcePrepared = false;
        try {
            player.removeListener(playerListener);
            player.release();
        } finally {
            exoPlayer = null;
            videoRenderer = null;
            audioRenderer = null;
            textRenderer = null;
            releasing = false;
        }
    }

    @Override
    public void attachSurface() {
        if (exoPlayer != null && surfaceView != null)
            exoPlayer.setVideoSurfaceView(surfaceView);
    }

    /**
     * Builds the ExoPlayer when there is none.
     */
    @Override
    public void prepareRenderer() {
        if (exoPlayer != null)
            return;
        Context context = AppUtil.appContext;
        trackSelector = new ManifestTrackSelector(new AdaptiveTrackSelection.Factory(), this, drmSchemeUuid);
        exoPlayer = new ExoPlayer.Builder(context, new MediaRenderersFactory(this, VideoCodecSelector.USAGE_PLAYBACK, true))
                .setTrackSelector(trackSelector)
                .build();
        exoPlayer.addListener(playerListener);
        exoPlayer.setVolume(muted ? 0f : volume);
    }

    @Override
    public boolean isReleasing() {
        return releasing;
    }

    /**
     * Released while no media is prepared: BasePlayer builds the renderer first (prepareRenderer)
     * and opens the media only on a released player (openRunnable).
     */
    @Override
    public boolean isReleased() {
        return exoPlayer == null || !sourcePrepared;
    }

    @Override
    public void stopPlayer() {
        sourcePrepared = false;
        if (exoPlayer != null)
            exoPlayer.stop();
    }

    /**
     * Hands mediaUrl (with its DRM) to the player. False when there is nothing to play or the
     * player refuses it.
     */
    @Override
    public boolean prepareSource() {
        if (mediaUrl == null)
            return false;
        try {
            prepareRenderer();
            // a stored keyset plays offline: its licence is restored on the device, nothing is fetched
            DefaultDrmSessionManager drm = drmManager(drmLicenseUrl);
            if (drmKeys != null)
                drm.setMode(DefaultDrmSessionManager.MODE_PLAYBACK, drmKeys);
            // the media are read through the download cache (a download's own copy), the network past it
            DataSource.Factory data = DownloadManagerBase.instance instanceof ExoDownloadController
                    ? ((ExoDownloadController) DownloadManagerBase.instance).createCacheFactory() : new DefaultDataSource.Factory(AppUtil.appContext);
            exoPlayer.setMediaSource(new DefaultMediaSourceFactory(data).setDrmSessionManagerProvider(new DrmSessionManagerHolder(drm))
                    .createMediaSource(MediaItem.fromUri(Uri.parse(mediaUrl))), Math.max(0L, mediaStartMs));
            exoPlayer.setPlayWhenReady(autoplayOnStart);
            attachSurface();
            exoPlayer.prepare();
            sourcePrepared = true;
            // the position reports run while the media is open (releasePlayer stops them)
            AppUtil.removeMainCallbacks(positionPoller);
            postDelayed(positionPoller, 500L);
            return true;
        } catch (RuntimeException e) {
            L.d(getTag(), "prepareSource failed " + e);
            return false;
        }
    }

    /**
     * The DRM of the app's scheme whose key requests PlayReadyLicenseCallback sends to licenseUrl
     * (the play session's buildTokenUrl).
     */
    private static DefaultDrmSessionManager drmManager(String licenseUrl) {
        return new DefaultDrmSessionManager.Builder().setUuidAndExoMediaDrmProvider(drmSchemeUuid, FrameworkMediaDrm.DEFAULT_PROVIDER)
                .build(new PlayReadyLicenseCallback(licenseUrl, new DefaultHttpDataSource.Factory()));
    }

    /**
     * A download's offline request answered (PlaybackRequest, each reason; the record is saved
     * next): the licence for the title's manifest is fetched in download mode and its keyset
     * handed to the title's download. This player builds its renderers through
     * MediaRenderersFactory, so it gives no media source.
     */
    @Override
    public MediaSource createRenderer(BasePlayer.PlaySession spec, int index) throws IOException {
        hd.PlaySession session = (hd.PlaySession) spec;
        DataSource manifest = new DefaultHttpDataSource.Factory().createDataSource();
        Format format = DashUtil.loadFormatWithDrmInitData(manifest, DashUtil.loadManifest(manifest, Uri.parse(session.getMediaUrl())).getPeriod(0));
        OfflineLicenseHelper licence = new OfflineLicenseHelper(drmManager(session.buildTokenUrl()), new DrmSessionEventListener.EventDispatcher());
        try {
            DownloadManagerBase.instance.findDownloadItem(session.content).updateKeyset(licence.downloadLicense(format), false);
        } finally {
            licence.release();
        }
        return null;
    }

    @Override
    public long getBufferedPosition() {
        return exoPlayer == null ? 0L : exoPlayer.getBufferedPosition();
    }

    @Override
    public long getCurrentPositionMs() {
        return exoPlayer == null ? 0L : exoPlayer.getCurrentPosition();
    }

    @Override
    public void refreshSurface() {
        attachSurface();
    }

    /**
     * Detaches the video output; returns the position it stopped at.
     */
    @Override
    public long stopRenderer() {
        long position = getCurrentPositionMs();
        if (exoPlayer != null)
            exoPlayer.clearVideoSurface();
        return position;
    }

    /**
     * True while a live player is paused (see BasePlayer.setPlayWhenReady); a released one, kept
     * stopped, is not, so restartOrResume opens the next media on it.
     */
    @Override
    public boolean isPlaying2() {
        return !isReleased() && !exoPlayer.getPlayWhenReady();
    }

    /**
     * Seeks to ms, kept within the media; returns the position sought, or -1 without a player.
     */
    @Override
    public long computeSeekTarget(long ms) {
        if (exoPlayer == null || ms < 0)
            return -1L;
        long duration = exoPlayer.getDuration();
        long target = duration != C.TIME_UNSET && ms > duration ? duration : ms;
        seeking = true;
        exoPlayer.seekTo(target);
        return target;
    }

    @Override
    public LanguageTag resolveLang(LanguageTag lang) {
        return lang != null && hasTracks(lang) ? lang : resolveAlternateLang(lang);
    }

    /**
     * The first language the media has, or naTag when it has none.
     */
    @Override
    public LanguageTag resolveAlternateLang(LanguageTag lang) {
        ArrayList<LanguageTag> langs = getAvailableLangs();
        return langs.isEmpty() ? LanguageTag.naTag : langs.get(0);
    }

    @Override
    public void logEvent(String log) {
        L.d(getTag(), log);
    }

    /**
     * Takes audio focus for playback, or gives it up.
     */
    @Override
    public void setAudioMode(boolean focused) {
        AudioManager am = (AudioManager) AppUtil.appContext.getSystemService(Context.AUDIO_SERVICE);
        if (am == null)
            return;
        if (focused)
            am.requestAudioFocus(audioFocusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        else
            am.abandonAudioFocus(audioFocusListener);
    }

    @Override
    public boolean applyMute(boolean enable) {
        if (exoPlayer == null)
            return false;
        exoPlayer.setVolume(enable ? 0f : volume);
        return true;
    }

    @Override
    public void onViewAttached(View view) {
        attachSurface();
    }

    @Override
    public void onViewDetached(View view) {
        if (exoPlayer != null && (view == null || view == surfaceView))
            exoPlayer.clearVideoSurface();
    }

    @Override
    public boolean applyVolume(float volume) {
        if (exoPlayer == null)
            return false;
        exoPlayer.setVolume(muted ? 0f : volume);
        return true;
    }

    /**
     * pause true pauses, false plays (see BasePlayer.setPlayWhenReady).
     */
    @Override
    public void applyPlayState(boolean pause) {
        if (exoPlayer != null)
            exoPlayer.setPlayWhenReady(!pause);
        playingLiveData.setValue(!pause);
    }

    @Override
    public void onSurfaceChanged() {
        attachSurface();
    }

    @Override
    public boolean isViewOwned(View sender) {
        return sender != null && sender == surfaceView;
    }

    /**
     * Limits adaptive video to the bitrate of track.
     */
    @Override
    public void selectVideoTrack(VideoTrack track) {
        if (trackSelector == null || track == null)
            return;
        int bitrate = track.getBitrate();
        trackSelector.setParameters(trackSelector.buildUponParameters()
                .setMaxVideoBitrate(bitrate > 0 ? bitrate : Integer.MAX_VALUE));
    }

    @Override
    public void bindSurface(SurfaceView surfaceViews) {
        if (exoPlayer != null && surfaceViews != null)
            exoPlayer.setVideoSurfaceView(surfaceViews);
    }
}
